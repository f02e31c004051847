/*
 * Shows a paged three-column grid of movies fetched for a selected category and genre, which the
 * user changes through dialogs. When signed in and not locked, onCreate runs setup in an order
 * that later steps rely on: category arrays and ad view, action bar, recycler view and adapter,
 * ads, subtitles, title, then the first load. loadMovies posts the filter and page, decrypts and
 * parses the reply, appends movies and advances the page while the server reports more; the scroll
 * listener calls it again near the end of the list. A request counter drops replies to an earlier
 * filter. When locked, only the category dialog appears.
 */
package com.talvalia.cotomoviesapk;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.ContentLoadingProgressBar;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.StringRequestListener;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.util.List;

public class MainPage extends BaseActivity {

    private Preferences preferences;
    private Context context;
    private Resources resources;
    private ActionBar actionBar;
    private AppCompatTextView titleText;
    private ContentLoadingProgressBar progressBar;
    private RecyclerView recyclerView;
    private StaggeredGridLayoutManager layoutManager;
    private RelativeLayout container;
    private LinearLayout adView;

    // genre & category
    private String genreId;
    private String genreName;
    /**
     * Parallel arrays from resources: the same index in an id array and its name array refers to
     * the same genre or category, and the selected id and name are always changed together.
     */
    private String[] genreIds;
    private String[] genreNames;
    private String categoryId;
    private String categoryName;
    private String[] categoryIds;
    private String[] categoryNames;
    /**
     * When non-null, loadMovies posts a keyword search instead of the category and genre filter;
     * every filter change sets it back to null.
     */
    private String searchKeyword;

    // paging related
    private int page = 1;
    /**
     * True while the latest request is in flight; the scroll listener starts no further load while
     * it is set.
     */
    private boolean loading = false;
    /**
     * Set only when the last reply reported a next page and reset on each reply and error, so
     * scrolling loads nothing further until a reply says there is more.
     */
    private boolean hasMore = false;
    /**
     * Counts loadMovies calls; each reply compares its own number with this value so that only the
     * newest request's reply is used.
     */
    private int requests = 0;
    private SearchAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_page);

        // initialize
        this.preferences = new Preferences(this);
        this.context = MainPage.this;
        this.resources = this.getResources();

        // get controls
        Toolbar toolbar = findViewById(R.id.toolbar);
        CoordinatorLayout coordinatorLayout = findViewById(R.id.coordinatorLayout);
        this.container = findViewById(R.id.relativeLayout);
        this.progressBar = findViewById(R.id.progressBar);

        setSupportActionBar(toolbar);
        this.actionBar = getSupportActionBar();
        if (this.actionBar != null) {
            // hide the default title
            this.actionBar.setDisplayShowTitleEnabled(false);

            // hide logo
            this.actionBar.setDisplayUseLogoEnabled(false);

            // disable elevation
            this.actionBar.setElevation(0);

            // make sure home button is disabled
            this.actionBar.setHomeButtonEnabled(false);
        }
        this.titleText = toolbar.findViewById(R.id.toolbarText);

        // remove toolbar padding and insets
        toolbar.setPadding(0, 0, 0, 0);
        toolbar.setContentInsetsAbsolute(0, 0);

        // check internet connection
        if (!NetworkUtils.isConnected(this)) {
            // Without a connection or sign-in, onCreate returns with only the toolbar set up and
            // nothing loaded.
            showToast(getResources().getString(R.string.connection_error));
            return;
        }

        // check authorization
        if (!Core.signed(this)) {
            return;
        }

        // When locked, the main layout stays hidden and all setup is skipped, so categoryId
        // remains null and the category dialog's handlers do nothing except exit.
        if (! this.preferences.isLocked()) {
            coordinatorLayout.setVisibility(View.VISIBLE);

            // init categories
            this.initCategories();

            // setup action bar
            this.setupActionBar();

            // setup main view
            this.setupRecyclerView();

            // init ads
            this.adHelper.attachTo(this.adView);
            // Shown after attachTo, which uses the adView found in initCategories.
            this.adHelper.show();

            // load subtitles
            this.loadSubtitles();

            // update ActionBar title
            this.updateTitle();

            // fetch movies
            this.loadMovies();

            // show category dialog when header clicked
            toolbar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Taps on the toolbar are ignored while an ad is shown.
                    if (! BaseActivity.adHelper.isAdShown()) {
                        showCategoryDialog();
                    }
                }
            });
        } else {
            // show category dialog
            this.showCategoryDialog();
        }
    }

    /**
     * Shows progress and sets the custom home as up indicator
     */
    private void setupActionBar() {
        // show progress
        this.showProgress();

        // toggle custom home as up indicator
        if (Core.signed(MainPage.this)) {
            // The HD icon becomes the home button; its taps reach onOptionsItemSelected as
            // android.R.id.home and open the genre dialog.
            if (!this.preferences.isLocked()) {
                if (this.actionBar != null) {
                    this.actionBar.setDisplayHomeAsUpEnabled(true);
                    this.actionBar.setHomeAsUpIndicator(ContextCompat.getDrawable(this, R.drawable.ic_hd));
                    this.actionBar.setDisplayShowHomeEnabled(true);
                    this.actionBar.setDisplayShowCustomEnabled(true);
                }
            }
        }
    }

    /**
     * Setup recycler view
     */
    private void setupRecyclerView() {
        if (Core.signed(MainPage.this)) {
            if (!this.preferences.isLocked()) {
                this.container.setVisibility(View.VISIBLE);
                this.recyclerView = findViewById(R.id.recyclerView);
                // Three columns; the 21 items requested per page fill seven full rows.
                this.layoutManager = new StaggeredGridLayoutManager(3, StaggeredGridLayoutManager.VERTICAL);
                this.recyclerView.setLayoutManager(layoutManager);
                this.adapter = new SearchAdapter(MainPage.this, adHelper);
                this.recyclerView.setAdapter(this.adapter);
                this.recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                    @Override
                    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                        // Evaluated when the scroll state changes, not on each scroll step.
                        int visibleItemCount = layoutManager.getChildCount();
                        int totalItemCount = layoutManager.getItemCount();
                        // Only the first span's first visible position is used; passing null lets
                        // the manager allocate the array.
                        int[] firstVisibleItems = layoutManager.findFirstVisibleItemPositions(null);
                        int pastVisibleItems = 0;
                        if (firstVisibleItems != null && firstVisibleItems.length > 0) {
                            pastVisibleItems = firstVisibleItems[0];
                        }

                        // Loads when the end is within three items: with 21 items, 9 visible and
                        // the first visible position 9, 9 + 9 + 3 = 21 reaches the total.
                        if ((visibleItemCount + pastVisibleItems + 3) >= totalItemCount) {
                            // end has been reached
                            if (hasMore) {
                                if (! loading) {
                                    loadMovies();
                                }
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * Loads category and genre arrays and selects the first of each
     */
    private void initCategories() {
        if (Core.signed(MainPage.this)) {
            if (!this.preferences.isLocked()) {
                // get ad view
                this.adView = findViewById(R.id.adView);

                this.categoryIds = this.resources.getStringArray(R.array.category_id);
                this.genreIds = this.resources.getStringArray(R.array.genre_id);
                this.genreNames = this.resources.getStringArray(R.array.genre_name);
                this.categoryNames = this.resources.getStringArray(R.array.category_name);
                // Index 0 of each array is the starting selection, so every array needs at least
                // one entry, and ids and names must share the same order.
                this.categoryId = this.categoryIds[0];
                this.categoryName = this.categoryNames[0];
                this.genreId = this.genreIds[0];
                this.genreName = this.genreNames[0];
            }
        }
    }

    /**
     * Loads subtitles
     */
    private void loadSubtitles() {
        // load subtitles
        if (Core.signed(MainPage.this)) {
            if (!preferences.isLocked()) {
                NetworkUtils.loadSubtitles(MainPage.this, new NetworkUtils.SubtitleCallback() {
                    @Override
                    public void onSubtitle(Subscene subtitle) {
                        // Each non-null subtitle from the callback is handed to a new
                        // SubtitleLoader; null results are skipped.
                        if (subtitle != null) {
                            new SubtitleLoader(context, subtitle);
                        }
                    }
                });
            } else {
                this.showToast(this.getResources().getString(R.string.look));
            }
        }
    }

    private void showGenreDialog() {
        if (Core.signed(MainPage.this)) {
            if (!preferences.isLocked()) {
                GenreDialog genreDialog = new GenreDialog(this.context, adHelper, new GenreDialog.GenreDialogListener() {
                    @Override
                    public void onGenreSelected(int index) {
                        // Choosing the genre that is already selected reloads nothing. Otherwise
                        // the filter is replaced, the search cleared, paging restarted at 1 and
                        // the list emptied before loading, so old and new results do not mix.
                        String newId = genreIds[index];
                        if (genreId != null && !genreId.equals(newId)) {
                            genreId = genreIds[index];
                            genreName = genreNames[index];

                            searchKeyword = null;
                            page = 1;
                            adapter.clear();

                            loadMovies();

                            BaseActivity.adHelper.isAdShown();

                            // update title
                            updateTitle();
                        }
                    }
                });
                genreDialog.setCanceledOnTouchOutside(false);
                genreDialog.show();
            } else {
                showToast(getResources().getString(R.string.look));
            }
        }
    }

    private void updateTitle() {
        if (this.titleText != null) {
            // The title is the category name and the genre name joined by a space.
            this.titleText.setText(this.categoryName + " " + this.genreName);
        }
    }

    private void hideProgress() {
        if (this.progressBar != null) {
            this.progressBar.setVisibility(View.GONE);
        }
    }

    private void showProgress() {
        if (this.progressBar != null) {
            this.progressBar.setVisibility(View.VISIBLE);
        }
    }

    public void loadMovies() {
        if (Core.signed(MainPage.this)) {
            if (! preferences.isLocked()) {
                // set URL parameter
                String url;
                Post post;
                // A non-null keyword sends a search with the Google token; otherwise the category
                // id is appended to the base URL and the genre goes in the body.
                if (this.searchKeyword != null) {
                    // search by keyword
                    url = ApiUrls.getSearchUrl();
                    post = new Post();
                    post.type = "search";
                    post.keyword = this.searchKeyword;
                    post.page = this.page;
                    post.count = 21;
                    post.tokengoogle = preferences.getTokenGoogle();
                } else {
                    // search by category & genre
                    url = ApiUrls.getBaseUrl() + this.categoryId;
                    post = new Post();
                    post.type = "updated";
                    post.genres = this.genreId;
                    post.page = this.page;
                    post.count = 21;
                }

                // show progress
                this.showProgress();

                // mark as loading
                this.loading = true;
                // Pre-increment gives this request a number one higher than any earlier one. A
                // later call, for example from a genre change while page 2 loads, raises requests,
                // so this reply is dropped when it arrives.
                final int request = ++this.requests;

                // fetch movies
                AndroidNetworking.post(url)
                        .addHeaders(NetworkUtils.getHeaders(MainPage.this))
                        .addApplicationJsonBody(post)
                        .build()
                        .getAsString(new StringRequestListener() {
                            @Override
                            public void onResponse(String response) {
                                // the answer to an earlier filter is dropped
                                if (request != requests) {
                                    // A dropped reply leaves loading and the progress bar as they
                                    // are; the newer request resets them when its own reply or
                                    // error arrives.
                                    return;
                                }

                                // hide progress
                                hideProgress();

                                // enable again
                                loading = false;
                                // Cleared here and set again below only when this reply reports a
                                // next page.
                                hasMore = false;

                                try {
                                    String result = NetworkUtils.decrypt(response, NetworkUtils.getKey(),
                                            NetworkUtils.getIv());
                                    // Decrypted bodies of 100 characters or fewer count as
                                    // containing no movies: nothing is added and hasMore stays
                                    // false.
                                    if (result.length() > 100) {
                                        final Gson gson = new Gson();
                                        MovieResponse movieResponse = gson.fromJson(result, MovieResponse.class);
                                        if (movieResponse != null && movieResponse.getCount() > 0) {
                                            MovieData movieData = movieResponse.getMovieData();
                                            if (movieData != null) {
                                                List<MovieRef> movies = movieData.getMovies();
                                                if (movies != null && movies.size() > 0) {
                                                    adapter.addItems(movies);
                                                    String hasNext = movieData.getHasNext();
                                                    // page advances only when movies were added and
                                                    // hasNext is yes, so the next scroll load asks for
                                                    // the following page; otherwise paging stops.
                                                    if (hasNext != null && hasNext.equals("yes")) {
                                                        hasMore = true;
                                                        page += 1;
                                                    }
                                                }
                                            }
                                        }
                                    }
                                } catch (IllegalStateException | JsonParseException e) {
                                    // Decryption or parsing failures show the same retry dialog as
                                    // a network error.
                                    e.printStackTrace();
                                    showLoadError();
                                    hideProgress();
                                    loading = false;
                                    hasMore = false;
                                }

                                // clear callback
                                NetworkUtils.prepareUrlsAndKeys(MainPage.this.context, null);
                            }

                            @Override
                            public void onError(ANError anError) {
                                // Errors of earlier requests are dropped the same way as their
                                // replies.
                                if (request != requests) {
                                    return;
                                }

                                // show error and ask to try again
                                showLoadError();
                                hideProgress();
                                loading = false;
                                hasMore = false;
                            }
                        });
            } else {
                this.showToast(this.getResources().getString(R.string.look));
            }
        }
    }

    private void showLoadError() {
        ErrorDialog errorDialog = new ErrorDialog(this.context);
        // Try again calls loadMovies with the same page, since page advances only after a
        // successful reply.
        errorDialog.setMessage(this.resources.getString(R.string.connection_error));
        errorDialog.setPositiveText(this.resources.getString(R.string.try_again));
        errorDialog.setNegativeText(this.resources.getString(R.string.exit));
        errorDialog.prepare();
        errorDialog.setDismissible(false);
        errorDialog.setListener(new ErrorDialog.ErrorDialogListener() {
            @Override
            public void onPositive() {
                loadMovies();
            }
            @Override
            public void onNegative() {
                exitApp();
            }
        });
        errorDialog.show();
    }

    public void showToast(String message) {
        Toast.makeText(MainPage.this, message, Toast.LENGTH_LONG).show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home button opens the genre dialog only when no ad is shown and the screen is not
        // locked.
        if (item.getItemId() == android.R.id.home) {
            if (! adHelper.isAdShown()) {
                if (!preferences.isLocked()) {
                    this.showGenreDialog();
                }
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Back never finishes this activity directly; it opens the category dialog, whose first
        // entry exits.
        if (! adHelper.isAdShown()) {
            this.showCategoryDialog();
        }
    }

    /**
     * Show category dialog
     */
    private void showCategoryDialog() {
        // show category dialog
        CategoryDialog categoryDialog = new CategoryDialog(this.context, adHelper, new CategoryDialog.CategoryDialogListener() {
            @Override
            public void onCategorySelected(int index) {
                // Dialog index 0 exits, while 1 and 2 select category entries 0 and 1, so the
                // dialog index is one higher than the category index.
                switch (index) {
                    case 0:
                        exitApp();
                        break;
                    case 1:
                        // Choosing the current category does nothing; a null categoryId, as when
                        // locked, also skips the reload, so the adapter, which is never created in
                        // that case, is not cleared.
                        if (categoryId != null && ! categoryId.equals(categoryIds[0])) {
                            categoryId = categoryIds[0];
                            if (categoryName != null) {
                                categoryName = categoryNames[0];
                            }
                            searchKeyword = null;
                            page = 1;
                            adapter.clear();

                            loadMovies();

                            BaseActivity.adHelper.isAdShown();

                            updateTitle();

                            // load subtitles
                            loadSubtitles();
                        }
                        break;
                    case 2:
                        if (categoryId != null && ! categoryId.equals(categoryIds[1])) {
                            categoryId = categoryIds[1];
                            if (categoryName != null) {
                                categoryName = categoryNames[1];
                            }
                            searchKeyword = null;
                            page = 1;
                            adapter.clear();

                            loadMovies();

                            updateTitle();

                            // load subtitles
                            loadSubtitles();
                        }
                        break;
                }
            }
        });

        // The dialog is shown only when signed in; when locked, an outside touch does not close
        // it.
        if (Core.signed(MainPage.this)) {
            if (!preferences.isLocked()) {
                categoryDialog.setCanceledOnTouchOutside(true);
            } else {
                categoryDialog.setCanceledOnTouchOutside(false);
            }
            categoryDialog.show();
        }
    }
}
