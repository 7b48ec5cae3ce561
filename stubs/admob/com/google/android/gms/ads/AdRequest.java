/*
 * Stand-in for the Google Mobile Ads SDK (AdMob), whose ad network can't be reached here. Only the
 * members this app calls; a request carries nothing.
 */
package com.google.android.gms.ads;

public class AdRequest {

    private AdRequest() {
    }

    public static class Builder {

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
