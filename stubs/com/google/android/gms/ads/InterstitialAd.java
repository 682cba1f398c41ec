// Stand-in for the ads SDK, which cannot be had here (see README).
package com.google.android.gms.ads;

import android.content.Context;

/**
 * Stand-in for the ads SDK's InterstitialAd: loadAd loads at once, and show() reports onAdClosed
 * as if the user had closed the ad straight away.
 */
public class InterstitialAd {
    private AdListener adListener = new AdListener();
    private boolean loaded;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(AdRequest adRequest) {
        loaded = true;
        adListener.onAdLoaded();
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void show() {
        if (!loaded) return;
        // Cleared before the callback, as a listener may load the next ad from onAdClosed.
        loaded = false;
        adListener.onAdClosed();
    }
}
