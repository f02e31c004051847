/*
 * Builds a titled list from the genre_name array once, in the constructor. A tap passes the item's
 * position to the listener, except while an ad is shown, when the choice is dropped.
 */
package com.talvalia.cotomoviesapk;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

/**
 * Lists the genres; the chosen index goes to the listener.
 */
public class GenreDialog {

    public interface GenreDialogListener {
        void onGenreSelected(int index);
    }

    private final AlertDialog dialog;

    public GenreDialog(Context context, final AdHelper adHelper, final GenreDialogListener listener) {
        this.dialog = new AlertDialog.Builder(context)
                .setTitle(R.string.genre)
                .setItems(R.array.genre_name, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The index is the tapped position in R.array.genre_name, counted from 0.
                        if (!adHelper.isAdShown()) {
                            listener.onGenreSelected(which);
                        }
                    }
                })
                .create();
    }

    public void setCanceledOnTouchOutside(boolean cancel) {
        this.dialog.setCanceledOnTouchOutside(cancel);
    }

    public void show() {
        this.dialog.show();
    }
}
