// Stand-in for Unity Ads' UnityAds (Unity Ads SDK, not served here): initialize loads the ads of
// the placements asked for, and a shown ad plays to COMPLETED for the listener of the latest
// initialize. Callbacks are posted to the main Looper.
package com.unity3d.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.LinkedHashSet;
import java.util.Set;

public final class UnityAds {
    public enum FinishState { ERROR, SKIPPED, COMPLETED }

    public enum UnityAdsError { NOT_INITIALIZED, INVALID_ARGUMENT, SHOW_ERROR }

    private static IUnityAdsListener listener;
    private static boolean ready;
    private static final Set<String> placements = new LinkedHashSet<>();

    private UnityAds() {
    }

    /**
     * The activity and testMode are ignored, while Unity Ads uses testMode to serve test ads.
     */
    public static void initialize(Activity activity, String gameId, IUnityAdsListener adsListener, boolean testMode) {
        listener = adsListener;
        if (gameId == null || gameId.isEmpty()) {
            post(UnityAdsError.INVALID_ARGUMENT, "gameId is empty");
            return;
        }
        post(new Runnable() {
            @Override
            public void run() {
                ready = true;
                if (listener == null) return;
                for (String p : placements.toArray(new String[0])) listener.onUnityAdsReady(p);
            }
        });
    }

    public static boolean isReady(String placementId) {
        placements.add(placementId);
        return ready;
    }

    public static void show(Activity activity, final String placementId) {
        placements.add(placementId);
        if (!ready) {
            post(UnityAdsError.NOT_INITIALIZED, "Unity Ads is not ready to show " + placementId);
            return;
        }
        post(new Runnable() {
            @Override
            public void run() {
                IUnityAdsListener l = listener;
                if (l == null) return;
                l.onUnityAdsStart(placementId);
                // Every show ends COMPLETED at once, never SKIPPED or ERROR, unlike Unity Ads,
                // where the finish state depends on how the ad was played.
                l.onUnityAdsFinish(placementId, FinishState.COMPLETED);
            }
        });
    }

    private static void post(final UnityAdsError error, final String message) {
        post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) listener.onUnityAdsError(error, message);
            }
        });
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }
}
