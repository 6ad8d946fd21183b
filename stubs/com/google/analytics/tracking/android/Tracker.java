/*
 * Stand-in for Tracker of the Google Analytics SDK for Android, which can't be had here. Sent
 * transactions are kept in memory, in order, and go nowhere.
 */
package com.google.analytics.tracking.android;

import java.util.ArrayList;
import java.util.List;

public class Tracker {

    private final List<Transaction> mSentTransactions = new ArrayList<Transaction>();

    Tracker() {
    }

    public synchronized void sendTransaction(Transaction transaction) {
        mSentTransactions.add(transaction);
    }

    /** A copy of the transactions sent so far. */
    public synchronized List<Transaction> getSentTransactions() {
        return new ArrayList<Transaction>(mSentTransactions);
    }
}
