// Stand-in for Google Play Billing Library's PurchasesUpdatedListener (Play Store not served here).
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(int responseCode, List<Purchase> purchases);
}
