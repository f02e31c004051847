/*
 * One subtitle entry: language, title, owner, description and link.
 */
package com.talvalia.cotomoviesapk;

import java.io.Serializable;

public class Subscene implements Serializable {
	public String language;
	public String title;
	public String owner;
	public String desc;
	public String link;
}
