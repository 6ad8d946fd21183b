/*
 * Stand-in for AdView of the Google AdMob Ads SDK, which can't be had here. No ad is fetched: it is
 * a blank view of the banner's size with a plain background.
 */
package com.google.ads;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;

public class AdView extends View {

    private final AdSize mAdSize;

    public AdView(Activity activity, AdSize adSize, String adUnitId) {
        super(activity);
        mAdSize = adSize;
        setBackgroundColor(Color.LTGRAY);
    }

    /** No ad is fetched. */
    public void loadAd(AdRequest request) {
    }

    /** The view stays where it is until its parent removes it. */
    public void destroy() {
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float density = getResources().getDisplayMetrics().density;
        int width = Math.round(mAdSize.getWidth() * density);
        int height = Math.round(mAdSize.getHeight() * density);
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }
}
