/*
 * Pairs a list of country names with a map from each name to its Subscene entries.
 */
package com.talvalia.cotomoviesapk;

import java.io.Serializable;
import java.util.ArrayList;

public class SubList implements Serializable {
	public ArrayList<String> listCountry = new ArrayList<>();
	public android.support.v4.util.ArrayMap<String, ArrayList<Subscene>> mapSubscene = new android.support.v4.util.ArrayMap<>();

	/**
	 * Returns a fresh empty list on each call without adding it to mapSubscene.
	 */
	public ArrayList<Subscene> createList() {
		return new ArrayList<>();
	}
}
