// Stand-in for the ads SDK, which cannot be had here (see README).
package com.google.android.gms.ads;

/**
 * Stand-in for the ads SDK's AdRequest: carries nothing, as the stand-in ads need no targeting.
 */
public class AdRequest {
    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
