// Stand-in for Google Play Billing Library's BillingClientStateListener (Play Store not served here).
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(int responseCode);

    void onBillingServiceDisconnected();
}
