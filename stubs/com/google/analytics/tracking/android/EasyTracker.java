/*
 * Stand-in for EasyTracker of the Google Analytics SDK for Android, which can't be had here. It
 * sends nothing: it keeps in memory how many activities are started and hands out one Tracker.
 */
package com.google.analytics.tracking.android;

import android.app.Activity;
import android.content.Context;

public class EasyTracker {

    private static EasyTracker sInstance;
    private static Tracker sTracker;

    private Context mContext;
    private int mActiveActivities;

    private EasyTracker() {
    }

    public static synchronized EasyTracker getInstance() {
        if (sInstance == null) {
            sInstance = new EasyTracker();
        }
        return sInstance;
    }

    public static synchronized Tracker getTracker() {
        if (sTracker == null) {
            sTracker = new Tracker();
        }
        return sTracker;
    }

    public void setContext(Context context) {
        mContext = context.getApplicationContext();
    }

    public synchronized void activityStart(Activity activity) {
        mActiveActivities++;
    }

    public synchronized void activityStop(Activity activity) {
        if (mActiveActivities > 0) {
            mActiveActivities--;
        }
    }

    /** Activities started and not yet stopped. */
    public synchronized int getActiveActivityCount() {
        return mActiveActivities;
    }
}
