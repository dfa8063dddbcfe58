// Stand-in for AdMob's MobileAds (Google Mobile Ads SDK, not served here): every requested ad loads
// and a shown rewarded ad plays through to its reward; callbacks are posted to the main Looper.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;

public class MobileAds {
    private static RewardedVideoAd rewardedVideoAd;

    private MobileAds() {
    }

    public static void initialize(Context context, String applicationCode) {
        // nothing to set up
    }

    public static synchronized RewardedVideoAd getRewardedVideoAdInstance(Context context) {
        if (rewardedVideoAd == null) {
            rewardedVideoAd = new StandInRewardedVideoAd();
        }
        return rewardedVideoAd;
    }

    static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    private static class StandInRewardedVideoAd implements RewardedVideoAd {
        private RewardedVideoAdListener listener;
        private boolean loaded;

        @Override
        public void setRewardedVideoAdListener(RewardedVideoAdListener l) {
            listener = l;
        }

        @Override
        public void loadAd(String adUnitId, AdRequest request) {
            // Every load succeeds on the next main-looper turn; the SDK may instead fail and call
            // onRewardedVideoAdFailedToLoad.
            post(new Runnable() {
                @Override
                public void run() {
                    loaded = true;
                    if (listener != null) listener.onRewardedVideoAdLoaded();
                }
            });
        }

        @Override
        public boolean isLoaded() {
            return loaded;
        }

        @Override
        public void show() {
            if (!loaded) return;
            loaded = false;
            // All callbacks fire in one posted task with a fixed reward of one "coins"; the SDK
            // spreads them over playback and takes the reward from the ad unit's settings.
            post(new Runnable() {
                @Override
                public void run() {
                    RewardedVideoAdListener l = listener;
                    if (l == null) return;
                    l.onRewardedVideoAdOpened();
                    l.onRewardedVideoStarted();
                    l.onRewardedVideoCompleted();
                    l.onRewarded(new Reward("coins", 1));
                    l.onRewardedVideoAdClosed();
                }
            });
        }
    }

    private static class Reward implements RewardItem {
        private final String type;
        private final int amount;

        Reward(String type, int amount) {
            this.type = type;
            this.amount = amount;
        }

        @Override
        public String getType() {
            return type;
        }

        @Override
        public int getAmount() {
            return amount;
        }
    }
}
