/*
 * Wraps an AlertDialog.Builder. The setters configure the builder, prepare() turns it into a
 * dialog, and setDismissible and show act on that dialog, so calling either before prepare()
 * throws NullPointerException. Button clicks read the listener when they happen, so it can be set
 * before or after prepare(); with none set, a click does nothing more.
 */
package com.talvalia.cotomoviesapk;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

/**
 * A message with up to two buttons: positive (try again) and negative (back or exit). Set the
 * message and texts, then prepare(), then the rest.
 */
public class ErrorDialog {

    public interface ErrorDialogListener {
        void onPositive();

        void onNegative();
    }

    private final AlertDialog.Builder builder;
    private AlertDialog dialog;
    private ErrorDialogListener listener;

    public ErrorDialog(Context context) {
        this.builder = new AlertDialog.Builder(context);
    }

    public void setMessage(String message) {
        this.builder.setMessage(message);
    }

    /**
     * Button texts and the message must be set before prepare(), because later builder changes do
     * not reach a dialog that has already been created.
     */
    public void setPositiveText(String text) {
        this.builder.setPositiveButton(text, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (listener != null) {
                    listener.onPositive();
                }
            }
        });
    }

    public void setNegativeText(String text) {
        this.builder.setNegativeButton(text, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (listener != null) {
                    listener.onNegative();
                }
            }
        });
    }

    public void prepare() {
        this.dialog = this.builder.create();
    }

    /**
     * One flag controls both cancelling by the back key and cancelling by an outside touch; false
     * keeps the dialog open until a button is pressed.
     */
    public void setDismissible(boolean dismissible) {
        this.dialog.setCancelable(dismissible);
        this.dialog.setCanceledOnTouchOutside(dismissible);
    }

    public void setListener(ErrorDialogListener listener) {
        this.listener = listener;
    }

    public void show() {
        this.dialog.show();
    }
}
