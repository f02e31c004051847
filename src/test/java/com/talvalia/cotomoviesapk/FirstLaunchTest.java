/*
 * Drives MainActivity through its first start for a signed-in user. acceptTerms clicks the terms
 * dialog's positive button, and after that the server's app data decides the next step. One test
 * follows the normal path to MainPage's grid and checks that a second start skips the terms. The
 * others change the catalogue or the permissions to reach the update offer, the unknown-package
 * error and the storage error.
 */
package com.talvalia.cotomoviesapk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class FirstLaunchTest extends AppTest {

    /**
     * The terms dialog is the first one shown, so waitForDialog returns it here; any later dialog
     * appears only after the click.
     */
    private MainActivity acceptTerms() {
        signIn();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        click(waitForDialog(), DialogInterface.BUTTON_POSITIVE);
        return activity;
    }

    @Test
    public void firstLaunchReachesTheMovieGrid() {
        MainActivity activity = acceptTerms();
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);

        // appid is taken from the catalogue's app data, so this proves the response was saved
        // before MainPage started.
        assertEquals("1", new Preferences(app).getAppData().optString("appid"));
        assertTrue(subtitleFolder().isDirectory());
        MainPage page = next(activity, MainPage.class);
        RecyclerView grid = page.findViewById(R.id.recyclerView);
        // 21 is the catalogue's first page of all movies, the same count MainPageTest expects.
        waitFor(() -> grid.getAdapter().getItemCount() == 21);

        // the terms are accepted once: the next start goes straight on
        ShadowDialog.reset();
        // ShadowDialog.reset above clears the dialog record, so assertNull below catches any
        // dialog this second start shows.
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> shadowOf(again).peekNextStartedActivity() != null);
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void listedUpdateIsOffered() throws Exception {
        serve(data -> {
            JsonObject update = new JsonObject();
            update.addProperty("msg", "Version 2 is out");
            update.addProperty("url", "http://www.apphost.example/app.apk");
            // Entries under updates are keyed by package name; only this package's entry is added.
            data.getAsJsonObject("updates").add(PACKAGE, update);
        });
        MainActivity activity = acceptTerms();

        // This is the update dialog, because the click in acceptTerms dismissed the terms dialog.
        AlertDialog dialog = waitForDialog();
        assertEquals("Version 2 is out", message(dialog));
        assertEquals("Exit", button(dialog, DialogInterface.BUTTON_NEUTRAL));
        // The positive button is the download choice: it must start a VIEW intent for the listed
        // url.
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://www.apphost.example/app.apk", view.getDataString());
    }

    @Test
    public void unknownPackageGetsThePreferenceError() throws Exception {
        serve(data -> {
            JsonObject apps = data.getAsJsonObject("apps");
            // Moving the app data under another key leaves this package without an entry while the
            // rest of the catalogue stays valid.
            apps.add("com.example.other", apps.remove(PACKAGE));
        });
        MainActivity activity = acceptTerms();

        AlertDialog dialog = waitForDialog();
        assertEquals(app.getString(R.string.preference_failed), message(dialog));
        assertEquals("Try again", button(dialog, DialogInterface.BUTTON_POSITIVE));
        click(dialog, DialogInterface.BUTTON_NEGATIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void deniedStoragePermissionAsksAgain() {
        shadowOf(app).denyPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                android.Manifest.permission.READ_EXTERNAL_STORAGE);
        MainActivity activity = acceptTerms();
        waitFor(() -> shadowOf(activity).getLastRequestedPermission() != null);
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        // The permission result is handed over directly, with both permissions denied, as if the
        // user had refused.
        activity.onRequestPermissionsResult(123, asked,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});

        AlertDialog dialog = waitForDialog();
        assertEquals(app.getString(R.string.storage_error), message(dialog));
        assertEquals("Try again", button(dialog, DialogInterface.BUTTON_POSITIVE));
        assertEquals("Exit", button(dialog, DialogInterface.BUTTON_NEGATIVE));
        click(dialog, DialogInterface.BUTTON_NEGATIVE);
        assertTrue(activity.isFinishing());
    }
}
