package com.talvalia.cotomoviesapk;

/**
 * The server URLs of the current app data.
 */
public class ApiUrls {

    /**
     * The list URL; the category id is appended to it.
     */
    public static String getBaseUrl() {
        return NetworkUtils.value("base_url");
    }

    public static String getSearchUrl() {
        return NetworkUtils.value("search_url");
    }

    public static String getDetailUrl() {
        return NetworkUtils.value("detail_url");
    }

    public static String getFilmUrl() {
        return NetworkUtils.value("film_url");
    }

    public static String getSubtitleUrl() {
        return NetworkUtils.value("subtitle_url");
    }
}
