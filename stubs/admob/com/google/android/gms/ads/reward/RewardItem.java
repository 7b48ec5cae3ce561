/*
 * Stand-in for the Google Mobile Ads SDK (AdMob) reward, whose ad network can't be reached here.
 * The app reads none of its members.
 */
package com.google.android.gms.ads.reward;

/**
 * Lacks the SDK's getType and getAmount.
 */
public interface RewardItem {
}
