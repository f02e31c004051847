package com.talvalia.cotomoviesapk;

/**
 * A movie in a grid. Its Gson JSON is the "film" extra of MovieDetail and MovieView.
 */
public class MovieRef {
    private String id;
    private String title;
    private String image;

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getImage() {
        return image;
    }
}
