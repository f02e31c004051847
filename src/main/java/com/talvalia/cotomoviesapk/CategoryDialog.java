/*
 * Builds the list dialog once, in the constructor, and its items depend on the saved lock flag. A
 * tap is ignored while an ad is shown. Otherwise index 3 starts the Search screen directly, and
 * every other index goes to the listener. Callers may set outside-touch cancelling and then show
 * it.
 */
package com.talvalia.cotomoviesapk;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;

/**
 * Exit (index 0), the two categories (1 and 2) for the listener, and, unless the app is locked,
 * Search, which opens the Search screen.
 */
public class CategoryDialog {

    public interface CategoryDialogListener {
        void onCategorySelected(int index);
    }

    private final AlertDialog dialog;

    public CategoryDialog(final Context context, final AdHelper adHelper, final CategoryDialogListener listener) {
        // The array needs at least two entries, because positions 0 and 1 are read; a shorter
        // array throws ArrayIndexOutOfBoundsException.
        String[] names = context.getResources().getStringArray(R.array.category_name);
        // The lock flag is read only once, here, so a change to the saved app data does not alter
        // a dialog that is already built.
        String[] items = new Preferences(context).isLocked()
                ? new String[]{context.getString(R.string.exit), names[0], names[1]}
                : new String[]{context.getString(R.string.exit), names[0], names[1], context.getString(R.string.search)};
        this.dialog = new AlertDialog.Builder(context)
                .setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (adHelper.isAdShown()) {
                            return;
                        }
                        // Index 3 exists only in the unlocked list, so a locked dialog never takes
                        // this branch. Exit at index 0 still goes to the listener, which must
                        // handle leaving the app.
                        if (which == 3) {
                            context.startActivity(new Intent(context, Search.class));
                        } else {
                            listener.onCategorySelected(which);
                        }
                    }
                })
                .create();
    }

    public void setCanceledOnTouchOutside(boolean cancel) {
        this.dialog.setCanceledOnTouchOutside(cancel);
    }

    public void show() {
        this.dialog.show();
    }
}
