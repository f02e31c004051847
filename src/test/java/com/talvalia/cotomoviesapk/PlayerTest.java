/*
 * Tests MoviePlayer, reached either by tapping an item in MovieView or by building it directly
 * from a hand-made PlayStream. tapFirstItem loads MovieView's two items from the server and can
 * restart the server with a changed catalogue before the tap. It then waits for either a started
 * screen or a toast. The tests read the player's private fields by reflection to check media URIs,
 * quality switches that keep the position, subtitle side-loading, the orientation on leaving and
 * the player's release. They also check the error toasts for unopenable files and for refused or
 * unreadable streams.
 */
package com.talvalia.cotomoviesapk;

import static android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.function.Consumer;

public class PlayerTest extends AppTest {

    /**
     * Base of the media URIs in m1's stream; the quality name plus .wav completes each one.
     */
    private static final String MEDIA = "http://www.apphost.example/media/lr-main/";

    /** MovieView's items loaded, the server then changed, and the first item tapped. */
    private MovieView tapFirstItem(Consumer<JsonObject> change) throws Exception {
        launched(d -> { });
        MovieView view = Robolectric.buildActivity(MovieView.class, new Intent(app, MovieView.class)
                .putExtra("film", "{\"id\":\"m1\",\"title\":\"The Long Road\"}")).setup().get();
        RecyclerView list = view.findViewById(R.id.recyclerView);
        waitFor(() -> list.getChildCount() == 2);
        // Restarting here affects only the tap's request, because the items are already loaded.
        serve(change);
        list.getChildAt(0).performClick();
        // The progress bar must show at once, before the request ends.
        assertEquals(View.VISIBLE, view.findViewById(R.id.progressBar).getVisibility());
        // Either outcome ends the wait: success starts MoviePlayer, failure shows a toast.
        waitFor(() -> shadowOf(view).peekNextStartedActivity() != null || ShadowToast.shownToastCount() > 0);
        return view;
    }

    @SuppressWarnings("unchecked")
    private static <T> T field(Object o, String name) throws Exception {
        // getDeclaredField looks only at the object's own class, so an inherited field would not
        // be found.
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return (T) f.get(o);
    }

    private static String uri(SimpleExoPlayer player) {
        return player.getCurrentMediaItem().playbackProperties.uri.toString();
    }

    @Test
    public void playsSwitchesQualityAddsSubtitleAndLeaves() throws Exception {
        MoviePlayer screen = next(tapFirstItem(d -> { }), MoviePlayer.class);
        SimpleExoPlayer player = field(screen, "player");
        PopupMenu menu = field(screen, "qualityMenu");
        PlayerView playerView = screen.findViewById(R.id.playerView);
        assertEquals("The Long Road", ((TextView) screen.findViewById(R.id.title)).getText().toString());
        assertEquals("360p", menu.getMenu().getItem(0).getTitle());
        assertEquals("720p", menu.getMenu().getItem(1).getTitle());
        assertEquals(2, menu.getMenu().size());
        // The first playlist entry, 360p, is the one that starts playing.
        assertEquals(MEDIA + "360p.wav", uri(player));
        assertTrue(player.getPlayWhenReady());
        waitFor(() -> playerView.getDefaultArtwork() != null);
        // the media answers only with the stream's cookie: then the whole second loads
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            return player.getBufferedPosition() == 1000 || player.getPlayerError() != null;
        });
        assertNull(player.getPlayerError());

        // The setting view opens the quality menu; item id 1 is the second entry, 720p.
        screen.findViewById(R.id.setting).performClick();
        player.seekTo(400); // as the user scrubs
        menu.getMenu().performIdentifierAction(1, 0);
        assertEquals(MEDIA + "720p.wav", uri(player));
        // Switching quality must keep position 400 and keep playing.
        assertEquals(400, player.getCurrentPosition());
        assertTrue(player.getPlayWhenReady());
        Object item = player.getCurrentMediaItem();
        // Choosing the current quality again must leave the same media item in place.
        menu.getMenu().performIdentifierAction(1, 0);
        assertSame(item, player.getCurrentMediaItem());

        // A SubRip file with one cue is written into the subtitle folder so that SubtitleDialog
        // lists it.
        Files.write(new File(subtitleFolder(), "road.srt").toPath(), "1\n00:00:00,100 --> 00:00:00,900\nHi\n".getBytes());
        screen.findViewById(R.id.subtitle).performClick();
        // Opening the subtitle dialog pauses playback until a file is picked.
        assertFalse(player.getPlayWhenReady());
        AlertDialog files = waitForDialog();
        assertEquals("road.srt", files.getListView().getAdapter().getItem(0));
        // Seeking between opening the dialog and choosing checks that the position at choice time,
        // 600, is the one kept.
        player.seekTo(600);
        files.getListView().performItemClick(null, 0, 0);
        assertEquals(600, player.getCurrentPosition());
        assertTrue(player.getPlayWhenReady());

        // The first back press only turns the screen to portrait and pauses; the second one
        // finishes.
        screen.onBackPressed();
        assertEquals(SCREEN_ORIENTATION_PORTRAIT, screen.getRequestedOrientation());
        assertFalse(player.getPlayWhenReady());
        assertFalse(screen.isFinishing());
        // Two track groups: the media's own and the side-loaded text track.
        waitFor(() -> player.getCurrentTrackGroups().length == 2);
        Format text = player.getCurrentTrackGroups().get(1).getFormat(0);
        assertEquals("application/x-subrip", text.sampleMimeType);
        assertEquals("en", text.language);
        assertEquals(MEDIA + "720p.wav", uri(player));

        screen.onBackPressed();
        assertTrue(screen.isFinishing());
        assertTrue(field(player, "playerReleased"));
    }

    /**
     * Builds a stream with one 360p playlist and an optional subtitle path, bypassing MovieView
     * and the server.
     */
    private MoviePlayer play(String url, String subtitle) {
        PlayList list = new PlayList();
        list.quality = "360p";
        list.url = url;
        PlayStream stream = new PlayStream();
        stream.playLists = new ArrayList<>(Collections.singletonList(list));
        stream.subtitle = subtitle;
        return Robolectric.buildActivity(MoviePlayer.class, new Intent(app, MoviePlayer.class).putExtra("playStream", stream)).setup().get();
    }

    @Test
    public void fileThatCannotBeOpenedIsAToastAndAMissingSubtitleLeavesTheVideo() throws Exception {
        launched(d -> { });
        // For a local file that doesn't exist, no media item is set and the toast names the file.
        MoviePlayer local = play("file:///sdcard/Movies/gone.mp4", null);
        assertNull(((SimpleExoPlayer) field(local, "player")).getCurrentMediaItem());
        assertTrue(ShadowToast.getTextOfLatestToast().contains("gone.mp4"));
        // A subtitle path whose file doesn't exist must not stop the video from being set.
        MoviePlayer screen = play(MEDIA + "360p.wav", new File(subtitleFolder(), "gone.srt").getPath());
        assertEquals(MEDIA + "360p.wav", uri(field(screen, "player")));
    }

    @Test
    public void screenEndedInLandscapeTurnsBackToPortraitAndReleasesThePlayer() throws Exception {
        MovieView view = tapFirstItem(d -> { });
        ActivityController<MoviePlayer> player = Robolectric.buildActivity(MoviePlayer.class,
                shadowOf(view).getNextStartedActivity()).setup();
        assertNotEquals(SCREEN_ORIENTATION_PORTRAIT, player.get().getRequestedOrientation());
        // Ending through the lifecycle instead of back presses must also restore portrait and
        // release the player.
        player.pause().stop().destroy();
        assertEquals(SCREEN_ORIENTATION_PORTRAIT, player.get().getRequestedOrientation());
        assertTrue(field(field(player.get(), "player"), "playerReleased"));
    }

    @Test
    public void refusedOrUnreadableStreamIsAToast() throws Exception {
        // Only the served app data gets the other salt while the saved copy keeps the original,
        // and the tap ends in the connection-error toast.
        MovieView view = tapFirstItem(d -> appData(d).addProperty("salt", "other"));
        View progress = view.findViewById(R.id.progressBar);
        assertEquals(app.getString(R.string.connection_error), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, progress.getVisibility());
        // The second run changes the served key instead, and must again end in a toast with no
        // screen started.
        serve(d -> appData(d).addProperty("key", "AnotherKey16Byte"));
        ((RecyclerView) view.findViewById(R.id.recyclerView)).getChildAt(0).performClick();
        // Two toasts in all, one for each tap.
        waitFor(() -> ShadowToast.shownToastCount() == 2);
        assertEquals(View.GONE, progress.getVisibility());
        assertNull(shadowOf(view).getNextStartedActivity());
    }
}
