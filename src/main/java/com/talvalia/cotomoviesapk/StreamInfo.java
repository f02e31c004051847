/*
 * One stream entry of a movie response, passed to MovieAdapter.addItem.
 */
package com.talvalia.cotomoviesapk;

import java.io.Serializable;

public class StreamInfo implements Serializable {
	public String driveId;
	public String title;
	public String thumb;
	public String link;
	public String name;
	public String desc;
}
