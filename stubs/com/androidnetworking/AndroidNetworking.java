/*
 * Stand-in for the small HTTP client library that the app was written against, which no
 * registry serves. Only the calls the app makes are here, under the names it calls them by.
 */
package com.androidnetworking;

public class AndroidNetworking {

    /** Starts a GET request. */
    public static ANRequest get(String url) {
        return new ANRequest("GET", url);
    }

    /** Starts a POST request. */
    public static ANRequest post(String url) {
        return new ANRequest("POST", url);
    }
}
