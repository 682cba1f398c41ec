// Stand-in for Firebase, which cannot be had here (see README).
package com.google.firebase;

import android.content.Context;

/**
 * Stand-in for Firebase's FirebaseApp: only the default instance, which holds no settings.
 */
public class FirebaseApp {
    private static FirebaseApp defaultApp;

    public static FirebaseApp initializeApp(Context context) {
        if (defaultApp == null) defaultApp = new FirebaseApp();
        return defaultApp;
    }
}
