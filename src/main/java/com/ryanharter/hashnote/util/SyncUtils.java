/*
 * Uses the account name stored under selected_account_preference in the default shared preferences
 * to drive sync for the com.ryanharter.hashnote authority. An empty or missing name means sync is
 * off: requestSync does nothing, getSelectedSyncAccount returns null and isSyncEnabled returns
 * false. On each call the account is looked up again by name through GoogleAccountManager.
 */
package com.ryanharter.hashnote.util;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.google.api.client.googleapis.extensions.android.accounts.GoogleAccountManager;

public class SyncUtils {
    /**
     * SOON asks for an ordinary sync with empty extras; IMMEDIATE asks for an expedited, manual
     * one.
     */
    public static final int SOON = 0;
    public static final int IMMEDIATE = 1;

    public static void requestSync(Context context) {
        requestSync(context, SOON);
    }

    public static void requestSync(Context context, int when) {
        GoogleAccountManager accountManager = new GoogleAccountManager(context);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        Bundle extras = new Bundle();

        // Any value other than IMMEDIATE, SOON included, leaves the extras empty.
        if (when == IMMEDIATE) {
            extras.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
            extras.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
        }

        String accountName = prefs.getString("selected_account_preference", "");

        // With no stored name, no sync is requested at all.
        if (!TextUtils.isEmpty(accountName)) {
            Account account = accountManager.getAccountByName(accountName);
            ContentResolver.requestSync(account, "com.ryanharter.hashnote", extras);
        }
    }

    public static String getSelectedSyncAccountName(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getString("selected_account_preference", "");
    }

    public static Account getSelectedSyncAccount(Context context) {
        String accountName = getSelectedSyncAccountName(context);

        if (TextUtils.isEmpty(accountName)) {
            return null;
        }

        GoogleAccountManager manager  = new GoogleAccountManager(context);
        return manager.getAccountByName(accountName);
    }

    public static boolean isSyncEnabled(Context context) {
        return !TextUtils.isEmpty(getSelectedSyncAccountName(context));
    }
}
