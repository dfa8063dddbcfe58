/*
 * Drives the Play Store billing service for setup, purchases, owned-item queries and consumption.
 * startSetup must succeed first: it binds the service and sets setupDone, and later calls check
 * ready() and otherwise report billing unavailable. asyncOperation is a busy flag shared by the
 * purchase flow and the background jobs; flagStart sets it and flagEnd clears it. A purchase spans
 * two calls: launch stores the request code, item type and listener, and handleActivityResult
 * consumes them. Queries and consumes run on a new thread through runAsync and post their report
 * through mainHandler.
 */
package subscribers.usub.Util.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;

/**
 * In-app billing (API version 3) over the Play Store's IInAppBillingService. One asynchronous
 * operation (inventory query, purchase flow, consume) runs at a time; results reach the listeners
 * on the main thread. Every purchase must carry a signature made with the key given to the
 * constructor, or it is refused.
 */
public class IabHelper {
    private static final String TAG = "IabHelper";
    private static final int API_VERSION = 3;

    // Play Store response codes
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    public static final int BILLING_RESPONSE_RESULT_ERROR = 6;

    // Codes this helper reports itself
    public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_VERIFICATION_FAILED = -1003;
    public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
    public static final int IABHELPER_USER_CANCELLED = -1005;
    public static final int IABHELPER_MISSING_TOKEN = -1007;
    public static final int IABHELPER_UNKNOWN_ERROR = -1008;
    public static final int IABHELPER_INVALID_CONSUMPTION = -1010;

    /**
     * Item types sent to the service; only inapp items can be consumed, and queryInventoryAsync
     * lists only inapp items.
     */
    public static final String ITEM_TYPE_INAPP = "inapp";
    public static final String ITEM_TYPE_SUBS = "subs";

    // Bundle and intent keys of the protocol
    public static final String RESPONSE_CODE = "RESPONSE_CODE";
    public static final String RESPONSE_BUY_INTENT = "BUY_INTENT";
    public static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    public static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";
    public static final String RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
    public static final String RESPONSE_INAPP_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
    public static final String INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface OnPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    public interface OnInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    /** Thrown when an asynchronous operation is started while another one runs. */
    public static class IabAsyncInProgressException extends Exception {
        public IabAsyncInProgressException(String message) {
            super(message);
        }
    }

    private final Context context;
    private final String publicKey;
    /**
     * Moves background job results back to the main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Set when the connection comes up and cleared on disconnect or unbind; ready() needs it
     * non-null.
     */
    private IInAppBillingService service;
    /**
     * Non-null from startSetup until unbind or a failed bind; while it is set, startSetup refuses
     * to run again.
     */
    private ServiceConnection connection;
    /**
     * Becomes true only after the service answers isBillingSupported with OK for inapp items; no
     * shown code sets it back to false.
     */
    private boolean setupDone;
    /**
     * Name of the running operation, or null when idle; read and written only inside the
     * synchronized flagStart and flagEnd.
     */
    private String asyncOperation;

    // The purchase flow waiting for its activity result
    private int purchaseRequestCode;
    private String purchaseItemType;
    /**
     * Non-null marks a purchase as pending; handleActivityResult needs it together with a matching
     * purchaseRequestCode.
     */
    private OnPurchaseFinishedListener purchaseListener;

    public IabHelper(Context ctx, String base64PublicKey) {
        // Holds the application context rather than an activity, falling back to ctx when
        // getApplicationContext returns null.
        Context app = ctx.getApplicationContext();
        context = app != null ? app : ctx;
        publicKey = base64PublicKey;
    }

    /** Binds the Play Store billing service and reports whether in-app billing can be used. */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        // Checking connection too stops a second call while the first bind is still pending.
        if (setupDone || connection != null) {
            throw new IllegalStateException("IabHelper is already set up.");
        }
        connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                IabResult result;
                // A null binder gives no interface to call, so the connection is released at once.
                if (binder == null) {
                    unbind();
                    result = new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "billing unavailable");
                } else {
                    service = IInAppBillingService.Stub.asInterface(binder);
                    try {
                        // Only inapp support is checked here; subscription support is never asked
                        // for.
                        int response = service.isBillingSupported(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP);
                        if (response == BILLING_RESPONSE_RESULT_OK) {
                            setupDone = true;
                            result = new IabResult(response, "Setup successful.");
                        } else {
                            result = new IabResult(response, "In-app billing v3 not supported");
                        }
                    } catch (RemoteException e) {
                        // setupDone stays false, so ready() fails and every later call reports
                        // billing unavailable.
                        result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "RemoteException while setting up billing");
                    }
                }
                // The system delivers onServiceConnected on the main thread, so the setup listener
                // runs there.
                if (listener != null) {
                    listener.onIabSetupFinished(result);
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // ready() then returns false, so new calls report billing unavailable until
                // onServiceConnected runs again.
                service = null;
            }
        };
        // Setting the package makes the bind intent explicit and limits it to the Play Store's
        // billing service.
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        intent.setPackage("com.android.vending");
        boolean bound;
        try {
            bound = context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
        } catch (SecurityException e) {
            // A refused bind is handled the same way as a missing service.
            bound = false;
        }
        if (!bound) {
            // Cleared so that startSetup can be called again after a failed bind.
            connection = null;
            if (listener != null) {
                // On this path the listener is called synchronously, before startSetup returns.
                listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "billing unavailable"));
            }
        }
    }

    /**
     * unbindService throws IllegalArgumentException when the connection is not registered; that is
     * logged below and otherwise ignored.
     */
    private void unbind() {
        if (connection != null) {
            try {
                context.unbindService(connection);
            } catch (IllegalArgumentException e) {
                Log.w(TAG, "service was not bound", e);
            }
        }
        connection = null;
        service = null;
    }

    private boolean ready() {
        // Both are needed: setupDone shows billing is supported, and service shows the binding is
        // still alive.
        return setupDone && service != null;
    }

    /**
     * Synchronized because background threads end operations while the main thread starts new
     * ones.
     */
    private synchronized void flagStart(String operation) throws IabAsyncInProgressException {
        if (asyncOperation != null) {
            throw new IabAsyncInProgressException("Can't start " + operation + ": "
                    + asyncOperation + " is in progress.");
        }
        asyncOperation = operation;
    }

    private synchronized void flagEnd() {
        asyncOperation = null;
    }

    public void launchPurchaseFlow(Activity act, String sku, int requestCode,
                                   OnPurchaseFinishedListener listener, String extraData)
            throws IabAsyncInProgressException {
        launch(act, sku, ITEM_TYPE_INAPP, requestCode, listener, extraData);
    }

    public void launchSubscriptionPurchaseFlow(Activity act, String sku, int requestCode,
                                               OnPurchaseFinishedListener listener, String extraData)
            throws IabAsyncInProgressException {
        launch(act, sku, ITEM_TYPE_SUBS, requestCode, listener, extraData);
    }

    /**
     * Starts the store's buy screen; its result must be passed to handleActivityResult. extraData
     * comes back as the purchase's developer payload.
     */
    private void launch(Activity act, String sku, String itemType, int requestCode,
                        OnPurchaseFinishedListener listener, String extraData)
            throws IabAsyncInProgressException {
        // When not ready, the listener hears at once and nothing is flagged, so no flagEnd is
        // owed.
        if (!ready()) {
            reportPurchase(listener, new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "billing unavailable"), null);
            return;
        }
        // Throws before any state changes if another operation is running. Otherwise the flag
        // stays set until handleActivityResult or the failure path below clears it.
        flagStart("launchPurchaseFlow");
        IabResult failure;
        try {
            // extraData becomes the developer payload; a null bundle maps to
            // IABHELPER_BAD_RESPONSE in responseCode.
            Bundle buyIntentBundle = service.getBuyIntent(API_VERSION, context.getPackageName(), sku, itemType, extraData);
            int response = responseCode(buyIntentBundle);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                failure = new IabResult(response, "Unable to buy item " + sku);
            } else {
                // The request code, type and listener are saved before the buy screen starts,
                // because its result only comes back through handleActivityResult.
                PendingIntent pendingIntent = buyIntentBundle.getParcelable(RESPONSE_BUY_INTENT);
                purchaseRequestCode = requestCode;
                purchaseItemType = itemType;
                purchaseListener = listener;
                // The result arrives in act's onActivityResult under requestCode, and the activity
                // must pass it to handleActivityResult or the busy flag stays set.
                act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
                return;
            }
        } catch (RemoteException e) {
            failure = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow");
        } catch (Exception e) {
            // Also catches a missing buy intent, which fails as a NullPointerException on
            // getIntentSender, and a failed IntentSender send.
            Log.e(TAG, "purchase flow failed for " + sku, e);
            failure = new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent: " + e);
        }
        // Each failure path clears the pending flow and the busy flag before reporting, so the
        // listener may start a new purchase.
        purchaseListener = null;
        flagEnd();
        reportPurchase(listener, failure, null);
    }

    /**
     * Handles the buy screen's result. Returns false when it does not belong to a purchase flow
     * of this helper; otherwise reports to the purchase listener once and returns true.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // A result with another request code, or with no purchase pending, is left to the caller
        // and changes no state.
        if (purchaseListener == null || requestCode != purchaseRequestCode) {
            return false;
        }
        OnPurchaseFinishedListener listener = purchaseListener;
        // Cleared before reporting, so a repeated result with the same code returns false.
        purchaseListener = null;
        flagEnd();

        IabResult result;
        Purchase purchase = null;
        // A null Intent can't carry purchase data or a response code, so it is reported as a bad
        // response.
        if (data == null) {
            result = new IabResult(IABHELPER_BAD_RESPONSE, "Null data in purchase result");
        } else {
            int response = responseCode(data.getExtras());
            // Success needs both RESULT_OK and an OK store code; missing extras give
            // IABHELPER_BAD_RESPONSE, and a missing RESPONSE_CODE counts as OK.
            if (resultCode == Activity.RESULT_OK && response == BILLING_RESPONSE_RESULT_OK) {
                String json = data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
                String signature = data.getStringExtra(RESPONSE_INAPP_SIGNATURE);
                if (json == null) {
                    result = new IabResult(IABHELPER_BAD_RESPONSE, "Purchase data missing");
                } else {
                    try {
                        // Parsed before the signature check so the failure message can name the
                        // sku; an unverified candidate never reaches the listener.
                        Purchase candidate = new Purchase(purchaseItemType, json, signature);
                        // verify refuses a null or empty signature, so an unsigned purchase ends
                        // in IABHELPER_VERIFICATION_FAILED.
                        if (verify(publicKey, json, signature)) {
                            purchase = candidate;
                            result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Success");
                        } else {
                            result = new IabResult(IABHELPER_VERIFICATION_FAILED,
                                    "Signature verification failed for sku " + candidate.getSku());
                        }
                    } catch (JSONException e) {
                        result = new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data");
                    }
                }
            } else if (resultCode == Activity.RESULT_OK) {
                // RESULT_OK with a non-OK store code passes the store's code on unchanged.
                result = new IabResult(response, "Problem purchasing item");
            } else if (resultCode == Activity.RESULT_CANCELED) {
                // A cancelled screen is reported as IABHELPER_USER_CANCELLED whatever code the
                // store sent.
                result = new IabResult(IABHELPER_USER_CANCELLED, "User cancelled");
            } else {
                result = new IabResult(IABHELPER_UNKNOWN_ERROR, "Unknown purchase result " + resultCode);
            }
        }
        reportPurchase(listener, result, purchase);
        return true;
    }

    private static void reportPurchase(OnPurchaseFinishedListener listener, IabResult result, Purchase purchase) {
        if (listener != null) {
            listener.onIabPurchaseFinished(result, purchase);
        }
    }

    /** Work run on a background thread; its result is reported on the main thread. */
    private abstract class Job {
        /**
         * Runs on the background thread and may block on service calls.
         */
        abstract IabResult work() throws RemoteException, JSONException;

        /**
         * Runs on the main thread after the busy flag was cleared, so it may start the next
         * operation.
         */
        abstract void report(IabResult result);
    }

    private void runAsync(final String operation, final Job job) throws IabAsyncInProgressException {
        if (!ready()) {
            // Even this failure is posted to the main thread, so the listener never runs before
            // the call returns; no flag is set.
            post(job, new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "billing unavailable"));
            return;
        }
        // Flagged on the calling thread before the worker starts, so of two quick calls only the
        // first passes.
        flagStart(operation);
        new Thread(new Runnable() {
            @Override
            public void run() {
                IabResult result;
                // Checked and runtime exceptions alike become a result, so the busy flag is
                // cleared and a report is posted even when the job fails unexpectedly.
                try {
                    result = job.work();
                } catch (RemoteException e) {
                    result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception from the billing service");
                } catch (JSONException e) {
                    result = new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data");
                } catch (RuntimeException e) {
                    Log.e(TAG, operation + " failed", e);
                    result = new IabResult(IABHELPER_UNKNOWN_ERROR, "Error in " + operation + ": " + e);
                }
                // Cleared before posting, so the report can start another operation.
                flagEnd();
                post(job, result);
            }
        }).start();
    }

    private void post(final Job job, final IabResult result) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                job.report(result);
            }
        });
    }

    /** Finds the owned in-app items (signature-checked). */
    public void queryInventoryAsync(final OnInventoryFinishedListener listener)
            throws IabAsyncInProgressException {
        // Filled on the worker thread and handed to the listener in every case; after a failed
        // page it holds whatever earlier pages added, or nothing.
        final Inventory inventory = new Inventory();
        runAsync("queryInventory", new Job() {
            @Override
            IabResult work() throws RemoteException, JSONException {
                String continuationToken = null;
                // Pages through owned items. Each response may carry a continuation token that is
                // passed back to get the next page, and a null or empty token ends the loop.
                do {
                    Bundle owned = service.getPurchases(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP, continuationToken);
                    int response = responseCode(owned);
                    if (response != BILLING_RESPONSE_RESULT_OK) {
                        return new IabResult(response, "Error querying owned items");
                    }
                    ArrayList<String> data = owned.getStringArrayList(RESPONSE_INAPP_PURCHASE_DATA_LIST);
                    ArrayList<String> signatures = owned.getStringArrayList(RESPONSE_INAPP_SIGNATURE_LIST);
                    // Purchase data and signatures are paired by index, so lists of different
                    // lengths are rejected as a whole.
                    if (data == null || signatures == null || data.size() != signatures.size()) {
                        return new IabResult(IABHELPER_BAD_RESPONSE, "Bad owned items list");
                    }
                    for (int i = 0; i < data.size(); i++) {
                        // An item that fails verification is left out of the inventory instead of
                        // failing the whole query.
                        if (verify(publicKey, data.get(i), signatures.get(i))) {
                            inventory.addPurchase(new Purchase(ITEM_TYPE_INAPP, data.get(i), signatures.get(i)));
                        } else {
                            Log.w(TAG, "Owned item with a bad signature skipped: " + data.get(i));
                        }
                    }
                    // The token from this page is sent with the next getPurchases call.
                    continuationToken = owned.getString(INAPP_CONTINUATION_TOKEN);
                } while (!TextUtils.isEmpty(continuationToken));
                return new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful");
            }

            @Override
            void report(IabResult result) {
                if (listener != null) {
                    listener.onQueryInventoryFinished(result, inventory);
                }
            }
        });
    }

    /** Consumes an owned in-app item, so it can be bought again. */
    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener)
            throws IabAsyncInProgressException {
        runAsync("consume", new Job() {
            @Override
            IabResult work() throws RemoteException {
                String sku = purchase.getSku();
                // Subscriptions can't be consumed; this check comes before any service call.
                if (!ITEM_TYPE_INAPP.equals(purchase.getItemType())) {
                    return new IabResult(IABHELPER_INVALID_CONSUMPTION, "Items of type " + purchase.getItemType() + " can't be consumed");
                }
                if (TextUtils.isEmpty(purchase.getToken())) {
                    return new IabResult(IABHELPER_MISSING_TOKEN, "Purchase is missing a token for sku " + sku);
                }
                // The store's code is passed on unchanged; OK means the item can be bought again.
                int response = service.consumePurchase(API_VERSION, context.getPackageName(), purchase.getToken());
                return new IabResult(response, response == BILLING_RESPONSE_RESULT_OK
                        ? "Consumed " + sku : "Error consuming sku " + sku);
            }

            @Override
            void report(IabResult result) {
                if (listener != null) {
                    listener.onConsumeFinished(purchase, result);
                }
            }
        });
    }

    /** RESPONSE_CODE of a service bundle or result extras; absent means OK. */
    private static int responseCode(Bundle bundle) {
        // A null bundle means the service returned nothing usable.
        if (bundle == null) {
            return IABHELPER_BAD_RESPONSE;
        }
        Object code = bundle.get(RESPONSE_CODE);
        if (code == null) {
            return BILLING_RESPONSE_RESULT_OK;
        }
        // The code may arrive as an Integer or a Long, and a Long is narrowed with intValue; any
        // other type counts as a bad response.
        if (code instanceof Integer || code instanceof Long) {
            return ((Number) code).intValue();
        }
        return IABHELPER_BAD_RESPONSE;
    }

    /**
     * True when signature (base64) is a SHA1withRSA signature of data made with the key (base64
     * X.509). An empty or unreadable key or signature refuses.
     */
    static boolean verify(String base64PublicKey, String data, String signature) {
        // Null data is refused as well; this method never throws to its caller.
        if (TextUtils.isEmpty(base64PublicKey) || TextUtils.isEmpty(signature) || data == null) {
            Log.w(TAG, "Purchase refused: no licence key or no signature");
            return false;
        }
        try {
            // Base64.DEFAULT accepts line breaks in the key text; a malformed key throws and ends
            // in false below.
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.decode(base64PublicKey, Base64.DEFAULT)));
            // Checks the UTF-8 bytes of the JSON exactly as received, so any change to the JSON
            // text makes the check fail.
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(key);
            sig.update(data.getBytes(StandardCharsets.UTF_8));
            return sig.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            // Any exception here, such as bad base64, a bad key or an unknown algorithm, refuses
            // the purchase instead of propagating.
            Log.w(TAG, "Purchase signature check failed", e);
            return false;
        }
    }
}
