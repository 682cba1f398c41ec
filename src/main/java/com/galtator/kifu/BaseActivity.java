/*
 * Base activity that adds a helper to load an ad into an AdView found in the layout, so it must be
 * called after setContentView.
 */
package com.galtator.kifu;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

public class BaseActivity extends AppCompatActivity  {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    protected void initAds(int id) {

        AdView adView = findViewById(id);
        // Layouts without a view of that id simply get no ad.
        if (adView != null) {
            AdRequest adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);
        }
    }
}
