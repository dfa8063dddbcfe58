/*
 * Parses one Play Store purchase record. The constructor reads the JSON once, copies out the
 * fields the app uses, and keeps the raw JSON, the signature and the item type alongside; every
 * field is final after that.
 */
package subscribers.usub.Util.billing;

import org.json.JSONException;
import org.json.JSONObject;

/** A purchase as the Play Store reports it: its JSON (INAPP_PURCHASE_DATA) and signature. */
public class Purchase {
    private final String itemType;
    private final String originalJson;
    private final String signature;
    private final String orderId;
    private final String sku;
    private final long purchaseTime;
    private final String developerPayload;
    private final String token;

    public Purchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
        this.itemType = itemType;
        this.originalJson = jsonPurchaseInfo;
        this.signature = signature;
        // Malformed JSON throws JSONException here, so no half-built Purchase exists. Missing keys
        // are not errors: optString falls back to empty text and optLong to 0.
        JSONObject o = new JSONObject(jsonPurchaseInfo);
        orderId = o.optString("orderId");
        // The sku is read from the productId key, and Inventory keys its map by this value.
        sku = o.optString("productId");
        purchaseTime = o.optLong("purchaseTime");
        developerPayload = o.optString("developerPayload");
        token = o.optString("purchaseToken");
    }

    /** IabHelper.ITEM_TYPE_INAPP or ITEM_TYPE_SUBS. */
    public String getItemType() {
        return itemType;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getSku() {
        return sku;
    }

    public long getPurchaseTime() {
        return purchaseTime;
    }

    public String getDeveloperPayload() {
        return developerPayload;
    }

    public String getToken() {
        return token;
    }

    @Override
    public String toString() {
        // Only the item type and the raw JSON are printed; the signature is left out.
        return "PurchaseInfo(type:" + itemType + "):" + originalJson;
    }
}
