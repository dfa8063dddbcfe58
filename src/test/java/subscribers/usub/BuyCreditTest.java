/*
 * Tests the coin shop screen and IabHelper with a PlayStoreBilling service bound for the Play
 * Store billing intent, so both talk to it. The tests check what the shop shows for the configured
 * package, that a purchase whose result fails ends with the failure toast and no coin change, and
 * that IabHelper handles only its own request code and reports each flow once.
 */
package subscribers.usub;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import standin.PlayStoreBilling;
import subscribers.usub.Util.Extras;
import subscribers.usub.Util.billing.IabHelper;
import subscribers.usub.Util.billing.IabResult;
import subscribers.usub.Util.billing.Purchase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class BuyCreditTest extends AppTestBase {
    /**
     * Fresh per test; setPaid switches the result it gives for a purchase.
     */
    private PlayStoreBilling store;

    @Before
    public void bindStore() {
        Application app = RuntimeEnvironment.getApplication();
        // Robolectric hands this service to any bindService call with exactly this action and
        // package, which is how IabHelper reaches it.
        store = new PlayStoreBilling(app);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
                new ComponentName("com.android.vending", "Billing"), store);
    }

    @Test
    public void buyingCoinsEndsInTheFailureMessageWithoutCoins() throws Exception {
        signIn("u1", "Ann", "ann@example.com");
        // The starting balance, checked unchanged at the end.
        db("account/u1/userdata/subCoin").setValue(100L);
        // Stored as text; with a 1500 mini package the first button shows 1500 coins, the third
        // 12000, and the sale message shows.
        setConfig("usubnew_purchase_mini_package", 1500);
        final BuyCreditActivity buy = Robolectric.buildActivity(BuyCreditActivity.class).setup().get();
        // Without a purchase mode extra the screen shows the coin packages, not the VIP page.
        assertEquals(View.VISIBLE, buy.findViewById(R.id.buy_coin_layout).getVisibility());
        assertEquals(View.GONE, buy.findViewById(R.id.vip_account_layout).getVisibility());
        assertEquals("1500 coins", ((TextView) buy.findViewById(R.id.txtCoinBuy1)).getText().toString());
        assertEquals("12000 coins", ((TextView) buy.findViewById(R.id.txtCoinBuy3)).getText().toString());
        assertEquals(View.VISIBLE, buy.findViewById(R.id.buy_message_layout).getVisibility());
        assertTrue(((TextView) buy.findViewById(R.id.txt_buy_message)).getText().toString().contains("50% more"));

        // The same flow runs with the store unpaid and then paid, and both must end in the failure
        // toast.
        for (boolean paid : new boolean[]{false, true}) {
            store.setPaid(paid);
            // The last intent-sender request before the tap; a new object means the purchase flow
            // really started.
            final Object before = shadowOf(buy).getLastIntentSenderRequest();
            // a tap while the helper's inventory query still runs is refused
            waitFor(() -> {
                buy.findViewById(R.id.buy1).performClick();
                return shadowOf(buy).getLastIntentSenderRequest() != before;
            });
            // A progress dialog shows while the purchase is pending.
            assertTrue(ShadowDialog.getLatestDialog().isShowing());
            // Feeds the store's result back with the request code the activity used, as the system
            // would after the purchase screen.
            buy.onActivityResult(shadowOf(buy).getLastIntentSenderRequest().requestCode,
                    store.buyResultCode(), store.buyResultData());
            idle();
            // The paid round ends here too: its data carries the store's own signature, which
            // fails verification against the app's key, as the helper test shows.
            assertEquals("Purchase error, Please try again later", ShadowToast.getTextOfLatestToast());
            // The failure path also closes the progress dialog.
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
            // Cleared so the next round's toast is checked afresh.
            ShadowToast.reset();
        }
        // No coins were granted, and nothing was written for the server to verify.
        assertEquals(100L, read("account/u1/userdata/subCoin"));
        assertNull(read("verifyPurchaseAndroid"));
    }

    @Test
    public void vipPageAndNoSaleAtTheBaseAmount() {
        // Purchase mode 1 opens the VIP page instead of the coin packages.
        BuyCreditActivity vip = Robolectric.buildActivity(BuyCreditActivity.class,
                new Intent().putExtra(Extras.EXTRA_PURCHASE_MODE, 1)).setup().get();
        assertEquals(View.GONE, vip.findViewById(R.id.buy_coin_layout).getVisibility());
        assertEquals(View.VISIBLE, vip.findViewById(R.id.vip_account_layout).getVisibility());
        assertEquals(View.GONE, vip.findViewById(R.id.buy_message_layout).getVisibility()); // 1000 coins
    }

    @Test
    public void helperHandlesOnlyItsOwnResultAndRefusesBadSignatures() throws Exception {
        Activity act = Robolectric.buildActivity(Activity.class).setup().get();
        // A bare activity, so only the helper reacts to results.
        IabHelper helper = new IabHelper(act, Extras.BILLING_PUBLIC_KEY);
        final List<IabResult> results = new ArrayList<>();
        final List<Purchase> purchases = new ArrayList<>();
        // No setup listener is checked; idle() lets the service connection complete before a flow
        // is launched.
        helper.startSetup(null);
        idle();
        IabHelper.OnPurchaseFinishedListener listener = new IabHelper.OnPurchaseFinishedListener() {
            @Override
            public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
                results.add(result);
                if (purchase != null) purchases.add(purchase);
            }
        };

        // Request code 10001 marks this flow, and the uid is passed as the last argument.
        helper.launchPurchaseFlow(act, "usub.smallpackage", 10001, listener, "u1");
        // Another request code is not the helper's, so it returns false and the listener is not
        // called.
        assertFalse(helper.handleActivityResult(42, Activity.RESULT_OK, new Intent()));
        // RESULT_OK with no data intent is handled as a bad response: the first result.
        assertTrue(helper.handleActivityResult(10001, Activity.RESULT_OK, null));
        helper.launchPurchaseFlow(act, "usub.smallpackage", 10001, listener, "u1");
        // The unpaid store's result is reported as a user cancel: the second result.
        assertTrue(helper.handleActivityResult(10001, store.buyResultCode(), store.buyResultData()));
        store.setPaid(true);
        helper.launchPurchaseFlow(act, "usub.smallpackage", 10001, listener, "u1");
        helper.handleActivityResult(10001, store.buyResultCode(), store.buyResultData()); // the store's own signature
        // The paid flow has already reported, so the same request code is no longer handled and no
        // fourth result arrives.
        assertFalse(helper.handleActivityResult(10001, Activity.RESULT_OK, new Intent())); // reported once

        // One result per handled flow, in order: bad response, cancelled, verification failed.
        assertEquals(3, results.size());
        assertEquals(IabHelper.IABHELPER_BAD_RESPONSE, results.get(0).getResponse());
        assertEquals(IabHelper.IABHELPER_USER_CANCELLED, results.get(1).getResponse());
        assertEquals(IabHelper.IABHELPER_VERIFICATION_FAILED, results.get(2).getResponse());
        // No purchase ever reached the listener, not even from the paid flow.
        assertTrue(purchases.isEmpty());
    }
}
