/*
 * Robolectric tests open the search, film detail and film view screens and check what they show,
 * where they lead and how they close. Each test first sets up the served data or launch state
 * through inherited helpers. It then builds the activity, with a "film" extra holding a small JSON
 * object where one is needed, drains the main looper, and polls with waitFor until the
 * asynchronous answers have filled the views. Search results are driven through the SearchView
 * taken from the activity's options menu, so searchView needs a Search built by search() first.
 */
package com.talvalia.cotomoviesapk;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.google.gson.JsonArray;

import org.junit.Test;
import org.robolectric.Robolectric;

public class ScreensTest extends AppTest {

    /**
     * Builds the activity through its full lifecycle with a "film" extra of {"id":id,"title":"x"},
     * then idles the main looper so work posted during setup has run before the caller looks at
     * the views.
     */
    private <T extends Activity> T open(Class<T> type, String id) {
        // The placeholder title "x" lets callers tell the loaded answer apart from the extra:
        // detail() waits until the shown title becomes "Harbor Lights".
        Intent intent = new Intent(app, type).putExtra("film", "{\"id\":\"" + id + "\",\"title\":\"x\"}");
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        shadowOf(getMainLooper()).idle();
        return activity;
    }

    /**
     * Casts the found view, so id must name a TextView present in the activity's layout; a missing
     * view fails here with a NullPointerException.
     */
    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Opens film s1 and returns only once the loaded title has replaced the extra's "x", so the
     * detail answer has been applied to every view.
     */
    private MovieDetail detail() {
        MovieDetail detail = open(MovieDetail.class, "s1");
        waitFor(() -> text(detail, R.id.title).equals("Harbor Lights"));
        return detail;
    }

    private Search search() {
        Search search = Robolectric.buildActivity(Search.class).setup().get();
        shadowOf(getMainLooper()).idle();
        return search;
    }

    private static SearchView searchView(Search search) {
        // Takes the SearchView from the options menu item R.id.search; a menu without that item
        // fails here with a NullPointerException.
        return (SearchView) shadowOf(search).getOptionsMenu().findItem(R.id.search).getActionView();
    }

    /**
     * Checks that the first page of 24 matches shows 21 items, that tapping the first opens
     * MovieDetail for m1, that scrolling to the end brings in the remaining 3, and that back and
     * the home button each finish the screen.
     */
    @Test
    public void searchPagesThroughResults() throws Exception {
        // 24 titles with an "r": the catalog's 21 and three copies
        serve(d -> {
            JsonArray m = d.getAsJsonArray("movies");
            // Appends the first three movies again; since each add goes to the end, indices 0 to 2
            // stay the same on every pass.
            for (int i = 0; i < 3; i++) m.add(m.get(i));
        });
        launched(d -> { });
        Search search = search();
        SearchView view = searchView(search);
        RecyclerView grid = search.findViewById(R.id.recyclerView);
        view.setQuery("r", true);
        // 21 is one page of the 24 matches; the child-count check also waits for layout, so
        // getChildAt(0) below is not null.
        waitFor(() -> grid.getAdapter().getItemCount() == 21 && grid.getChildCount() > 0);
        grid.getChildAt(0).performClick();
        Intent tap = shadowOf(search).getNextStartedActivity();
        assertEquals(MovieDetail.class.getName(), tap.getComponent().getClassName());
        // The first result is m1, and its JSON travels on as the "film" extra.
        assertTrue(tap.getStringExtra("film").contains("\"id\":\"m1\""));
        grid.scrollToPosition(20);
        shadowOf(getMainLooper()).idle();
        // After jumping to position 20, the last loaded item, a one-pixel scroll gives a scroll
        // event; the count reaching 24 shows that the next 3 were appended to the 21.
        grid.smoothScrollBy(0, 1);
        waitFor(() -> grid.getAdapter().getItemCount() == 24);

        search.onBackPressed();
        assertTrue(search.isFinishing());
        // A second Search is built because the first is already finishing after back, so the home
        // button needs a fresh screen.
        Search other = search();
        shadowOf(other).clickMenuItem(android.R.id.home);
        assertTrue(other.isFinishing());
    }

    /**
     * Sends "r" and at once "long" without waiting between them; after settle, only "long"'s 3
     * results may remain, not the 21 that "r" would bring on its first page.
     */
    @Test
    public void newQueryReplacesTheOneOnItsWay() throws Exception {
        launched(d -> { });
        Search search = search();
        SearchView view = searchView(search);
        view.setQuery("r", true);
        view.setQuery("long", true);
        settle();
        assertEquals(3, ((RecyclerView) search.findViewById(R.id.recyclerView)).getAdapter().getItemCount());
    }

    @Test
    public void unreadableOrEmptySearchAnswerShowsNoResults() throws Exception {
        launched(d -> { });
        Search search = search();
        SearchView view = searchView(search);
        // The first body is not JSON at all; the second is JSON whose data holds no movies array.
        // Both must leave the list empty and the progress bar hidden, so neither failure leaves
        // the screen looking busy.
        for (String body : new String[] {
                "<html><body>Service unavailable: the search can't be had just now, please come back a little later.</body></html>",
                "{\"status\":1,\"data\":{\"more\":\"no\"},\"message\":\"Nothing in the catalogue matches the words that were given.\"}"}) {
            answer(body);
            view.setQuery("r", true);
            settle();
            assertEquals(0, ((RecyclerView) search.findViewById(R.id.recyclerView)).getAdapter().getItemCount());
            assertEquals(View.GONE, search.findViewById(R.id.progressBar).getVisibility());
        }
    }

    /**
     * Opens a fresh detail screen three times so each closing path is tried once: back on pass 0,
     * the home menu item on pass 1, a click on the toolbar on pass 2.
     */
    @Test
    public void detailShowsTheFilmAndCloses() throws Exception {
        launched(d -> { });
        for (int i = 0; i < 3; i++) {
            MovieDetail detail = detail();
            assertEquals("Harbor Lights", text(detail, R.id.toolbarText));
            // The poster is checked through the controller's string form, which must contain the
            // image path /poster/s1.png.
            assertTrue(((SimpleDraweeView) detail.findViewById(R.id.thumbnail)).getController().toString().contains("/poster/s1.png"));
            TableLayout table = detail.findViewById(R.id.tableLayout);
            StringBuilder rows = new StringBuilder();
            // Each row is read as label=value;, so the expected text fixes both the row order and
            // that only Year and Genre rows appear.
            for (int r = 0; r < table.getChildCount(); r++) {
                TableRow row = (TableRow) table.getChildAt(r);
                rows.append(((TextView) row.getChildAt(0)).getText()).append('=').append(((TextView) row.getChildAt(1)).getText()).append(';');
            }
            assertEquals("Year=2021;Genre=Drama;", rows.toString());
            assertEquals("A port town and its secrets.", text(detail, R.id.desc));
            if (i == 0) detail.onBackPressed();
            if (i == 1) shadowOf(detail).clickMenuItem(android.R.id.home);
            if (i == 2) detail.findViewById(R.id.toolbar).performClick();
            assertTrue(detail.isFinishing());
        }
    }

    @Test
    public void detailRetriesAfterAFailedRequest() throws Exception {
        launched(d -> { });
        // With the server stopped, opening fails and must show the connection-error dialog with a
        // Back button.
        server.stop();
        MovieDetail detail = open(MovieDetail.class, "s1");
        AlertDialog dialog = waitForDialog();
        assertEquals(app.getString(R.string.connection_error), message(dialog));
        assertEquals("Back", button(dialog, BUTTON_NEGATIVE));
        // Serving again before the click means the retried request finds an answer, and the same
        // activity must then show the film.
        serve(d -> { });
        click(dialog, BUTTON_POSITIVE);
        waitFor(() -> text(detail, R.id.title).equals("Harbor Lights"));
    }

    @Test
    public void detailOffersTryAgainForAnUnreadableAnswer() throws Exception {
        // Changing the "key" property in the launch data is what makes the answer unreadable; the
        // expected dialog is the same connection-error one a stopped server gives.
        launched(d -> d.addProperty("key", "AnotherKey16Byte"));
        open(MovieDetail.class, "s1");
        assertEquals(app.getString(R.string.connection_error), message(waitForDialog()));
    }

    @Test
    public void viewListsTheFilmItems() throws Exception {
        // Clicking the film card must open MovieView, whose list shows two items; its subtitle
        // card must then start Subtitle with the film title as the "query" extra.
        launched(d -> d.addProperty("adfree", true)); // the card shows for ad-free users too
        MovieDetail detail = detail();
        detail.findViewById(R.id.card_movie).performClick();
        MovieView view = next(detail, MovieView.class);
        RecyclerView list = view.findViewById(R.id.recyclerView);
        waitFor(() -> list.getChildCount() == 2);
        assertEquals("Harbor Lights", text(view, R.id.toolbarTextView));
        assertEquals("Episode 2", ((TextView) list.getChildAt(1).findViewById(R.id.title)).getText().toString());
        view.findViewById(R.id.card_subtitle).performClick();
        Intent sub = shadowOf(view).getNextStartedActivity();
        assertEquals(Subtitle.class.getName(), sub.getComponent().getClassName());
        assertEquals("Harbor Lights", sub.getStringExtra("query"));
    }

    @Test
    public void viewStopsForBlockedDisabledOrSignedOutUsers() throws Exception {
        for (int i = 0; i < 3; i++) {
            final int c = i;
            // One case per pass: c 0 sets "blocked" to true, c 1 sets "enabled" to false, c 2 sets
            // "enabled" to true but removes every account.
            launched(d -> d.addProperty(c == 0 ? "blocked" : "enabled", c != 1));
            if (c == 2) shadowOf(AccountManager.get(app)).removeAllAccounts();
            MovieView view = open(MovieView.class, "s1");
            // In each case the content layout stays hidden.
            assertEquals(View.GONE, view.findViewById(R.id.layoutContent).getVisibility());
            // the ready callback, which sends the request, never ran
            assertNull(view.getSupportActionBar());
        }
    }

    @Test
    public void viewOffersTryAgainAndBack() throws Exception {
        // film_url points at a path expected to fail, so every request fails and each try ends in
        // a dialog.
        launched(d -> d.addProperty("film_url", "http://www.apphost.example/api/none.php"));
        MovieView view = open(MovieView.class, "s1");
        AlertDialog dialog = waitForDialog();
        assertEquals("Try again", button(dialog, BUTTON_POSITIVE));
        click(dialog, BUTTON_POSITIVE);
        AlertDialog again = waitForDialog();
        // A different dialog object shows that Try again sent the request again and it failed
        // again; Back on that one must finish the screen.
        assertNotSame(dialog, again);
        click(again, BUTTON_NEGATIVE);
        assertTrue(view.isFinishing());
    }
}
