/*
 * Each call inflates one info_row layout against the given parent and fills its label and value
 * text views; the caller attaches the returned row.
 */
package com.talvalia.cotomoviesapk;

import android.support.v7.widget.AppCompatTextView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Makes the label and value rows of MovieDetail's info table.
 */
public class InfoRowFactory {

    private final LayoutInflater inflater;
    private final ViewGroup parent;

    public InfoRowFactory(LayoutInflater inflater, ViewGroup parent) {
        this.inflater = inflater;
        this.parent = parent;
    }

    public View createRow(String label, String value) {
        // Passing false uses the parent for layout params without attaching the row, so the caller
        // must add it.
        View row = this.inflater.inflate(R.layout.info_row, this.parent, false);
        ((AppCompatTextView) row.findViewById(R.id.label)).setText(label);
        ((AppCompatTextView) row.findViewById(R.id.value)).setText(value);
        return row;
    }
}
