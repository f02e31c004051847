/*
 * Robolectric tests reach the Subtitle screen the way a user does, through MovieView's subtitle
 * button. They check that answers are grouped by language, that picking one saves a single .srt
 * file, and that a title with no answers shows the no-subtitle message. The open helper waits for
 * MovieView's toolbar to show the loaded title before clicking, so the film's answer has arrived
 * before the Subtitle screen is started.
 */
package com.talvalia.cotomoviesapk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

public class SubtitleTest extends AppTest {

    private Subtitle open(String id, String title) throws Exception {
        launched(d -> { });
        Intent intent = new Intent(app, MovieView.class).putExtra("film", "{\"id\":\"" + id + "\"}");
        MovieView view = Robolectric.buildActivity(MovieView.class, intent).setup().get();
        TextView toolbar = view.findViewById(R.id.toolbarTextView);
        waitFor(() -> title.equals(toolbar.getText().toString()));
        view.findViewById(R.id.btSubtitle).performClick();
        return next(view, Subtitle.class);
    }

    @Test
    public void groupsByLanguageAndDownloadsOne() throws Exception {
        // the Indonesian answer comes between the two English ones
        serve(d -> {
            JsonArray s = d.getAsJsonArray("subtitles");
            s.add(s.remove(1));
        });
        Subtitle screen = open("m1", "The Long Road");
        ListView list = screen.findViewById(R.id.list);
        waitFor(() -> list.getAdapter() != null);
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            rows.append(list.getAdapter().getItem(i)).append('|');
        }
        // English rows come first and Indonesian last, each prefixed with its language, even
        // though the served order puts the Indonesian answer between the English ones.
        assertEquals("English: The Long Road 2019 BluRay|English: The Long Road 2019 WEB|"
                + "Indonesian: The Long Road 2019 BluRay|", rows.toString());

        // Position 2 is the Indonesian row, so the file saved is long-road-id.srt, and it must be
        // the only file in the folder.
        list.performItemClick(null, 2, 2);
        assertEquals("Downloading The Long Road 2019 BluRay", ShadowToast.getTextOfLatestToast());
        File file = new File(subtitleFolder(), "long-road-id.srt");
        waitFor(() -> file.length() > 0);
        assertTrue(new String(Files.readAllBytes(file.toPath())).contains("Indonesian subtitles by subindo"));
        assertEquals(1, subtitleFolder().list().length);
        screen.onBackPressed();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void queryWithoutAnswersSaysSo() throws Exception {
        Subtitle screen = open("s1", "Harbor Lights");
        TextView message = screen.findViewById(R.id.message);
        waitFor(() -> message.getVisibility() == View.VISIBLE);
        assertEquals(app.getString(R.string.no_subtitle), message.getText().toString());
        // With no answers, no adapter is set at all rather than an empty one.
        assertEquals(null, ((ListView) screen.findViewById(R.id.list)).getAdapter());
    }
}
