/*
 * Carries a search answer's status number and its data, which are only read through getters.
 */
package com.talvalia.cotomoviesapk;

/**
 * A decrypted search answer.
 */
public class SearchResponse {
    private int status;
    private SearchData data;

    public int getStatus() {
        return status;
    }

    public SearchData getData() {
        return data;
    }
}
