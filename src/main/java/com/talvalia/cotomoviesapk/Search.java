/*
 * Runs a keyword search. The SearchView in the action bar submits a query, which resets paging and
 * the adapter and posts an encrypted request asking for 21 results per page. Answers are
 * decrypted, parsed with Gson and appended to a three-column staggered grid; a "yes" in the
 * response's more field raises hasMore and advances page, and scrolling near the end then loads
 * the next page. The loading flag stops overlapping scroll loads, and the requests counter makes
 * any answer except the latest one's be ignored. Leaving is blocked while an ad is shown.
 */
package com.talvalia.cotomoviesapk;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.ContentLoadingProgressBar;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.androidnetworking.error.ANError;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.util.List;

public class Search extends BaseActivity {

    static {
        // Lets AppCompat inflate vector drawables from resources on older platform versions; it
        // runs once when the class loads, before any instance exists.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    private ContentLoadingProgressBar progressBar;
    private Toolbar toolbar;
    private AppCompatTextView toolbarText;
    private SearchView searchView;

    private Context context;

    private UserSession session;
    // Recycler
    private StaggeredGridLayoutManager layoutManager;
    private SearchAdapter adapter;
    private RecyclerView recyclerView;

    private String keyword;
    /**
     * Next page to request; reset to 1 by each submit and incremented only after a page that
     * reports more.
     */
    private int page = 1;
    /**
     * loading blocks overlapping requests from scrolling. hasMore allows scroll-triggered paging
     * only after a response that said "yes".
     */
    private boolean loading = false;
    private boolean hasMore = false;
    /**
     * requests counts the page requests; an answer to any but the latest is dropped.
     */
    private int requests = 0;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.main_search);

        // ProgressBar
        progressBar = findViewById(R.id.progressBar);

        // Find ToolBar
        toolbar = findViewById(R.id.toolbar);

        context = Search.this;
        Resources resources = context.getResources();

        setSupportActionBar(toolbar);
        final ActionBar actionBar = getSupportActionBar();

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

        // Utils
        session = new UserSession(context);

        LinearLayout adLayout = findViewById(R.id.adView);
        recyclerView = findViewById(R.id.recyclerView);

        // The title text view lives inside the toolbar, so it is looked up there.
        toolbarText = toolbar.findViewById(R.id.toolbarText);
        toolbarText.setText(resources.getString(R.string.search));

        // Three columns; findFirstVisibleItemPositions below returns one position per column.
        layoutManager = new StaggeredGridLayoutManager(3, StaggeredGridLayoutManager.VERTICAL);

        recyclerView.setLayoutManager(layoutManager);
        adapter = new SearchAdapter(context, adHelper);
        recyclerView.setAdapter(adapter);

        // Check Internet connection
        if (!NetworkUtils.isConnected(this)) {
            // Without a connection no ad is attached and no scroll listener is added, so only a
            // submit can start a request.
            showToast(getResources().getString(R.string.connection_error));
        } else {
            adHelper.attachTo(adLayout);
            adHelper.show();
            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);

                    // A dy of zero leaves the last recorded direction unchanged.
                    if (dy < 0) {
                        scrollingDown = false;
                    } else if (dy > 0) {
                        scrollingDown = true;
                    }
                }

                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    // This check runs on each scroll-state change, not on every scrolled pixel.
                    int visibleItemCount = layoutManager.getChildCount();
                    int totalItemCount = layoutManager.getItemCount();

                    int[] firstVisibleItems = Search.this.layoutManager.findFirstVisibleItemPositions(null);
                    int pastVisibleItems = 0;

                    if (firstVisibleItems != null && firstVisibleItems.length > 0) {
                        // Only the first column's position is used.
                        pastVisibleItems = firstVisibleItems[0];
                    }

                    // Loads ahead when within three items of the end: with 21 items, first visible
                    // position 12 and 6 children, 6 + 12 + 3 = 21 reaches the total. hasMore holds
                    // it back until a response said more, and loading holds it back while a
                    // request is out.
                    if (visibleItemCount + pastVisibleItems + 3 >= totalItemCount) {
                        // Load data
                        if (hasMore && !loading) {
                            loadSearchPage();
                        }
                    }
                }
            });
        }
    }

    private void hideProgress() {
        progressBar.setVisibility(View.GONE);
    }

    private void showProgress() {
        progressBar.setVisibility(View.VISIBLE);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_search, menu);

        MenuItem searchViewItem = menu.findItem(R.id.search);

        searchView = (SearchView) searchViewItem.getActionView();

        searchView.setIconifiedByDefault(true);

        // Opens the search field right away even though the view is iconified by default.
        searchView.onActionViewExpanded();

        searchView.setQueryHint(getResources().getString(R.string.search_hint_movie));

        // The text field and close button are found by the SearchView's internal view ids so they
        // can be recolored.
        EditText txtSearch = searchView
                .findViewById(R.id.search_src_text);
        txtSearch.setTextColor(getResources().getColor(R.color.textsColor));
        txtSearch.setHintTextColor(Color.GRAY);

        ImageView closeIcon = searchView
                .findViewById(R.id.search_close_btn);
        closeIcon.setImageResource(R.drawable.ic_close);

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextSubmit(String query) {
                searchView.clearFocus();

                // An empty or null query sets keyword to null, and loadSearchPage then sends
                // nothing.
                if (query != null && !query.isEmpty()) {
                    keyword = query;
                } else {
                    keyword = null;
                }

                // A new query starts again from page 1 with an empty list.
                page = 1;

                adapter.clear();

                // A request still in flight is dropped when it answers, so the cleared adapter
                // receives only the new query's results.
                loadSearchPage();
                adHelper.isAdShown();

                // Keeps the soft keyboard hidden after a submit.
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Returning false leaves text changes to the default handling; searching happens
                // only on submit.
                return false;
            }
        });
        searchView.setSubmitButtonEnabled(false);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Shows the spinner, bumps requests, and, when there is a keyword, posts the current page
     * asking for 21 items. The value captured in request is compared with requests in both
     * callbacks, so an answer to an older request changes nothing. With a null keyword nothing is
     * sent, though the counter still advances and so voids any earlier answer.
     */
    private void loadSearchPage() {
        showProgress();
        searchView.clearFocus();
        final int request = ++requests;

        if (keyword != null) {
            String searchUrl = ApiUrls.getSearchUrl();

            Post post = new Post();
            post.type = "search";
            post.keyword = keyword;
            post.page = page;
            post.count = 21;
            post.tokengoogle = session.getGoogleToken();


            // Set only when a request is actually sent; both callbacks clear it for the current
            // request.
            loading = true;

            try {
                com.androidnetworking.AndroidNetworking.post(searchUrl)
                        .addHeaders(NetworkUtils.getHeaders(context)).addApplicationJsonBody(post).build()
                        .getAsString(new com.androidnetworking.interfaces.StringRequestListener() {
                    @Override
                    public void onResponse(String response) {
                        if (request != requests) {
                            return;
                        }

                        hideProgress();
                        loading = false;
                        // hasMore is cleared before parsing, so it stays false unless this very
                        // response reports more.
                        hasMore = false;

                        try {
                            String responseString = NetworkUtils.decrypt(response,
                                    NetworkUtils.getKey(), NetworkUtils.getIv());

                            // Decrypted text of 100 characters or fewer is skipped without
                            // parsing, leaving paging off.
                            if (responseString.length() > 100) {
                                Gson gson = new Gson();

                                SearchResponse searchResponse = gson
                                        .fromJson(responseString, SearchResponse.class);

                                // Results are used only when the status is positive.
                                if (searchResponse != null && searchResponse.getStatus() > 0) {
                                    SearchData data = searchResponse.getData();
                                    if (data != null) {
                                        List<MovieRef> movies = data.getMovies();
                                        // A missing list counts as no results.
                                        if (movies != null && movies.size() > 0) {
                                            adapter.addItems(movies);
                                            String more = data.getMore();
                                            // Only the exact string "yes" enables paging; after
                                            // page 1 a yes makes the next scroll load page 2.
                                            if (more != null && more.equals("yes")) {
                                                hasMore = true;
                                                page++;
                                            }
                                        }
                                    }
                                }
                            }
                        } catch (IllegalStateException | JsonParseException e) {
                            e.printStackTrace();
                        }
                        // Null callback: refreshes URLs and keys without starting another search.
                        NetworkUtils.prepareUrlsAndKeys(context, null);
                    }


                    @Override
                    public void onError(ANError anError) {
                        // Stale errors are ignored like stale responses; a current error stops
                        // paging until the next submit.
                        if (request != requests) {
                            return;
                        }
                        progressBar.setVisibility(View.GONE);
                        loading = false;
                        hasMore = false;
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
    }


    public void showToast(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Respond to the action bar's Up/Home button
        switch (item.getItemId()) {
            // Up consumes the event even while an ad blocks leaving.
            case android.R.id.home:
                if (!adHelper.isAdShown()) {
                    searchView.clearFocus();
                    finish();
                    overridePendingTransition(R.anim.from_left, R.anim.to_right);
                }
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Direction of the last non-zero vertical scroll, set in onScrolled.
     */
    boolean scrollingDown;
    int extraCount = 0;

    @Override
    public void onBackPressed() {
        // super is not called, so back does nothing while an ad is shown.
        if (!adHelper.isAdShown()) {
            searchView.clearFocus();
            finish();
            overridePendingTransition(R.anim.from_left, R.anim.to_right);
        }
    }
}
