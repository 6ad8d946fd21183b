/*
 * Stand-in for UserRecoverableAuthException of Google Play services' auth library, which can't be
 * had here: a sign-in failure that the user can resolve through the activity of getIntent().
 */
package com.google.android.gms.auth;

import android.content.Intent;

public class UserRecoverableAuthException extends GoogleAuthException {

    private final Intent mIntent;

    public UserRecoverableAuthException(String message, Intent intent) {
        super(message);
        mIntent = intent;
    }

    /** A copy of the intent that lets the user resolve the failure, or null. */
    public Intent getIntent() {
        return mIntent == null ? null : new Intent(mIntent);
    }
}
