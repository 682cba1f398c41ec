/*
 * Spaces interstitial ads apart with a countdown held by one shared instance. A timer sets
 * needDisplayAds when it runs out, and showInterstitialAd shows an ad only when that flag is set
 * and an ad is loaded. Closing an ad clears the flag, loads the next ad and restarts the timer.
 */
package com.galtator.kifu.Util;

import android.content.Context;
import android.os.CountDownTimer;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

public class MinterstitialAd {

    /**
     * The Context from the first getInstance call is the one used to build the ad. Later contexts
     * are ignored.
     */
    private static MinterstitialAd interstitialAd = null;
    private InterstitialAd mInterstitialAd = null;
    private CountDownTimer mCountDownTimer = null;
    private boolean needDisplayAds = false;
    /**
     * The interval starts at 5 minutes. After the user leaves the app through an ad it becomes 10
     * minutes, which applies from the next timer start.
     */
    private long adIntervalMilliseconds = 300000;
    public static MinterstitialAd getInstance(Context context){
        if(interstitialAd==null) {
            interstitialAd =new MinterstitialAd();
            interstitialAd.mInterstitialAd = new InterstitialAd(context);
            interstitialAd.mInterstitialAd.setAdUnitId("YOUR_INTERSTITIAL_AD_UNIT_ID");
            interstitialAd.createTimer(interstitialAd.adIntervalMilliseconds);

            interstitialAd.mInterstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdLeftApplication() {
                    interstitialAd.adIntervalMilliseconds = 600000;
                }

                @Override
                public void onAdLoaded() {
                    System.out.println("Loaded...");
                }


                @Override
                public void onAdClosed() {
                    interstitialAd.needDisplayAds= false;
                    interstitialAd.requestNewInterstitial();
                    interstitialAd.createTimer(interstitialAd.adIntervalMilliseconds);
                }
            });
            // Load ads into Interstitial Ads
            interstitialAd.requestNewInterstitial();
        }
        return interstitialAd;
    }

    /**
     * Calls made before the interval runs out, or before an ad has loaded, do nothing.
     */
    public void showInterstitialAd(){
        if (mInterstitialAd != null && mInterstitialAd.isLoaded()) {
            if(needDisplayAds) {
                mInterstitialAd.show();
            }
        }
    }
    // Load a new interstitial ad.
    private void requestNewInterstitial() {
        AdRequest adRequest = new AdRequest.Builder().build();
        mInterstitialAd.loadAd(adRequest);
    }

    private void createTimer(long milliseconds) {
        // The previous timer is cancelled so that only one countdown ever sets the flag. onTick
        // fires every 10 seconds but does nothing.
        if (mCountDownTimer != null) {
            mCountDownTimer.cancel();
        }
        mCountDownTimer = new CountDownTimer(milliseconds, 10000) {
            @Override
            public void onTick(long millisUntilFinished) {

            }
            @Override
            public void onFinish() {
                needDisplayAds= true;
            }
        };
        mCountDownTimer.start();
    }
}
