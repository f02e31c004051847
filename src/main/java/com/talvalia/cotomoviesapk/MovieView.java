/*
 * Shows one movie's detail screen. onCreate checks connectivity and the user's session, reveals
 * the content and subtitle card, then parses the "film" extra. Once NetworkUtils has prepared URLs
 * and keys, it posts an encrypted request for the movie. The decrypted JSON answer supplies the
 * toolbar title and the StreamInfo rows handed to MovieAdapter, and that title is what the
 * subtitle controls forward to the Subtitle screen. Failures open a non-dismissible ErrorDialog
 * whose retry calls fetchMovie again, and every exit path (back, Up, toolbar tap) is ignored while
 * adHelper reports an ad on screen.
 */
package com.talvalia.cotomoviesapk;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.ContentLoadingProgressBar;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.androidnetworking.error.ANError;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

public class MovieView extends BaseActivity {

    private LinearLayout adView;
    private AppCompatButton subtitleButton;
    private CardView subtitleCard;
    private AppCompatImageView playImage;

    private LinearLayoutCompat contentLayout;


    private WebView webView;

    /**
     * Null until fetchMovie's response sets it, so a subtitle tap before then sends a null "query"
     * extra.
     */
    private String movieTitle;

    private NestedScrollView scrollView;
    private AppCompatTextView movieInfoText, adsText, toolbarTitle;
    private ContentLoadingProgressBar progressBar;
    private Context context;
    private Resources resources;
    private LinearLayoutCompat adsLayout;

    private RecyclerView recyclerView;
    private MovieAdapter adapter;

    private UserSession session;

    /**
     * Parsed from the "film" extra; fetchMovie reads only its id.
     */
    private MovieRef movieInfo;
    /**
     * Last parsed response; if Gson yields null here, reading its data throws and the handler
     * takes the error-dialog path.
     */
    private MovieResponse movieResponse;
    private Toolbar toolbar;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.movie_view);

        // permitAll lifts StrictMode's thread checks, so disk and network work done on the main
        // thread in this activity is not flagged.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        context = MovieView.this;
        resources = context.getResources();
        session = new UserSession(context);

        findTopViews();

        progressBar = findViewById(R.id.progressBar);

        // The progress bar stays visible until fetchMovie's callback hides it, or the
        // no-connection path or the early-return path does.
        showProgress();

        // Check Internet connection
        if (!NetworkUtils.isConnected(context)) {
            hideProgress();
            showToast(resources.getString(R.string.connection_error));
        } else {

            // An unsigned, blocked or disabled session leaves the screen empty: the spinner is
            // hidden and no content, ads or request are set up.
            if (!Core.signed(context) || session.isBlocked() || !session.isEnabled()) {
                hideProgress();
                return;
            }

            // This must run before loadMovieFromIntent, because findAdViews inside it sets adView,
            // which loadMovieFromIntent binds to adHelper.
            showContent();

            loadMovieFromIntent();
            // The finish callback does nothing, so no later step waits on the web view.
            new WebViewLoader(context,
                    webView, new WebViewLoader.WebViewCallback() {
                @Override
                public void onFinished() {
                }
            });

            // initRecycler creates the adapter that fetchMovie's response fills, passing it the
            // adHelper that loadMovieFromIntent has already attached.
            initRecycler();

            loadIcons();

            new AdLoader(context);
        }
    }

    /**
     * Looks up the ad and subtitle views and makes them visible. It wires both the subtitle button
     * and the whole card to open Subtitle with the current movieTitle; taps while an ad is shown
     * do nothing.
     */
    private void showContent() {

        findAdViews();

        adsText.setVisibility(View.VISIBLE);
        adsLayout.setVisibility(View.VISIBLE);
        subtitleCard.setVisibility(View.VISIBLE);
        contentLayout.setVisibility(View.VISIBLE);

        subtitleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!adHelper.isAdShown()) {
                    Intent intent = new Intent(context, Subtitle.class);
                    intent.putExtra("query", movieTitle);
                    startActivity(intent);
                    overridePendingTransition(R.anim.from_right, R.anim.to_left);
                }
            }
        });

        subtitleCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!adHelper.isAdShown()) {
                    Intent intent = new Intent(context, Subtitle.class);
                    intent.putExtra("query", movieTitle);
                    startActivity(intent);
                    overridePendingTransition(R.anim.from_right, R.anim.to_left);
                }
            }
        });
    }

    private Drawable movieIcon;
    private Drawable playIcon;
    private Drawable linkIcon;
    private Drawable downloadIcon;
    private Drawable folderIcon;
    private Drawable linesIcon;

    /**
     * Fetches each drawable once from resources into the fields above; ContextCompat.getDrawable
     * picks the right call for the running platform version.
     */
    private void loadIcons() {
        movieIcon = ContextCompat.getDrawable(context, R.drawable.ic_movie_black);
        playIcon = ContextCompat.getDrawable(context, R.drawable.ic_play_circle_outline_white);
        linkIcon = ContextCompat.getDrawable(context, R.drawable.ic_link_white);
        downloadIcon = ContextCompat.getDrawable(context, R.drawable.ic_file_download_white);
        folderIcon = ContextCompat.getDrawable(context, R.drawable.ic_folder_open_white);
        linesIcon = ContextCompat.getDrawable(context, R.drawable.lines);
    }

    private void findTopViews() {
        movieInfoText = findViewById(R.id.movie_info);
        scrollView = findViewById(R.id.netScroll);
        contentLayout = findViewById(R.id.layoutContent);
    }


    /**
     * Installs the layout's toolbar as the support action bar with a chevron Up indicator and no
     * built-in title, so toolbarTitle carries the title instead. It runs in the ready callback
     * right after fetchMovie, and the response handler dereferences toolbar, so it must be set
     * before the answer arrives.
     */
    private void initToolbar() {
        // ToolBar
        toolbar = findViewById(R.id.toolbar);
        toolbarTitle = findViewById(R.id.toolbarTextView);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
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

    private void initRecycler() {
        recyclerView = findViewById(R.id.recyclerView);

        LinearLayoutManager layoutManager = new LinearLayoutManager(this,
                LinearLayoutManager.VERTICAL, false);

        recyclerView.setLayoutManager(layoutManager);
        // Nested scrolling is off so the list moves with the enclosing NestedScrollView instead of
        // scrolling on its own.
        recyclerView.setNestedScrollingEnabled(false);

        adapter = new MovieAdapter(this,
                adHelper, session, progressBar);
        recyclerView.setAdapter(adapter);

        items = new ArrayList<>();
    }


    /**
     * Attaches and shows the banner ad, parses the "film" extra into movieInfo, then waits for
     * NetworkUtils to prepare URLs and keys before fetching. Malformed JSON is caught here and
     * shown as a toast, and no request is made. A missing extra makes Gson return null, so
     * fetchMovie's movieInfo.getId() throws and its own catch shows the toast.
     */
    private void loadMovieFromIntent() {
        adHelper.attachTo(adView);
        adHelper.show();

        String filmJson = getIntent().getStringExtra("film");

        try {
            movieInfo = new Gson().fromJson(filmJson, MovieRef.class);
            // fetchMovie runs before initToolbar, so the request is already out when the toolbar
            // is set up.
            NetworkUtils.ReadyCallback readyCallback = new NetworkUtils.ReadyCallback() {
                @Override
                public void onReady() {
                    fetchMovie();
                    initToolbar();
                }
            };

            NetworkUtils.prepareUrlsAndKeys(this, readyCallback);

        } catch (Exception e) {
            showToast(resources.getString(R.string.error_info, e.getMessage()));
        }
    }

    private void findAdViews() {
        adsText = findViewById(R.id.compatTextADs);
        adsLayout = findViewById(R.id.layout_ads);
        webView = findViewById(R.id.webView);
        adView = findViewById(R.id.adView);
        subtitleButton = findViewById(R.id.btSubtitle);
        playImage = findViewById(R.id.ic_play_img);
        subtitleCard = findViewById(R.id.card_subtitle);
    }


    private ArrayList<String> items;
    int extraCount = 0;

    public void showToast(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
    }

    /**
     * Builds a Post with movieInfo's id, page 1, count -1 and the Google token, and sends it as
     * JSON with NetworkUtils headers; the answer is handled in the listener. Anything thrown while
     * building or sending, Errors included, is caught below and shown as a toast rather than the
     * retry dialog.
     */
    private void fetchMovie() {

        try {
            String filmUrl = ApiUrls.getFilmUrl();

            Post post = new Post();
            post.id = movieInfo.getId();
            post.page = 1;
            post.count = -1;
            post.tokengoogle = session.getGoogleToken();

            com.androidnetworking.AndroidNetworking.post(filmUrl)
                    .addHeaders(NetworkUtils.getHeaders(context)).addApplicationJsonBody(post).build()
                    .getAsString(new com.androidnetworking.interfaces.StringRequestListener() {
                @Override
                public void onResponse(String response) {
                    // Content is revealed and the spinner dropped before parsing, so the
                    // parse-failure branch below must hide the scroll view again.
                    if (scrollView != null)
                        scrollView.setVisibility(View.VISIBLE);

                    hideProgress();

                    // The body is decrypted with NetworkUtils' key and IV; only the decrypted text
                    // is JSON.
                    String movieString = NetworkUtils.decrypt(response,
                            NetworkUtils.getKey(), NetworkUtils.getIv());
                    Gson gson = new Gson();

                    try {
                        movieResponse = gson.fromJson(movieString, MovieResponse.class);

                        MovieData movieData = movieResponse.data;

                        // A response without data leaves the title and list unchanged and shows no
                        // error.
                        if (movieData != null) {
                            movieTitle = movieData.title;

                            if (toolbarTitle != null)
                                toolbarTitle.setText(movieTitle);

                            List<StreamInfo> items = movieData.items;

                            // Null entries are skipped, so the adapter only ever receives non-null
                            // StreamInfo objects.
                            if (items != null && items.size() > 0) {
                                for (int i = 0; i < items.size(); i++) {
                                    StreamInfo item = items.get(i);

                                    if (item != null) {
                                        adapter.addItem(item);
                                    }
                                }
                            }
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                        if (scrollView != null)
                            scrollView.setVisibility(View.GONE);

                        hideProgress();

                        showErrorDialog();
                    }

                    // The toolbar becomes a back control only once a response has arrived; this
                    // runs after both the success and the parse-failure branch.
                    toolbar.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (!adHelper.isAdShown()) {
                                finish();
                                overridePendingTransition(R.anim.from_left, R.anim.to_right);
                            }
                        }
                    });

                    // Called with a null callback, so this refresh of URLs and keys does not start
                    // another fetch.
                    NetworkUtils.prepareUrlsAndKeys(context, null);
                }

                @Override
                public void onError(ANError anError) {
                    if (scrollView != null)
                        scrollView.setVisibility(View.GONE);

                    hideProgress();

                    showErrorDialog();
                }
            });

        } catch (NoSuchMethodError e) {
            e.printStackTrace();
            showToast(e.getMessage());
        } catch (Exception | Error ex) {
            ex.printStackTrace();
            showToast(ex.getMessage());
        }
    }

    private void hideProgress() {
        progressBar.setVisibility(View.GONE);
    }

    private void showProgress() {
        progressBar.setVisibility(View.VISIBLE);
    }

    /**
     * Up consumes the event even when an ad blocks leaving, so the superclass never sees it.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Respond to the action bar's Up/Home button
        switch (item.getItemId()) {
            case android.R.id.home:
                if (!adHelper.isAdShown()) {
                    finish();
                    overridePendingTransition(R.anim.from_left, R.anim.to_right);
                }
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Builds the failure dialog and marks it non-dismissible, so the user must choose: retry calls
     * fetchMovie again, and back finishes the activity without the slide transition used by the
     * other exits.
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
                // Back
                finish();
            }

            @Override
            public void onPositive() {
                // Try again
                fetchMovie();
            }
        });
        errorDialog.show();
    }

    /**
     * super is not called, so back does nothing at all while an ad is shown.
     */
    @Override
    public void onBackPressed() {
        if (!adHelper.isAdShown()) {
            finish();
            overridePendingTransition(R.anim.from_left, R.anim.to_right);
        }
    }
}
