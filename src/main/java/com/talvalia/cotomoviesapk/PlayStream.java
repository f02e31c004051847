/*
 * Groups a playable item's title, thumbnail, subtitle and cookies with its PlayList variants.
 */
package com.talvalia.cotomoviesapk;

import java.io.Serializable;
import java.util.ArrayList;

public class PlayStream implements Serializable {
    public String thumbnail;
    public ArrayList<PlayList> playLists;
    public String cookies;
    public String title;
    public String subtitle;
}
