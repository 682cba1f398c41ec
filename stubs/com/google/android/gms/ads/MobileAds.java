// Stand-in for the ads SDK, which cannot be had here (see README).
package com.google.android.gms.ads;

import android.content.Context;

/**
 * Stand-in for the ads SDK's MobileAds: the stand-in ads need no set-up, so this does nothing.
 */
public class MobileAds {
    public static void initialize(Context context, String appId) {
    }
}
