/*
 * Stand-in for AdRequest of the Google AdMob Ads SDK, which can't be had here: a generic request
 * with no targeting.
 */
package com.google.ads;

public class AdRequest {

    public AdRequest() {
    }
}
