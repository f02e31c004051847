/*
 * Runs the app's launch sequence as a chain of checks, where each step starts the next one only
 * when it succeeds. The chain goes from network and sign-in checks in onCreate to terms
 * acceptance, an update check, storage permission, a request for app data that is saved to
 * Preferences, and creation of the movie and subtitle folders, and then opens MainPage. Network
 * steps continue from asynchronous callbacks, so the chain runs across several callbacks, not in
 * one call. A failure stops the chain at a dialog that offers exit or a retry of the failed step.
 * The display sides are measured once here and kept in static fields.
 */
package com.talvalia.cotomoviesapk;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.ContentLoadingProgressBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatImageView;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.androidnetworking.interfaces.StringRequestListener;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends BaseActivity {

    /**
     * Shorter and longer display side in pixels, set in onCreate whatever the orientation; being
     * static, they keep the measured values for code outside this instance.
     */
    public static int minSide;
    public static int maxSide;
    private Preferences preferences;
    /**
     * Kept so onWindowFocusChanged can apply the full-screen flags again.
     */
    private View decorView;
    private Context context;
    private Resources resources;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // get controls
        final ContentLoadingProgressBar progressBar = findViewById(R.id.progressBar);
        AppCompatImageView appLogo = findViewById(R.id.app_logo);

        // window metrics
        DisplayMetrics outMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
        int displayWidth = outMetrics.widthPixels;
        int displayHeight = outMetrics.heightPixels;
        // Sorting the two sizes makes the result independent of orientation: a 1080x1920 portrait
        // display and a 1920x1080 landscape one both give minSide 1080 and maxSide 1920.
        if (displayWidth > displayHeight) {
            MainActivity.setMinSide(displayHeight);
            MainActivity.setMaxSide(displayWidth);
        } else {
            MainActivity.setMinSide(displayWidth);
            MainActivity.setMaxSide(displayHeight);
        }

        // full screen
        this.decorView = getWindow().getDecorView();
        this.decorView.setSystemUiVisibility(getSystemUiFlags());

        // initialize
        this.context = MainActivity.this;
        this.resources = getResources();
        this.preferences = new Preferences(MainActivity.this);

        // set progress
        progressBar.setVisibility(View.VISIBLE);
        // The logo is a square whose side is a quarter of the shorter display side, computed with
        // integer division: minSide 1080 gives 540 - 270 = 270 pixels, and 1081 gives the same
        // 270.
        appLogo.getLayoutParams().width = MainActivity.getMinSide()/2 - MainActivity.getMinSide()/4;
        appLogo.getLayoutParams().height = MainActivity.getMinSide()/2 - MainActivity.getMinSide()/4;

        // check network connection
        if (! NetworkUtils.isConnected(MainActivity.this)) {
            showConnectionError();
            return; // internet connection is not available
        }

        // check authorization
        if (! Core.signed(MainActivity.this)) {
            showUnauthorized();
            return;
        }

        // check terms
        this.checkTerms();
    }

    /**
     * Displays connection error
     */
    private void showConnectionError() {
        // Exit is the only action of this dialog. Every ErrorDialog in this class is built in the
        // same order: texts, then prepare, then dismissibility and listener, then show.
        ErrorDialog errorDlg = new ErrorDialog(this.context);
        errorDlg.setMessage(this.resources.getString(R.string.connection_error));
        errorDlg.setPositiveText(this.resources.getString(R.string.exit));
        errorDlg.prepare();
        errorDlg.setDismissible(false);
        errorDlg.setListener(new ErrorDialog.ErrorDialogListener() {
            @Override
            public void onPositive() {
                exitApp();
            }
            @Override
            public void onNegative() {
            }
        });
        errorDlg.show();
    }

    private void showUnauthorized() {
        // Same exit-only dialog as showConnectionError, with the unauthorized message.
        ErrorDialog errorDlg = new ErrorDialog(this.context);
        errorDlg.setMessage(this.resources.getString(R.string.unauth));
        errorDlg.setPositiveText(this.resources.getString(R.string.exit));
        errorDlg.prepare();
        errorDlg.setDismissible(false);
        errorDlg.setListener(new ErrorDialog.ErrorDialogListener() {
            @Override
            public void onPositive() {
                exitApp();
            }
            @Override
            public void onNegative() {
            }
        });
        errorDlg.show();
    }

    /**
     * Check terms & conditions state
     */
    private void checkTerms() {
        // show terms dialog if needed
        if (this.preferences.getTermsState() == 0) {
            TermsDialog termsDialog = new TermsDialog(this, "file:///android_asset/html/tos.html");
            termsDialog.setPositiveButton(this.resources.getString(R.string.accept),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            preferences.setTermsState(1);
                            checkUpdate();
                        }
                    });
            termsDialog.setNeutralButton(this.resources.getString(R.string.exit),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            exitApp();
                        }
                    });
            termsDialog.setCancelable(false);
            // Returning true consumes every key, including back, so together with
            // setCancelable(false) the dialog closes only through its two buttons.
            termsDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    return true;
                }
            });
            termsDialog.show();
        } else {
            this.checkUpdate();
        }
    }

    /**
     * Check apk update
     */
    private void checkUpdate() {
        // check update
        AndroidNetworking.get("http://www.apphost.example/update.php?package=" + this.getPackageName())
                .addHeaders(NetworkUtils.getHeaders(MainActivity.this))
                .getResponseOnlyFromNetwork()
                .build()
                .getAsString(new StringRequestListener() {
                    @Override
                    public void onResponse(String result) {
                        // Anything other than a JSON object with both msg and url continues to
                        // checkStoragePermission, as does the literal noupdate, malformed JSON,
                        // missing fields or a network error in onError. Only a complete update
                        // notice halts startup.
                        if (org.apache.commons.lang3.StringUtils.equals(result, "noupdate")) {
                            checkStoragePermission();
                        } else {
                            try {
                                JSONObject object = new JSONObject(result);
                                if (JsonUtils.hasValue(object, "msg") && JsonUtils.hasValue(object, "url")) {
                                    // The startup chain stops here; from the update dialog the
                                    // user can only open the link or exit.
                                    showUpdateDialog(object.getString("msg"), object.getString("url"));
                                } else {
                                    checkStoragePermission();
                                }
                            } catch (JSONException e) {
                                checkStoragePermission();
                            }
                        }
                    }

                    @Override
                    public void onError(ANError anError) {
                        checkStoragePermission();
                    }
                });
    }

    private void showUpdateDialog(String update, final String url) {
        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
        builder.setMessage(update);
        builder.setCancelable(false);
        // Back dismisses the dialog and exits; returning true for every key consumes all other
        // keys, so they do nothing.
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    dialog.dismiss();
                    exitApp();
                }
                return true;
            }
        });
        builder.setNeutralButton(this.resources.getString(R.string.exit), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                exitApp();
            }
        });
        builder.setPositiveButton(this.resources.getString(R.string.update), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // The startup chain does not resume after this button; the link opens in another
                // app, and when no app can handle it the app exits.
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                } catch (ActivityNotFoundException e) {
                    exitApp();
                }
            }
        });

        AlertDialog alert = builder.create();
        // Requested before show, since window features have to be set before the dialog's content
        // is installed.
        alert.requestWindowFeature(Window.FEATURE_NO_TITLE);
        alert.setCanceledOnTouchOutside(false);
        alert.show();
    }

    /**
     * Requests storage permissions if needed, otherwise fetches app data
     */
    private void checkStoragePermission() {
        try {
            // Below Android 6.0 storage permissions are granted at install time, so the data fetch
            // starts directly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                int writePermission = ContextCompat.checkSelfPermission(MainActivity.this,
                        android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
                int readPermission = ContextCompat.checkSelfPermission(MainActivity.this,
                        android.Manifest.permission.READ_EXTERNAL_STORAGE);

                // PERMISSION_GRANTED is 0 and PERMISSION_DENIED is -1, so the sum is 0 only when
                // both are granted; granted plus denied gives -1.
                if (writePermission + readPermission == 0) {
                    this.fetchAppData();
                } else {
                    // The answer arrives in onRequestPermissionsResult, whose check on request
                    // code 123 has to match this value.
                    ActivityCompat.requestPermissions(MainActivity.this, new String[]{
                            android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            android.Manifest.permission.READ_EXTERNAL_STORAGE
                    }, 123);
                }
            } else {
                this.fetchAppData();
            }
        } catch (NoSuchMethodError e) {
            // Errors and exceptions, a missing platform method included, are only logged and shown
            // as a toast, which leaves the startup chain stopped at this step.
            e.printStackTrace();
            this.showToast(e.getMessage());
        } catch (Error e) {
            e.printStackTrace();
            this.showToast(e.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            this.showToast(e.getMessage());
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Stays false unless a denial is found, so a different request code or an empty result
        // array falls through to fetchAppData.
        boolean needPermission = false;
        if (requestCode == 123) {
            if (grantResults.length > 0) {
                // The first denied permission shows a retry dialog and ends the loop, so only one
                // dialog appears even if both were denied; try again runs checkStoragePermission,
                // which asks again.
                for (int permissionResult : grantResults) {
                    if (permissionResult == PackageManager.PERMISSION_DENIED) {
                        // permission not granted
                        needPermission = true;

                        ErrorDialog errorDialog = new ErrorDialog(this.context);
                        errorDialog.setMessage(resources.getString(R.string.storage_error));
                        errorDialog.setPositiveText(resources.getString(R.string.try_again));
                        errorDialog.setNegativeText(resources.getString(R.string.exit));
                        errorDialog.prepare();
                        errorDialog.setDismissible(false);
                        errorDialog.setListener(new ErrorDialog.ErrorDialogListener() {
                            @Override
                            public void onNegative() {
                                exitApp();
                            }
                            @Override
                            public void onPositive() {
                                checkStoragePermission();
                            }
                        });
                        errorDialog.show();
                        break;
                    }
                }
            }
        }
        if (! needPermission) {
            this.fetchAppData();
        }
    }

    /**
     * Fetches app data and stores it in the preferences
     */
    private void fetchAppData() {
        // set parameters
        try {
            // Request body identifying the app; the version code and name are fixed values here,
            // not read from the installed package.
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("package", MainActivity.this.getPackageName());
            jsonObject.put("type", "app");
            jsonObject.put("version_code", 1312019);
            jsonObject.put("version_name", "131.20.1.9");

            // fetch app data
            AndroidNetworking.post("http://www.apphost.example/movies.php?app=" + MainActivity.this.getPackageName())
                    .addHeaders(NetworkUtils.getHeaders(MainActivity.this))
                    .addJSONObjectBody(jsonObject)
                    .build()
                    .getAsJSONObject(new JSONObjectRequestListener() {
                        @Override
                        public void onResponse(JSONObject response) {
                            // A reply counts as valid only when it has appid; it is saved before
                            // prepareFolders, which leads to openMainPage, so the stored data is
                            // in place when MainPage starts.
                            if (JsonUtils.hasValue(response, "appid")) {
                                preferences.saveResponse(response);
                                prepareFolders();
                            } else {
                                // An invalid body and a network error lead to the same retry
                                // dialog.
                                showPreferenceError();
                            }
                        }

                        @Override
                        public void onError(ANError anError) {
                            showPreferenceError();
                        }
                    });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Dialog error when shared preference save failed
     */
    private void showPreferenceError() {
        // Try again repeats fetchAppData from the start, building the request body again; exit
        // closes the app.
        ErrorDialog errorDialog = new ErrorDialog(this.context);
        errorDialog.setMessage(resources.getString(R.string.preference_failed));
        errorDialog.setPositiveText(resources.getString(R.string.try_again));
        errorDialog.setNegativeText(resources.getString(R.string.exit));
        errorDialog.prepare();
        errorDialog.setDismissible(false);
        errorDialog.setListener(new ErrorDialog.ErrorDialogListener() {
            @Override
            public void onNegative() {
                exitApp();
            }
            @Override
            public void onPositive() {
                fetchAppData();
            }
        });
        errorDialog.show();
    }

    /**
     * Prepare app folders
     */
    private void prepareFolders() {
        try {
            // Writing here relies on the storage permissions checked earlier in the chain.
            File moviesDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
            if (moviesDir == null) {
                this.showErrorMessage(this.resources.getString(R.string.folder_null));
                return;
            }

            if (!moviesDir.exists()) {
                // mkdir creates only the last path element; the subtitle folder below can be
                // created only once this folder exists.
                if (!moviesDir.mkdir()) {
                    this.showErrorMessage(this.resources.getString(R.string.folder_movie_failed));
                    return;
                }
            }

            File subDir = new File(moviesDir.getAbsolutePath() + "/subtitle");
            if (!subDir.exists()) {
                if (!subDir.mkdir()) {
                    this.showErrorMessage(this.resources.getString(R.string.folder_movie_failed));
                    return;
                }
            }

            // move to main page
            this.openMainPage();
        } catch (NoSuchMethodError e) {
            e.printStackTrace();
            this.showToast(e.getMessage());
        } catch (Error e) {
            e.printStackTrace();
            this.showToast(e.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            this.showToast(e.getMessage());
        }
    }

    private void showErrorMessage(String error) {
        // Only a negative button text is set, so exiting is the only action and onPositive has
        // nothing to do.
        ErrorDialog errorDialog = new ErrorDialog(this.context);
        errorDialog.setMessage(error);
        errorDialog.setNegativeText(this.resources.getString(R.string.exit));
        errorDialog.prepare();
        errorDialog.setDismissible(false);
        errorDialog.setListener(new ErrorDialog.ErrorDialogListener() {
            @Override
            public void onNegative() {
                exitApp();
            }
            @Override
            public void onPositive() {

            }
        });
        errorDialog.show();
    }

    private void openMainPage() {
        // finish removes this activity, so back on MainPage cannot return to it; the transition is
        // overridden right after startActivity and finish so that it applies to this switch.
        startActivity(new Intent(this.context, MainPage.class));
        finish();
        overridePendingTransition(R.anim.from_right, R.anim.to_left);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // full screen
        if (hasFocus) {
            // Full-screen flags can be cleared while the window is out of focus, for example
            // behind a dialog, so they are applied again each time focus returns.
            this.decorView.setSystemUiVisibility(getSystemUiFlags());
        }
    }

    public void showToast(String message) {
        Toast.makeText(MainActivity.this, message, Toast.LENGTH_LONG).show();
    }

    public static void setMinSide(int side) {
        MainActivity.minSide = side;
    }

    public static int getMinSide() {
        return MainActivity.minSide;
    }

    public static void setMaxSide(int side) {
        MainActivity.maxSide = side;
    }

    @Override
    public void onBackPressed() {
        // Back exits the app instead of finishing to an earlier screen.
        this.exitApp();
    }

    private int getSystemUiFlags() {
        // The LAYOUT flags lay out content as if the bars were hidden, so it does not jump when
        // they appear; IMMERSIVE_STICKY lets a swipe show the bars briefly without clearing the
        // other flags.
        return View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
    }
}
