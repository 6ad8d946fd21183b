/*
 * Stand-in for AdView of the Google AdMob Ads SDK, which can't be had here. No ad is fetched: it is
 * a blank view of the banner's size with a plain background, keeping the last request it was given.
 */
package com.google.ads;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;

public class AdView extends View {

    private final AdSize mAdSize;
    private final String mAdUnitId;
    private AdRequest mRequest;
    private boolean mDestroyed;

    public AdView(Activity activity, AdSize adSize, String adUnitId) {
        super(activity);
        mAdSize = adSize;
        mAdUnitId = adUnitId;
        setBackgroundColor(Color.LTGRAY);
    }

    public void loadAd(AdRequest request) {
        if (!mDestroyed) {
            mRequest = request;
        }
    }

    /** Drops the request; the view stays where it is until its parent removes it. */
    public void destroy() {
        mDestroyed = true;
        mRequest = null;
    }

    public AdSize getAdSize() {
        return mAdSize;
    }

    public String getAdUnitId() {
        return mAdUnitId;
    }

    /** The last request loaded, or null before loadAd or after destroy. */
    public AdRequest getRequest() {
        return mRequest;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float density = getResources().getDisplayMetrics().density;
        int width = Math.round(mAdSize.getWidth() * density);
        int height = Math.round(mAdSize.getHeight() * density);
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }
}
