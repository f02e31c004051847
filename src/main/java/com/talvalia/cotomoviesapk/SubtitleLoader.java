/*
 * Saves the text behind a subtitle entry's link into the shared subtitle folder, named after the
 * link's last path segment. The constructor starts the fetch itself. It does nothing when there is
 * no link or a file of that name already exists, so an existing file is kept whatever it holds.
 * The body arrives as a string and is written out as UTF-8 bytes.
 */
package com.talvalia.cotomoviesapk;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.StringRequestListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Downloads a subtitle entry's link into Movies/subtitle, unless that file is there already.
 */
public class SubtitleLoader {

    public SubtitleLoader(Context context, Subscene subscene) {
        if (subscene.link == null) {
            return;
        }
        // Example: a link ending in /subs/road-en.srt is saved as road-en.srt.
        final File file = new File(folder(), Uri.parse(subscene.link).getLastPathSegment());
        if (file.exists()) {
            return;
        }
        AndroidNetworking.get(subscene.link)
                .addHeaders(NetworkUtils.getHeaders(context))
                .build()
                .getAsString(new StringRequestListener() {
                    @Override
                    public void onResponse(String response) {
                        try (FileOutputStream out = new FileOutputStream(file)) {
                            out.write(response.getBytes(StandardCharsets.UTF_8));
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onError(ANError anError) {
                    }
                });
    }

    /**
     * Movies/subtitle, the folder that MainActivity makes.
     */
    static File folder() {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), "subtitle");
    }
}
