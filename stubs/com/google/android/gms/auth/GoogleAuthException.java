/*
 * Stand-in for GoogleAuthException of Google Play services' auth library, which can't be had here:
 * the failure of a sign-in token request.
 */
package com.google.android.gms.auth;

public class GoogleAuthException extends Exception {

    public GoogleAuthException(String message) {
        super(message);
    }
}
