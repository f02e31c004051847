package com.talvalia.cotomoviesapk;

import java.util.List;

/**
 * The data of a MovieResponse: a film's details, its items, or a page of movies.
 */
public class MovieData {
    // detail
    public String image;
    public String title;
    public String year;
    public String genre;
    public String rating;
    public String description;

    // film
    public List<StreamInfo> items;

    // list
    public List<MovieRef> movies;
    /**
     * "yes" when another page exists.
     */
    public String hasNext;

    public List<MovieRef> getMovies() {
        return movies;
    }

    public String getHasNext() {
        return hasNext;
    }
}
