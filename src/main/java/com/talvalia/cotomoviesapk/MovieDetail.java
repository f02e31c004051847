/*
 * Shows one movie's details. onCreate checks connectivity and sign-in, then reads the movie
 * reference from the launching intent. Once NetworkUtils.prepareUrlsAndKeys runs its callback, it
 * posts a details request; the encrypted reply is decrypted, parsed with Gson and written into the
 * thumbnail, title, info rows and description. When the session can watch, tapping the movie card
 * forwards the same film JSON to MovieView. A failed request or parse hides the scroll view and
 * opens a non-dismissible error dialog whose positive button repeats the request. The back, up and
 * toolbar exits close the screen only while adHelper reports no ad shown.
 */
package com.talvalia.cotomoviesapk;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.ContentLoadingProgressBar;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutCompat;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.Toast;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.StringRequestListener;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.gson.Gson;

/**
 * adHelper is not declared in this class, so it comes from BaseActivity. Here it is attached to
 * the banner container, and isAdShown is checked before the back, up and toolbar exits and before
 * the card tap.
 */
public class MovieDetail extends BaseActivity {
    private UserSession session;
    private ContentLoadingProgressBar progressBar;
    private NestedScrollView scrollView;
    private SimpleDraweeView thumbnail;
    private AppCompatTextView title;
    private TableLayout infoTable;
    private AppCompatTextView description;
    private ActionBar actionBar;
    private Toolbar toolbar;
    private AppCompatTextView toolbarText;
    /**
     * Parsed from the intent's film extra; only its id is read, when building the details request.
     */
    private MovieRef movie;
    private WebView webView;
    private CardView contentHidden;
    private LinearLayoutCompat adsLayout;
    private CardView movieCard;
    private LinearLayout adView;
    /**
     * Holds the last parsed details reply and is overwritten on each reply that parses.
     */
    private MovieResponse response;
    private InfoRowFactory infoRowFactory;
    /**
     * The same object as this, kept so anonymous listeners and showErrorDialog can reach the
     * activity without a qualified this.
     */
    private Context context;
    private String filmJson;
    /**
     * These five are copied from the reply's data on each response; any of them may be null, and a
     * null value skips its view or info row.
     */
    private String movieTitle;
    private String year;
    private String genre;
    private String rating;
    private String plot;
    private Resources resources;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.movie_detail);
        // permitAll lifts every StrictMode thread check for the calling thread, so disk or network
        // work done on the UI thread is not reported.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        context = this;
        resources = getResources();
        session = new UserSession(this);
        // progressbar
        progressBar = findViewById(R.id.progressBar);
        // The request callbacks hide the spinner again, or the paths that send no request.
        showProgress();
        initViews();

        // When offline no request is sent, so the spinner is hidden here and a toast is the only
        // feedback.
        if (!NetworkUtils.isConnected(this)) {
            hideProgress();
            showToast(resources.getString(R.string.connection_error));
        } else {
            // An unsigned session loads nothing and shows no message; only the spinner is hidden.
            if (Core.signed(this)) {
                loadMovie();
                // The ad views are looked up only on this path, for ad-free sessions too, since
                // showContent uses contentHidden, adsLayout and movieCard.
                initAdViews();
                if (!session.isAdFree()) {
                    // WebViewLoader gets the web view and an empty callback, and an AdLoader is
                    // created; neither object is kept in a field.
                    new WebViewLoader(this, webView, () -> {
                    });
                    new AdLoader(this);
                }
            } else {
                hideProgress();
            }
        }
    }

    /**
     * Runs before loadMovie, so these views exist by the time a reply arrives; InfoRowFactory gets
     * an inflater and the layoutInfo group, and its rows are later added to infoTable.
     */
    private void initViews() {
        scrollView = findViewById(R.id.nestedScroll);
        adView = findViewById(R.id.adView);
        thumbnail = findViewById(R.id.thumbnail);
        title = findViewById(R.id.title);
        infoTable = findViewById(R.id.tableLayout);
        ViewGroup parent = findViewById(R.id.layoutInfo);
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        infoRowFactory = new InfoRowFactory(inflater, parent);
        description = findViewById(R.id.desc);
    }


    /**
     * Runs inside the prepareUrlsAndKeys callback, right after requestDetails starts, so toolbar
     * and toolbarText stay null until then; the response handler null-checks both. The built-in
     * title is hidden and custom views are shown, so toolbarText carries the movie title next to a
     * chevron up indicator.
     */
    private void initToolbar() {
        toolbar = findViewById(R.id.toolbar);
        toolbarText = findViewById(R.id.toolbarText);
        setSupportActionBar(toolbar);
        actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setHomeAsUpIndicator(ContextCompat.getDrawable(this, R.drawable.ic_chevron_left));
            actionBar.setDisplayShowHomeEnabled(false);
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setDisplayUseLogoEnabled(false);
            actionBar.setElevation(0);
            actionBar.setHomeButtonEnabled(false);
        }
    }


    /**
     * The banner is attached and shown before the film extra is parsed, so it appears even when
     * parsing fails.
     */
    private void loadMovie() {
        adHelper.attachTo(adView);
        adHelper.show();
        // The "film" extra is a JSON MovieRef. The raw string is kept in filmJson so the same JSON
        // can be forwarded to MovieView.
        filmJson = getIntent().getStringExtra("film");
        try {
            movie = new Gson().fromJson(filmJson, MovieRef.class);
            // The request and the toolbar setup run only from this callback, so neither happens
            // unless prepareUrlsAndKeys invokes it.
            NetworkUtils.prepareUrlsAndKeys(this, () -> {
                requestDetails();
                initToolbar();
            });
        } catch (Exception ex) {
            showToast(resources.getString(R.string.error_info, ex.getMessage()));
        }
    }

    private void initAdViews() {
        webView = findViewById(R.id.webView);
        contentHidden = findViewById(R.id.contentHidden);
        adsLayout = findViewById(R.id.layout_ads);
        movieCard = findViewById(R.id.card_movie);
    }


    public void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    /**
     * Posts the movie id, page 1, count -1 and the session's Google token to ApiUrls.getDetailUrl
     * with the NetworkUtils headers, and reads the reply as a string. The error dialog's retry
     * also calls this, without showing the spinner again.
     */
    private void requestDetails() {
        String url = ApiUrls.getDetailUrl();
        Post post = new Post();
        post.id = movie.getId();
        post.page = 1;
        post.count = -1;
        post.tokengoogle = session.getGoogleToken();
        AndroidNetworking.post(url)
                .addHeaders(NetworkUtils.getHeaders(this))
                .addApplicationJsonBody(post)
                .build()
                .getAsString(new StringRequestListener() {
                    @Override
                    public void onResponse(String encrypted) {
                        // The content is revealed before decryption and parsing. The
                        // catch below hides it again.
                        if (scrollView != null) {
                            scrollView.setVisibility(View.VISIBLE);
                        }
                        hideProgress();
                        // Decryption runs before the try, so an exception thrown by it is not
                        // handled by the catch below.
                        String decryptedStr = NetworkUtils.decrypt(encrypted, NetworkUtils.getKey(), NetworkUtils.getIv());
                        Gson gson = new Gson();
                        try {
                            response = gson.fromJson(decryptedStr, MovieResponse.class);
                            MovieData data = response.data;
                            // A reply without data leaves every view untouched and never calls
                            // showContent, but it still reaches the clearing call after the try.
                            if (data != null) {
                                String image = data.image;
                                movieTitle = data.title;
                                year = data.year;
                                genre = data.genre;
                                rating = data.rating;
                                plot = data.description;
                                if (image != null) {
                                    if (thumbnail != null) {
                                        thumbnail.setImageURI(image);
                                    }
                                }
                                if (movieTitle != null) {
                                    if (toolbarText != null) {
                                        toolbarText.setText(movieTitle);
                                    }
                                    if (title != null) {
                                        title.setText(movieTitle);
                                    }
                                }
                                // Rows are appended in rating, year, genre order, each only when
                                // its value is non-null, and infoTable is not cleared first. For
                                // example, a reply with a year and a genre but no rating adds two
                                // rows, year then genre.
                                if (infoTable != null) {
                                    if (rating != null) {
                                        infoTable.addView(infoRowFactory.createRow(resources.getString(R.string.rating), rating));
                                    }
                                    if (year != null) {
                                        infoTable.addView(infoRowFactory.createRow(resources.getString(R.string.year), year));
                                    }
                                    if (genre != null) {
                                        infoTable.addView(infoRowFactory.createRow(resources.getString(R.string.genre), genre));
                                    }
                                }
                                if (plot != null) {
                                    if (description != null) {
                                        description.setText(plot);
                                    }
                                }
                                // canWatch is checked here and checked again inside showContent.
                                if (session.canWatch()) {
                                    showContent();
                                }
                                // The listener is set only after a reply with data, so until then
                                // the toolbar has no click handler of its own.
                                if (toolbar != null) {
                                    toolbar.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            // When adHelper.isAdShown returns false, the
                                            // screen closes at once. When it returns true, the
                                            // screen stays open.
                                            if (!adHelper.isAdShown()) {
                                                finish();
                                            }
                                        }
                                    });
                                }
                            }
                        } catch (NoSuchMethodError | RuntimeException e) {
                            // An unreadable or empty answer throws here too: null JSON has no data.
                            e.printStackTrace();
                            if (scrollView != null) {
                                scrollView.setVisibility(View.GONE);
                            }
                            hideProgress();
                            showErrorDialog();
                        }
                        // Clears the callback registered in loadMovie. It runs after a normal
                        // parse and after the catch path, but not from onError.
                        NetworkUtils.prepareUrlsAndKeys(context, null);
                    }

                    @Override
                    public void onError(ANError anError) {
                        if (scrollView != null) {
                            scrollView.setVisibility(View.GONE);
                        }
                        hideProgress();
                        showErrorDialog();
                    }
                });
    }

    /**
     * Requires initAdViews to have run, because contentHidden, adsLayout and movieCard are used
     * without null checks. It reveals the hidden content and the ad layout and wires the card to
     * open MovieView with a right-to-left slide.
     */
    private void showContent() {
        if (session.canWatch()) {
            contentHidden.setVisibility(View.VISIBLE);
            adsLayout.setVisibility(View.VISIBLE);
            movieCard.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!adHelper.isAdShown()) {
                        // A null filmJson makes the tap do nothing, as long as no interstitial was
                        // shown.
                        if (filmJson != null) {
                            Intent intent = new Intent(context, MovieView.class);
                            intent.putExtra("film", filmJson);
                            context.startActivity(intent);
                            overridePendingTransition(R.anim.from_right, R.anim.to_left);
                        }
                    }
                }
            });
        }
    }


    private void hideProgress() {
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
    }

    private void showProgress() {
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }
    }


    /**
     * The up button is reported as handled (true) even when an ad is shown and nothing happens;
     * other items go to the superclass. The exit slide runs left-to-right, the reverse of the
     * animation used when opening MovieView.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            if (!adHelper.isAdShown()) {
                finish();
                overridePendingTransition(R.anim.from_left, R.anim.to_right);
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The texts are set before prepare, and setDismissible and the listener are set after it,
     * before show. Because the dialog cannot be dismissed, the user must either retry or leave.
     */
    public void showErrorDialog() {
        ErrorDialog errorDialog = new ErrorDialog(context);
        errorDialog.setMessage(resources.getString(R.string.connection_error));
        errorDialog.setPositiveText(resources.getString(R.string.try_again));
        errorDialog.setNegativeText(resources.getString(R.string.movie_back));
        errorDialog.prepare();
        errorDialog.setDismissible(false);
        errorDialog.setListener(new ErrorDialog.ErrorDialogListener() {
            @Override
            public void onNegative() {
                finish();
            }

            @Override
            public void onPositive() {
                // Retrying repeats requestDetails with the same movie id; it does not repeat
                // prepareUrlsAndKeys or the toolbar setup.
                requestDetails();
            }
        });
        errorDialog.show();
    }

    /**
     * super.onBackPressed is not called, so back closes the screen only through finish, and the
     * press is ignored while an ad is shown.
     */
    @Override
    public void onBackPressed() {
        if (!adHelper.isAdShown()) {
            finish();
            overridePendingTransition(R.anim.from_left, R.anim.to_right);
        }
    }
}
