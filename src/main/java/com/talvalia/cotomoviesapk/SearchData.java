package com.talvalia.cotomoviesapk;

import java.util.List;

/**
 * A page of search results; more is "yes" when another page exists.
 */
public class SearchData {
    private List<MovieRef> movies;
    private String more;

    public List<MovieRef> getMovies() {
        return movies;
    }

    public String getMore() {
        return more;
    }
}
