/*
 * Request body sent as JSON by the activities: each new Post carries fixed client fields plus a
 * fresh time and token, and callers fill only the fields their request needs.
 */
package com.talvalia.cotomoviesapk;

import java.io.Serializable;

public class Post implements Serializable {
    public String os = "android";
    public String version = "5.0.4";
    public String tokenactive = "active";
    public String ads = "0";
    public String deviceid = "555555555555";
    /**
     * Whole seconds since the epoch, taken when the Post is constructed.
     */
    public String time = String.valueOf(System.currentTimeMillis() / 1000);
    /**
     * Uppercased NetworkUtils.hash of the salt followed by time, so token and time are fixed
     * together at construction.
     */
    public String token = NetworkUtils.hash(NetworkUtils.getSalt() + time).toUpperCase();

    public String type;
    public String genres;
    public String chapterid;
    public String id;

    // search
    public String keyword;

    public int page;
    /**
     * MovieView sends page 1 and count -1; Search sends its current page and 21.
     */
    public int count;

    public String tokengoogle;
}
