/*
 * Initialises mobile ads when the app starts and installs a process-wide handler that logs any
 * uncaught exception and then ends the process.
 */
package com.galtator.kifu;

import android.app.Application;
import android.util.Log;

import com.google.android.gms.ads.MobileAds;

public class ReaderApplication extends Application {
    private static final String TAG="Application";

    @Override
    public void onCreate(){
        super.onCreate();
        MobileAds.initialize(this,"ca-app-pub-0000000000000000~0000000000");
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler(){

            @Override
            public void uncaughtException(Thread thread, Throwable ex) {
                Log.e(TAG, "==========exit with uncaught exception =====");
                ex.printStackTrace();
                // Exits with a non-zero status as soon as the trace is printed.
                System.exit(-1);
            }
        });
    }
}
