/*
 * Holds the purchases an inventory query found, keyed by sku. Callers read them with getPurchase,
 * and only code in this package fills the map.
 */
package subscribers.usub.Util.billing;

import java.util.HashMap;
import java.util.Map;

/** The owned items found by IabHelper.queryInventoryAsync, by sku. */
public class Inventory {
    private final Map<String, Purchase> purchases = new HashMap<>();

    /** The owned purchase of the sku, or null. */
    public Purchase getPurchase(String sku) {
        return purchases.get(sku);
    }

    void addPurchase(Purchase purchase) {
        // A second purchase with the same sku replaces the first.
        purchases.put(purchase.getSku(), purchase);
    }
}
