// Stand-in for the Play Store's in-app billing service (v3 AIDL; not served here). Purchases come
// back cancelled unless a test's own setPaid(true) call was made; the signature it makes is not the
// real store's, so the app's signature check refuses it.
package standin;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;
import org.json.JSONObject;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

public class PlayStoreBilling extends IInAppBillingService.Stub {
    private static final String RESPONSE_CODE = "RESPONSE_CODE";

    private final Context context;
    private final Random random = new Random();
    /** Owned purchases by token: {sku, type, data JSON, signature}. */
    private final Map<String, String[]> owned = new LinkedHashMap<>();
    private boolean paid;
    private String buyPackage, buySku, buyType, buyPayload;
    private Integer resultCode;
    private Intent resultData;

    public PlayStoreBilling(Context context) {
        this.context = context;
    }

    public synchronized void setPaid(boolean paid) {
        this.paid = paid;
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return 0;
    }

    @Override
    public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
                                            String developerPayload) {
        Bundle bundle = new Bundle();
        for (String[] p : owned.values()) {
            if (p[0].equals(sku)) {
                bundle.putInt(RESPONSE_CODE, 7); // ITEM_ALREADY_OWNED
                return bundle;
            }
        }
        buyPackage = packageName;
        buySku = sku;
        buyType = type;
        buyPayload = developerPayload;
        resultCode = null;
        resultData = null;
        Intent screen = new Intent("com.android.vending.billing.PURCHASE")
                .putExtra("sku", sku).putExtra("type", type);
        bundle.putInt(RESPONSE_CODE, 0);
        bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, screen,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        return bundle;
    }

    /** What the purchase screen of the last buy intent returns as its result code. */
    public synchronized int buyResultCode() {
        settle();
        return resultCode;
    }

    /** What the purchase screen of the last buy intent returns as its data. */
    public synchronized Intent buyResultData() {
        settle();
        return resultData == null ? null : new Intent(resultData);
    }

    private void settle() {
        if (resultCode != null) return;
        resultData = new Intent();
        if (buySku == null || !paid) {
            resultCode = Activity.RESULT_CANCELED;
            resultData.putExtra(RESPONSE_CODE, 1); // USER_CANCELED
            return;
        }
        String token = UUID.randomUUID().toString().replace("-", "");
        String data;
        try {
            data = new JSONObject()
                    .put("orderId", String.format("GPA.3300-%04d-%04d-%05d",
                            random.nextInt(10000), random.nextInt(10000), random.nextInt(100000)))
                    .put("packageName", buyPackage)
                    .put("productId", buySku)
                    .put("purchaseTime", System.currentTimeMillis())
                    .put("purchaseState", 0)
                    .put("developerPayload", buyPayload)
                    .put("purchaseToken", token)
                    .toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        String signature = sign(data);
        owned.put(token, new String[]{buySku, buyType, data, signature});
        resultCode = Activity.RESULT_OK;
        resultData.putExtra(RESPONSE_CODE, 0);
        resultData.putExtra("INAPP_PURCHASE_DATA", data);
        resultData.putExtra("INAPP_DATA_SIGNATURE", signature);
    }

    private static String sign(String data) {
        // A plain SHA-256 hash of the data, not an RSA signature made with the store's key, so it
        // never verifies against the app's public key.
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(data.getBytes("UTF-8"));
            return Base64.encodeToString(hash, Base64.NO_WRAP);
        } catch (NoSuchAlgorithmException | java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type,
                                            String continuationToken) {
        // packageName and continuationToken are ignored, and every matching purchase comes in one
        // page with no INAPP_CONTINUATION_TOKEN, while the Play Store may split a long list over
        // several calls.
        ArrayList<String> skus = new ArrayList<>(), data = new ArrayList<>(), signatures = new ArrayList<>();
        for (String[] p : owned.values()) {
            if (p[1].equals(type)) {
                skus.add(p[0]);
                data.add(p[2]);
                signatures.add(p[3]);
            }
        }
        Bundle bundle = new Bundle();
        bundle.putInt(RESPONSE_CODE, 0);
        bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
        bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return bundle;
    }

    @Override
    public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        return owned.remove(purchaseToken) != null ? 0 : 8; // OK : ITEM_NOT_OWNED
    }
}
