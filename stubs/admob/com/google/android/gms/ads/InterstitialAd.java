/*
 * Stand-in for the Google Mobile Ads SDK (AdMob), whose ad network can't be reached here. Only the
 * members this app calls: a load succeeds while the device is online, and each load shows once.
 */
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {
    private final Context context;
    private boolean loaded;

    public InterstitialAd(Context context) {
        this.context = context;
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void loadAd(AdRequest adRequest) {
        // Loaded at once here; the SDK loads asynchronously.
        loaded = MobileAds.isConnected(context);
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void show() {
        loaded = false;
    }
}
