/*
 * One stream variant: its quality label and URL.
 */
package com.talvalia.cotomoviesapk;

import java.io.Serializable;

public class PlayList implements Serializable {
    public String quality;
    public String url;
}
