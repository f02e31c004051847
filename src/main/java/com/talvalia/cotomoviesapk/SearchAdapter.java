/*
 * Keeps MovieRef items that addItems appends page by page and clear empties, and shows each one's
 * title and image. A tap, unless an ad is shown, turns the movie into JSON with Gson and starts
 * MovieDetail with it as the "film" extra. When the context is an Activity, the new screen slides
 * in from the right.
 */
package com.talvalia.cotomoviesapk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.drawee.view.SimpleDraweeView;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

/**
 * The 3-column movie grid of MainPage and Search. A tap opens MovieDetail with the movie as "film".
 */
public class SearchAdapter extends RecyclerView.Adapter<SearchAdapter.Holder> {

    private final Context context;
    private final AdHelper adHelper;
    private final List<MovieRef> movies = new ArrayList<>();

    public SearchAdapter(Context context, AdHelper adHelper) {
        this.context = context;
        this.adHelper = adHelper;
    }

    public void addItems(List<MovieRef> items) {
        int start = this.movies.size();
        this.movies.addAll(items);
        // Only the added range is announced. For example, 20 existing movies plus 10 new ones
        // notifies positions 20 to 29. items must not be null.
        notifyItemRangeInserted(start, items.size());
    }

    public void clear() {
        this.movies.clear();
        // Every position is gone, so a full refresh is announced rather than a range.
        notifyDataSetChanged();
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(this.context).inflate(R.layout.item_movie, parent, false));
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        final MovieRef movie = this.movies.get(position);
        holder.title.setText(movie.getTitle());
        // Fresco loads the image from this URI, so MoviesApp must have initialized Fresco first.
        holder.thumbnail.setImageURI(movie.getImage());
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!adHelper.isAdShown()) {
                    Intent intent = new Intent(context, MovieDetail.class);
                    // The movie's id, title and image travel together as JSON text in a string
                    // extra.
                    intent.putExtra("film", new Gson().toJson(movie));
                    context.startActivity(intent);
                    // overridePendingTransition exists only on Activity, so with any other context
                    // MovieDetail opens with the default animation.
                    if (context instanceof Activity) {
                        ((Activity) context).overridePendingTransition(R.anim.from_right, R.anim.to_left);
                    }
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return this.movies.size();
    }

    /**
     * The holder keeps the image and title views so that binding avoids a lookup each time.
     */
    static class Holder extends RecyclerView.ViewHolder {
        final SimpleDraweeView thumbnail;
        final AppCompatTextView title;

        Holder(View view) {
            super(view);
            this.thumbnail = view.findViewById(R.id.thumbnail);
            this.title = view.findViewById(R.id.title);
        }
    }
}
