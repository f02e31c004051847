/*
 * Exercises MainPage against the StandInServer catalogue after launched has seeded a state past
 * the first launch. open builds the page and waits until the grid holds the expected count.
 * scrollToEnd jumps to the last cell and nudges the list so that the next page is requested. Tests
 * cover paging, failed and unreadable loads with retry, the genre and category dialogs, the locked
 * app, the subtitle downloads that loading the list triggers, and opening a poster's detail
 * screen.
 */
package com.talvalia.cotomoviesapk;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class MainPageTest extends AppTest {

    private MainPage page;
    private RecyclerView grid;

    /**
     * A count of 0 skips the wait, for tests where the first load is meant to fail.
     */
    private void open(int count) throws Exception {
        launched(d -> { });
        page = Robolectric.buildActivity(MainPage.class).setup().get();
        grid = page.findViewById(R.id.recyclerView);
        if (count > 0) {
            waitFor(() -> grid.getAdapter().getItemCount() == count);
        }
    }

    private String title() {
        return ((TextView) page.findViewById(R.id.toolbarText)).getText().toString();
    }

    private boolean loading() {
        return page.findViewById(R.id.progressBar).getVisibility() == View.VISIBLE;
    }

    /**
     * Jumps to the last position and then scrolls by one pixel, idling after each step, so a
     * scroll listener sees both the end position and a movement.
     */
    private void scrollToEnd() {
        grid.scrollToPosition(grid.getAdapter().getItemCount() - 1);
        shadowOf(getMainLooper()).idle();
        grid.smoothScrollBy(0, 1);
        shadowOf(getMainLooper()).idle();
    }

    private static String text(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void gridShowsFirstPageAndPagesOnScroll() throws Exception {
        open(21);
        assertEquals("Movies All", title());
        assertEquals(3, ((StaggeredGridLayoutManager) grid.getLayoutManager()).getSpanCount());
        // Idling lays out the grid so that a view holder for position 0 exists.
        shadowOf(getMainLooper()).idle();
        View cell = grid.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("The Long Road", ((TextView) cell.findViewById(R.id.title)).getText().toString());

        scrollToEnd();
        // The catalogue's second page adds 2 to the first 21.
        waitFor(() -> grid.getAdapter().getItemCount() == 23);
        scrollToEnd();
        assertFalse(loading()); // the server said there are no more
        assertEquals(23, grid.getAdapter().getItemCount());
    }

    @Test
    public void failedLoadOffersTryAgainAndExit() throws Exception {
        // Stopping the server before the page opens makes the very first load fail.
        server.stop();
        open(0);
        AlertDialog dialog = waitForDialog();
        assertEquals(app.getString(R.string.connection_error), message(dialog));
        assertEquals("Try again", button(dialog, DialogInterface.BUTTON_POSITIVE));
        assertEquals("Exit", button(dialog, DialogInterface.BUTTON_NEGATIVE));
        // The server is restarted before Try again is clicked, so the retried request succeeds.
        serve(d -> { });
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> grid.getAdapter().getItemCount() == 21);

        // A failed later page must also show the dialog, as a new instance rather than the old
        // one.
        server.stop();
        scrollToEnd();
        AlertDialog again = waitForDialog();
        assertTrue(again != dialog);
        click(again, DialogInterface.BUTTON_NEGATIVE);
        assertTrue(page.isFinishing());
    }

    @Test
    public void unreadableListOffersTryAgain() throws Exception {
        launched(d -> { });
        // The answer is properly encrypted but not JSON, so the failure comes from parsing, not
        // from the transport.
        answer("<html><body>Service unavailable: the list of movies can't be had just now, please come back a little later.</body></html>");
        page = Robolectric.buildActivity(MainPage.class).setup().get();
        assertEquals(app.getString(R.string.connection_error), message(waitForDialog()));
    }

    @Test
    public void genreChangeDropsThePageStillOnItsWay() throws Exception {
        open(21);
        // loadMovies requests the next page of the current genre directly, without a scroll.
        page.loadMovies(); // the second page of all movies is on its way
        // The home button opens the genre dialog, and item 3, Comedy, is chosen while that page is
        // still loading.
        shadowOf(page).clickMenuItem(android.R.id.home);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 3, 3);
        // settle waits until no request runs and their callbacks have been delivered, so a late
        // page of all movies would already be counted.
        settle();
        assertEquals("Movies Comedy", title());
        // 8 is Comedy's count alone; anything more means the dropped page was added.
        assertEquals(8, grid.getAdapter().getItemCount());
    }

    @Test
    public void homeButtonChangesTheGenre() throws Exception {
        open(21);
        shadowOf(page).clickMenuItem(android.R.id.home);
        AlertDialog dialog = waitForDialog();
        assertEquals(4, dialog.getListView().getAdapter().getCount());
        assertEquals("Comedy", dialog.getListView().getAdapter().getItem(3));
        choose(dialog, 3);
        assertEquals("Movies Comedy", title());
        waitFor(() -> grid.getAdapter().getItemCount() == 8);

        shadowOf(page).clickMenuItem(android.R.id.home);
        choose(waitForDialog(), 3); // the same genre: nothing reloads
        assertFalse(loading());
        assertEquals(8, grid.getAdapter().getItemCount());
    }

    @Test
    public void categoryDialogChangesCategoryOpensSearchAndExits() throws Exception {
        open(21);
        // Tapping the toolbar opens the category dialog; onBackPressed opens the same dialog later
        // on.
        page.findViewById(R.id.toolbar).performClick();
        AlertDialog dialog = waitForDialog();
        assertEquals(4, dialog.getListView().getAdapter().getCount());
        // Index 2 is series, 1 movies, 3 search and 0 exit, as the steps below show.
        choose(dialog, 2);
        assertEquals("Series All", title());
        waitFor(() -> grid.getAdapter().getItemCount() == 3);

        page.onBackPressed();
        choose(waitForDialog(), 2); // the same category: nothing reloads
        assertFalse(loading());
        page.onBackPressed();
        choose(waitForDialog(), 1);
        assertEquals("Movies All", title());
        waitFor(() -> grid.getAdapter().getItemCount() == 21);

        page.onBackPressed();
        choose(waitForDialog(), 3);
        next(page, Search.class);
        page.onBackPressed();
        choose(waitForDialog(), 0);
        assertTrue(page.isFinishing());
    }

    @Test
    public void lockedAppShowsOnlyTheCategoryDialog() throws Exception {
        // locked is set in the saved app data only; the served catalogue is unchanged.
        launched(d -> d.addProperty("locked", true));
        page = Robolectric.buildActivity(MainPage.class).setup().get();
        AlertDialog dialog = waitForDialog();
        // With the app locked the grid stays hidden and this dialog is the whole screen: three
        // choices, and it ignores touches outside.
        assertEquals(3, dialog.getListView().getAdapter().getCount());
        assertFalse(shadowOf(dialog).isCancelableOnTouchOutside());
        assertEquals(View.GONE, page.findViewById(R.id.coordinatorLayout).getVisibility());
        choose(dialog, 1); // nothing to reload
        assertFalse(page.isFinishing());
        page.onBackPressed();
        choose(waitForDialog(), 0);
        assertTrue(page.isFinishing());
    }

    @Test
    public void subtitlesAreSavedOnce() throws Exception {
        // The folder is prepared before open, because loading the grid downloads subtitles into
        // it.
        File folder = subtitleFolder();
        folder.mkdirs();
        // A file already present under an entry's name must stay unchanged.
        File mine = new File(folder, "long-road-en.srt");
        Files.write(mine.toPath(), "mine".getBytes(StandardCharsets.UTF_8));
        // Only a path here; the file must be created by the download.
        File id = new File(folder, "long-road-id.srt");
        open(21);
        // Four files are expected, the existing one plus three downloads; the length checks wait
        // until content is written, not merely until the file exists.
        waitFor(() -> folder.list().length == 4 && new File(folder, "paper-moons-en.srt").length() > 0
                && new File(folder, "long-road-en-web.srt").length() > 0 && id.length() > 0);
        assertTrue(text(id).contains("Indonesian subtitles by subindo"));
        assertEquals("mine", text(mine));

        // a category change loads them again: the missing one comes back
        assertTrue(id.delete());
        page.onBackPressed();
        choose(waitForDialog(), 2);
        // Only the deleted file is fetched again, and mine keeps its own text.
        waitFor(() -> id.length() > 0);
        assertEquals("mine", text(mine));
    }

    @Test
    public void posterTapOpensMovieDetail() throws Exception {
        open(21);
        shadowOf(getMainLooper()).idle();
        // Position 1 is the second poster, m2 in the catalogue.
        grid.findViewHolderForAdapterPosition(1).itemView.performClick();
        MovieDetail detail = next(page, MovieDetail.class);
        // The detail screen receives the film as a JSON string extra, checked here field by field.
        JsonObject film = JsonParser.parseString(detail.getIntent().getStringExtra("film")).getAsJsonObject();
        assertEquals("m2", film.get("id").getAsString());
        assertEquals("Paper Moons", film.get("title").getAsString());
        assertEquals("http://www.apphost.example/poster/m2.png", film.get("image").getAsString());
    }
}
