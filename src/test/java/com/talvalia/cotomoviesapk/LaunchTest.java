/*
 * Checks what MainActivity shows at the start of a launch. With no active network it offers only
 * an Exit dialog, and with no Google account it shows the unauthorised message. With an account it
 * shows the terms page in a web view, with Accept and Exit.
 */
package com.talvalia.cotomoviesapk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.support.v7.app.AlertDialog;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.robolectric.Robolectric;

public class LaunchTest extends AppTest {

    @Test
    public void withoutNetworkOffersOnlyExit() {
        // A null active network info is how the shadow ConnectivityManager reports being offline.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        signIn();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        AlertDialog dialog = waitForDialog();
        assertEquals(app.getString(R.string.connection_error), message(dialog));
        assertEquals("Exit", button(dialog, DialogInterface.BUTTON_POSITIVE));
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void withoutGoogleAccountIsUnauthorized() {
        // signIn is skipped, so the shadow AccountManager holds no account.
        Robolectric.buildActivity(MainActivity.class).setup();

        AlertDialog dialog = waitForDialog();
        assertEquals(app.getString(R.string.unauth), message(dialog));
        assertEquals("Exit", button(dialog, DialogInterface.BUTTON_POSITIVE));
    }

    @Test
    public void signedInUserIsShownTheTerms() {
        signIn();
        Robolectric.buildActivity(MainActivity.class).setup();

        AlertDialog dialog = waitForDialog();
        // The terms web view is the first child of the dialog's custom view container.
        WebView page = (WebView) ((ViewGroup) dialog.findViewById(R.id.custom)).getChildAt(0);
        // The page comes from the app's bundled assets, not from the server.
        assertEquals("file:///android_asset/html/tos.html", shadowOf(page).getLastLoadedUrl());
        assertEquals("Accept", button(dialog, DialogInterface.BUTTON_POSITIVE));
        assertEquals("Exit", button(dialog, DialogInterface.BUTTON_NEUTRAL));
    }
}
