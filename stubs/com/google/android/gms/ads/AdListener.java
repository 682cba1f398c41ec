// Stand-in for the ads SDK, which cannot be had here (see README).
package com.google.android.gms.ads;

/**
 * Stand-in for the ads SDK's AdListener: the callbacks the app overrides, doing nothing by default.
 */
public class AdListener {
    public void onAdLoaded() {
    }

    public void onAdClosed() {
    }

    public void onAdLeftApplication() {
    }
}
