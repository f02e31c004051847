/*
 * Fetches subtitle entries from the subtitle endpoint, narrowed by the intent's query when there
 * is one, and shows them as a single list. The JSON array is parsed with Gson and grouped by
 * language in a SubList, with languages kept in first-seen order. It is then flattened into the
 * shown entries and a parallel list of row strings, so a row's position indexes shown. A tap hands
 * the matching entry to SubtitleLoader, which downloads it in the background. Network errors and
 * unparsable answers both end in the connection-error message.
 */
package com.talvalia.cotomoviesapk;

import android.net.Uri;
import android.os.Bundle;
import android.support.v4.widget.ContentLoadingProgressBar;
import android.support.v7.widget.AppCompatTextView;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.StringRequestListener;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.util.ArrayList;

/**
 * Subtitle search for the "query" extra: the answers grouped by language, a tap downloads one.
 */
public class Subtitle extends BaseActivity {

    private ContentLoadingProgressBar progressBar;
    private AppCompatTextView message;
    private ListView list;
    /**
     * Entries in the order their rows appear; onItemClick relies on index i here matching row i of
     * the adapter.
     */
    private final ArrayList<Subscene> shown = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.subtitle);
        this.progressBar = findViewById(R.id.progressBar);
        this.message = findViewById(R.id.message);
        this.list = findViewById(R.id.list);
        this.list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Only valid after show has filled shown and the rows together in the same order.
                Subscene subscene = shown.get(position);
                // The constructor alone starts the download; the returned object is not kept.
                new SubtitleLoader(Subtitle.this, subscene);
                Toast.makeText(Subtitle.this, getString(R.string.subtitle_download, subscene.title),
                        Toast.LENGTH_LONG).show();
            }
        });

        String url = ApiUrls.getSubtitleUrl();
        String query = getIntent().getStringExtra("query");
        if (query != null) {
            // Uri.encode percent-escapes the query, so a title such as "a b" goes out as q=a%20b;
            // without a query the bare endpoint is requested.
            url += "?q=" + Uri.encode(query);
        }
        AndroidNetworking.get(url)
                .addHeaders(NetworkUtils.getHeaders(this))
                .build()
                .getAsString(new StringRequestListener() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            // Gson turns an empty body into null, which show treats as no results;
                            // malformed JSON throws and becomes the connection error.
                            show(new Gson().fromJson(response, Subscene[].class));
                        } catch (JsonParseException e) {
                            showMessage(getString(R.string.connection_error));
                        }
                    }

                    @Override
                    public void onError(ANError anError) {
                        showMessage(getString(R.string.connection_error));
                    }
                });
    }

    private void show(Subscene[] answers) {
        if (answers == null || answers.length == 0) {
            showMessage(getString(R.string.no_subtitle));
            return;
        }
        SubList subList = new SubList();
        for (Subscene subscene : answers) {
            // Example: answers en A, id B, en C give listCountry [en, id] and the rows "en: A",
            // "en: C", "id: B".
            if (!subList.mapSubscene.containsKey(subscene.language)) {
                subList.listCountry.add(subscene.language);
                subList.mapSubscene.put(subscene.language, subList.createList());
            }
            subList.mapSubscene.get(subscene.language).add(subscene);
        }
        ArrayList<String> rows = new ArrayList<>();
        for (String language : subList.listCountry) {
            for (Subscene subscene : subList.mapSubscene.get(language)) {
                // shown is only appended to; onCreate sends a single request, so show runs at most
                // once per activity.
                this.shown.add(subscene);
                rows.add(language + ": " + subscene.title);
            }
        }
        this.progressBar.setVisibility(View.GONE);
        this.list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, rows));
    }

    private void showMessage(String text) {
        this.progressBar.setVisibility(View.GONE);
        this.message.setText(text);
        this.message.setVisibility(View.VISIBLE);
    }
}
