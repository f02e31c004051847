package com.talvalia.cotomoviesapk;

import android.accounts.AccountManager;
import android.content.Context;

public class Core {

    /**
     * The user is signed when the device has a Google account.
     */
    public static boolean signed(Context context) {
        return AccountManager.get(context).getAccountsByType("com.google").length > 0;
    }
}
