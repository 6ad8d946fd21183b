/*
 * Stand-in for GoogleAuthUtil of Google Play services' auth library, which can't be had here. The
 * token it hands out names the account, "stand-in-token:" followed by the account name, and the
 * stand-in endpoints server (stubs/endpoints) reads the owner from it. Nothing is cached, so
 * invalidating a token has nothing to drop.
 */
package com.google.android.gms.auth;

import android.content.Context;

import java.io.IOException;

public final class GoogleAuthUtil {

    /** What every token starts with; the account name follows. */
    public static final String TOKEN_PREFIX = "stand-in-token:";

    private GoogleAuthUtil() {
    }

    public static String getToken(Context context, String accountName, String scope)
            throws IOException, UserRecoverableAuthException, GoogleAuthException {
        if (accountName == null || accountName.length() == 0) {
            throw new GoogleAuthException("No account name given");
        }
        return TOKEN_PREFIX + accountName;
    }

    public static void invalidateToken(Context context, String token) {
    }
}
