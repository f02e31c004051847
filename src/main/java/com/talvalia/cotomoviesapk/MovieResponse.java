package com.talvalia.cotomoviesapk;

/**
 * A decrypted list, detail or film answer.
 */
public class MovieResponse {
    public int count;
    public MovieData data;

    public int getCount() {
        return count;
    }

    public MovieData getMovieData() {
        return data;
    }
}
