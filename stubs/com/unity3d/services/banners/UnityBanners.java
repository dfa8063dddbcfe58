// Stand-in for Unity Ads' UnityBanners (Unity Ads SDK, not served here): a loaded banner is a
// small coloured placeholder view with the text "Ad"; callbacks are posted to the main Looper.
package com.unity3d.services.banners;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.unity3d.services.banners.view.BannerPosition;

public final class UnityBanners {
    private static IUnityBannerListener listener;
    private static BannerPosition position = BannerPosition.BOTTOM_CENTER;
    private static TextView banner;
    private static String bannerPlacement;

    private UnityBanners() {
    }

    public static void setBannerPosition(BannerPosition bannerPosition) {
        position = bannerPosition;
    }

    public static void setBannerListener(IUnityBannerListener bannerListener) {
        listener = bannerListener;
    }

    public static void loadBanner(final Activity activity, final String placementId) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (activity == null) {
                    if (listener != null) listener.onUnityBannerError("No activity to show a banner in");
                    return;
                }
                TextView view = new TextView(activity);
                view.setText("Ad");
                view.setGravity(Gravity.CENTER);
                view.setBackgroundColor(Color.rgb(0x33, 0x99, 0xCC));
                view.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT, position == BannerPosition.BOTTOM_CENTER
                        ? Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL : Gravity.NO_GRAVITY));
                banner = view;
                bannerPlacement = placementId;
                // This stub never calls onUnityBannerShow, onUnityBannerClick or
                // onUnityBannerHide, while Unity Ads reports them as the banner is shown, tapped
                // and hidden.
                if (listener != null) listener.onUnityBannerLoaded(placementId, view);
            }
        });
    }

    public static void destroy() {
        if (banner == null) return;
        if (banner.getParent() != null) ((ViewGroup) banner.getParent()).removeView(banner);
        banner = null;
        if (listener != null) listener.onUnityBannerUnloaded(bannerPlacement);
    }
}
