/*
 * Stand-in for the Google Mobile Ads SDK (AdMob) banner, whose ad network can't be reached here: a
 * plain view that a layout can hold, filled with a placeholder colour once a load succeeds.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Unlike the SDK, which throws unless ad size and unit ID are set first.
     */
    public void loadAd(AdRequest adRequest) {
        if (MobileAds.isConnected(getContext())) {
            setBackgroundColor(Color.LTGRAY);
        }
    }
}
