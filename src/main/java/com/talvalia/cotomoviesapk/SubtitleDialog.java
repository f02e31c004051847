/*
 * Builds an alert dialog when constructed, listing the files then present in SubtitleLoader's
 * folder in sorted order; choosing one passes its absolute path to the callback. The listing is
 * not refreshed, so a file added after construction only appears in a new instance.
 */
package com.talvalia.cotomoviesapk;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import java.io.File;
import java.util.Arrays;

/**
 * Lists the subtitle files in Movies/subtitle and hands the chosen file's path back.
 */
public class SubtitleDialog {

    public interface SubtitleCallback {
        void onSubtitleSelected(String path);
    }

    private final AlertDialog dialog;

    public SubtitleDialog(Context context, final SubtitleCallback callback) {
        File[] found = SubtitleLoader.folder().listFiles();
        // listFiles returns null when the folder is absent or unreadable; the empty array then
        // leads to the no-subtitle message instead of items.
        final File[] files = found == null ? new File[0] : found;
        Arrays.sort(files);
        String[] names = new String[files.length];
        for (int i = 0; i < files.length; i++) {
            names[i] = files[i].getName();
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(context).setTitle(R.string.subtitles);
        if (files.length == 0) {
            builder.setMessage(R.string.no_subtitle);
        } else {
            builder.setItems(names, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    callback.onSubtitleSelected(files[which].getAbsolutePath());
                }
            });
        }
        this.dialog = builder.create();
    }

    public void show() {
        this.dialog.show();
    }
}
