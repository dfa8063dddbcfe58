// Stand-in for AdMob's InterstitialAd (Google Mobile Ads SDK, not served here): a requested ad
// loads on the main Looper; show() uses it up.
package com.google.android.gms.ads;

import android.content.Context;

public final class InterstitialAd {
    private String adUnitId;
    private boolean loaded;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void loadAd(AdRequest request) {
        if (adUnitId == null) {
            throw new IllegalStateException("The ad unit ID must be set on InterstitialAd before loadAd is called.");
        }
        MobileAds.post(new Runnable() {
            @Override
            public void run() {
                loaded = true;
            }
        });
    }

    public boolean isLoaded() {
        return loaded;
    }

    /**
     * Only clears the loaded flag; the SDK would show a full-screen ad.
     */
    public void show() {
        loaded = false;
    }
}
