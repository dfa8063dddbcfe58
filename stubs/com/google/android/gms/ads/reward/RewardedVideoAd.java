// Stand-in for AdMob's RewardedVideoAd (Google Mobile Ads SDK, not served here); the working
// instance comes from MobileAds.getRewardedVideoAdInstance.
package com.google.android.gms.ads.reward;

import com.google.android.gms.ads.AdRequest;

public interface RewardedVideoAd {
    void setRewardedVideoAdListener(RewardedVideoAdListener listener);

    void loadAd(String adUnitId, AdRequest request);

    boolean isLoaded();

    void show();
}
