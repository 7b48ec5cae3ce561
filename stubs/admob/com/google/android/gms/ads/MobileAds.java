/*
 * Stand-in for the Google Mobile Ads SDK (AdMob), whose ad network can't be reached here. Only the
 * members this app calls, and the stand-in's own test for a connected network.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.google.android.gms.ads.reward.RewardedVideoAd;

public class MobileAds {

    public static RewardedVideoAd getRewardedVideoAdInstance(Context context) {
        // A new instance per call, unlike the SDK's singleton.
        return new RewardedVideoAd(context);
    }

    /**
     * An ad load succeeds only while the device reports a connected network.
     */
    public static boolean isConnected(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }
}
