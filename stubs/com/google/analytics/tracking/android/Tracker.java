/*
 * Stand-in for Tracker of the Google Analytics SDK for Android, which can't be had here. Sent
 * transactions go nowhere.
 */
package com.google.analytics.tracking.android;

public class Tracker {

    Tracker() {
    }

    public void sendTransaction(Transaction transaction) {
    }
}
