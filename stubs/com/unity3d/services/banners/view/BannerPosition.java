// Stand-in for Unity Ads' BannerPosition (Unity Ads SDK, not served here).
package com.unity3d.services.banners.view;

public enum BannerPosition {
    /**
     * Unity Ads also has other positions, such as TOP_CENTER and CENTER; this stub has only
     * BOTTOM_CENTER.
     */
    BOTTOM_CENTER
}
