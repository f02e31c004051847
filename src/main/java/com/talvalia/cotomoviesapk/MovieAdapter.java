/*
 * Holds StreamInfo items, appended one at a time, and shows each item's name and description. A
 * tap, unless an ad is shown, posts the item's drive id and the session's Google token as JSON to
 * the item's link, with the app headers. It then decrypts the reply with the current key and IV
 * and parses it into a PlayStream. If that has play lists, it starts MoviePlayer with the
 * PlayStream as the "playStream" extra. The shared progress bar shows while the request runs and
 * hides on every outcome, and each failure shows the same connection error toast.
 */
package com.talvalia.cotomoviesapk;

import android.content.Context;
import android.content.Intent;
import android.support.v4.widget.ContentLoadingProgressBar;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.StringRequestListener;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.util.ArrayList;
import java.util.List;

/**
 * MovieView's list of a film's items. A tap asks the item's link for its stream and opens
 * MoviePlayer with it.
 */
public class MovieAdapter extends RecyclerView.Adapter<MovieAdapter.Holder> {

    private final Context context;
    private final AdHelper adHelper;
    private final UserSession session;
    private final ContentLoadingProgressBar progressBar;
    private final List<StreamInfo> items = new ArrayList<>();

    public MovieAdapter(Context context, AdHelper adHelper, UserSession session, ContentLoadingProgressBar progressBar) {
        this.context = context;
        this.adHelper = adHelper;
        this.session = session;
        this.progressBar = progressBar;
    }

    public void addItem(StreamInfo item) {
        this.items.add(item);
        // Only the new last position is announced, so existing rows keep their binding; items are
        // only ever appended, never removed or reordered.
        notifyItemInserted(this.items.size() - 1);
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(this.context).inflate(R.layout.item_stream, parent, false));
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        final StreamInfo item = this.items.get(position);
        holder.title.setText(item.name);
        holder.desc.setText(item.desc);
        // The listener is set again on every bind and captures this position's item, so a recycled
        // holder always plays what it currently shows.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!adHelper.isAdShown()) {
                    play(item);
                }
            }
        });
    }

    private void play(StreamInfo item) {
        this.progressBar.setVisibility(View.VISIBLE);
        Post post = new Post();
        post.id = item.driveId;
        // The token is read from the session at the moment of the tap, not when the adapter was
        // built.
        post.tokengoogle = this.session.getGoogleToken();
        AndroidNetworking.post(item.link)
                .addHeaders(NetworkUtils.getHeaders(this.context))
                .addApplicationJsonBody(post)
                .build()
                .getAsString(new StringRequestListener() {
                    @Override
                    public void onResponse(String response) {
                        // The bar is hidden before any check, so success and both failure paths
                        // below all leave it gone.
                        progressBar.setVisibility(View.GONE);
                        PlayStream playStream;
                        try {
                            // decrypt returns "" when it fails, and Gson parses empty input to
                            // null rather than throwing. Malformed JSON throws JsonParseException
                            // instead. Both cases end up at the null check below.
                            playStream = new Gson().fromJson(NetworkUtils.decrypt(response,
                                    NetworkUtils.getKey(), NetworkUtils.getIv()), PlayStream.class);
                        } catch (JsonParseException e) {
                            playStream = null;
                        }
                        // A reply with no play lists is treated exactly like a network error, so
                        // MoviePlayer is only started with at least one entry.
                        if (playStream == null || playStream.playLists == null || playStream.playLists.isEmpty()) {
                            showToast(context.getString(R.string.connection_error));
                            return;
                        }
                        Intent intent = new Intent(context, MoviePlayer.class);
                        intent.putExtra("playStream", playStream);
                        context.startActivity(intent);
                    }

                    @Override
                    public void onError(ANError anError) {
                        progressBar.setVisibility(View.GONE);
                        showToast(context.getString(R.string.connection_error));
                    }
                });
    }

    private void showToast(String message) {
        Toast.makeText(this.context, message, Toast.LENGTH_LONG).show();
    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }

    /**
     * The holder keeps the two text views so that binding avoids a findViewById lookup each time.
     */
    static class Holder extends RecyclerView.ViewHolder {
        final AppCompatTextView title;
        final AppCompatTextView desc;

        Holder(View view) {
            super(view);
            this.title = view.findViewById(R.id.title);
            this.desc = view.findViewById(R.id.desc);
        }
    }
}
