/*
 * Sells coin packages and VIP or ad-removal subscriptions through Google Play billing, and records
 * completed purchases in Firebase. onCreate shows either the coin panel or the VIP panel,
 * depending on the launching intent. It fills in prices from a BillingClient SKU query and starts
 * an IabHelper whose setup triggers an inventory query. A card tap launches an IabHelper purchase
 * flow, and Play's result comes back through onActivityResult into purchaseFinishedListener. That
 * listener records subscriptions directly and passes coin packages to consumeAsync;
 * consumeFinishedListener then credits the coins through saveCoinPurchase. The progress dialog
 * opened on the tap is closed by whichever listener ends the flow.
 */
package subscribers.usub;

import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.android.vending.billing.IInAppBillingService;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import subscribers.usub.Util.Extras;
import subscribers.usub.Util.FirebaseRefs;
import subscribers.usub.Util.SyncedClock;
import subscribers.usub.Util.billing.IabHelper;
import subscribers.usub.Util.billing.IabResult;
import subscribers.usub.Util.billing.Inventory;
import subscribers.usub.Util.billing.Purchase;
import subscribers.usub.model.PurchaseRecord;

/**
 * Acts as the click listener for all eight purchase cards, so onClick dispatches on the tapped
 * view's id.
 */
public class BuyCreditActivity extends AppCompatActivity
        implements View.OnClickListener{

    LinearLayout buyCoinLayout;
    LinearLayout vipAccountLayout;
    /**
     * Bound Play billing service, set and cleared by serviceConnection; whether it is non-null
     * decides if onDestroy unbinds.
     */
    IInAppBillingService billingService;
    /**
     * Runs every purchase, consume and inventory query; the result listeners check it for null
     * before use.
     */
    private IabHelper iabHelper;
    private ImageView backButton;
    private TextView titleText;
    private ProgressDialog progressDialog;
    CardView buy1Card, buy2Card, buy3Card, buy4Card;
    CardView buyMessageCard;
    CardView vipWeeklyCard, vipMonthlyCard, vip3MonthsCard, removeAdsCard;
    TextView coinBuy1Text, coinBuy2Text, coinBuy3Text, coinBuy4Text, buyMessageText;
    TextView priceMiniText, priceSmallText, priceLargeText, priceHugeText;
    TextView priceWeeklyText, priceMonthlyText, price3MonthText;
    TextView weeklyDescriptionText, monthlyDescriptionText, threeMonthDescriptionText;
    FirebaseUser currentUser;
    /**
     * Set by the IabHelper setup callback, and true only after setup reported success.
     */
    private boolean iabReady = false;
    /**
     * Sent as the developer payload with every purchase and compared back in isPurchaseValid; it
     * stays empty when nobody is signed in at creation.
     */
    String userId = "";
    /**
     * Read from the launching intent: 1 shows the VIP panel, and any other value (default 0) shows
     * the coin panel.
     */
    int purchaseMode = 0;

    /**
     * Given to the BillingClient builder; purchase results are handled through iabHelper's
     * listeners, and this callback body does nothing.
     */
    private PurchasesUpdatedListener billingClientListener = new PurchasesUpdatedListener() {
        @Override
        public void onPurchasesUpdated(int responseCode, List<com.android.billingclient.api.Purchase> purchases) {

        }
    };

    ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            billingService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // asInterface wraps the raw binder so the AIDL billing calls can be made on it.
            billingService = IInAppBillingService.Stub.asInterface(service);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_buy_credit);

        Toolbar tbToolbar = findViewById(R.id.toolbar);
        backButton = findViewById(R.id.toolbar_back);
        titleText = findViewById(R.id.text_title);
        setSupportActionBar(tbToolbar);

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        buyCoinLayout = findViewById(R.id.buy_coin_layout);
        vipAccountLayout = findViewById(R.id.vip_account_layout);

        buy1Card = findViewById(R.id.buy1);
        buy2Card = findViewById(R.id.buy2);
        buy3Card = findViewById(R.id.buy3);
        buy4Card = findViewById(R.id.buy4);
        vipWeeklyCard = findViewById(R.id.vip_account_weekly);
        vipMonthlyCard = findViewById(R.id.vip_account_monthly);
        vip3MonthsCard = findViewById(R.id.vip_account_3months);
        removeAdsCard = findViewById(R.id.remove_ads_only);

        buyMessageCard = findViewById(R.id.buy_message_layout);
        priceMiniText = findViewById(R.id.price_mini_package);
        priceSmallText = findViewById(R.id.price_small_package);
        priceLargeText = findViewById(R.id.price_large_package);
        priceHugeText = findViewById(R.id.price_huge_package);
        priceWeeklyText = findViewById(R.id.price_weekly);
        priceMonthlyText = findViewById(R.id.price_monthly);
        price3MonthText = findViewById(R.id.price_3month);
        weeklyDescriptionText = findViewById(R.id.weekly_description);
        monthlyDescriptionText = findViewById(R.id.monthly_description);
        threeMonthDescriptionText = findViewById(R.id.three_month_description);

        // Created up front so showProgress and dismissProgress can use it from any click or
        // callback.
        progressDialog = new ProgressDialog(BuyCreditActivity.this);
        purchaseMode = getIntent().getIntExtra(Extras.EXTRA_PURCHASE_MODE, 0);
        // Captured once here; isPurchaseValid and saveCoinPurchase read this field rather than
        // asking FirebaseAuth again.
        currentUser = FirebaseAuth.getInstance().getCurrentUser();
        if (currentUser != null) {
            userId = currentUser.getUid();
        }

        // bind billing service
        Intent serviceIntent =
                new Intent("com.android.vending.billing.InAppBillingService.BIND");
        // Restricts the intent to the Play Store package, since Android rejects implicit intents
        // passed to bindService from Lollipop onward.
        serviceIntent.setPackage("com.android.vending");
        bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);

        // Setup runs asynchronously; on success it queries inventory, so coin packages still owned
        // from an earlier unfinished purchase get consumed and credited.
        iabHelper = new IabHelper(this, Extras.BILLING_PUBLIC_KEY);
        iabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabResult result) {
                if (!result.isSuccess()) {
                    Log.d("Robin", "In-app Billing setup failed: " + result);
                    iabReady = false;
                } else {
                    iabReady = true;
                    Log.d("Robin", "In-app Billing is set up OK");
                    try {
                        // IabHelper allows only one async operation at a time; if another is
                        // already running, the query is skipped and only logged.
                        iabHelper.queryInventoryAsync(inventoryFinishedListener);
                    } catch (IabHelper.IabAsyncInProgressException e) {
                        Log.e("Robin", "Error querying inventory. Another async operation in progress.");
                    }
                }
            }
        });

        // This BillingClient only reads localized prices for the cards and never launches a
        // purchase.
        final BillingClient billingClient = BillingClient.newBuilder(this)
                .setListener(billingClientListener)
                .build();
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(int responseCode) {
                // Subscription ids are queried with type subs; they must match the ids that
                // onClick launches for the VIP cards.
                List<String> skuList = new ArrayList<>();
                skuList.add("usub.vipweekly");
                skuList.add("usub.monthly");
                skuList.add("usub.3months");
                SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
                params.setSkusList(skuList).setType("subs");
                billingClient.querySkuDetailsAsync(params.build(),
                        new SkuDetailsResponseListener() {
                            @Override
                            public void onSkuDetailsResponse(int responseCode, List<SkuDetails> skuDetailsList) {
                                // Each returned SKU writes its price into the matching text and
                                // description; unlisted ids are ignored, and any exception, such
                                // as a null list, is caught and printed.
                                try {
                                    for (int i = 0; i < skuDetailsList.size(); i++) {
                                        SkuDetails skuDetails = skuDetailsList.get(i);
                                        String price = skuDetails.getPrice();
                                        if (skuDetails.getSku().equals("usub.vipweekly")) {
                                            priceWeeklyText.setText(price);
                                            weeklyDescriptionText.setText(String.format(
                                                    getString(R.string.weekly_description), price));
                                        } else if (skuDetails.getSku().equals("usub.monthly")) {
                                            priceMonthlyText.setText(price);
                                            monthlyDescriptionText.setText(String.format(
                                                    getString(R.string.monthly_description), price));
                                        } else if (skuDetails.getSku().equals("usub.3months")) {
                                            price3MonthText.setText(price);
                                            threeMonthDescriptionText.setText(String.format(
                                                    getString(R.string.three_month_description), price));
                                        }
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });

                // One-time coin packages use type inapp, so they are queried separately from the
                // subscriptions.
                List<String> skuInappList = new ArrayList<>();
                skuInappList.add("usub.minipackage");
                skuInappList.add("usub.smallpackage");
                skuInappList.add("usub.largepackage");
                skuInappList.add("usub.hugepackage");
                SkuDetailsParams.Builder paramsInapp = SkuDetailsParams.newBuilder();
                paramsInapp.setSkusList(skuInappList).setType("inapp");
                billingClient.querySkuDetailsAsync(paramsInapp.build(),
                        new SkuDetailsResponseListener() {
                            @Override
                            public void onSkuDetailsResponse(int responseCode, List<SkuDetails> skuDetailsList) {
                                try {
                                    for (int i = 0; i < skuDetailsList.size(); i++) {
                                        SkuDetails skuDetails = skuDetailsList.get(i);
                                        String price = skuDetails.getPrice();
                                        if (skuDetails.getSku().equals("usub.minipackage")) {
                                            priceMiniText.setText(price);
                                        } else if (skuDetails.getSku().equals("usub.smallpackage")) {
                                            priceSmallText.setText(price);
                                        } else if (skuDetails.getSku().equals("usub.largepackage")) {
                                            priceLargeText.setText(price);
                                        } else if (skuDetails.getSku().equals("usub.hugepackage")) {
                                            priceHugeText.setText(price);
                                        }
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
            }

            @Override
            public void onBillingServiceDisconnected() {

            }
        });

        // Only one of the two panels is visible, so the cards in the hidden panel cannot be
        // tapped.
        if (purchaseMode == 1) {
            titleText.setText(getString(R.string.vip_account));
            buyCoinLayout.setVisibility(View.GONE);
            vipAccountLayout.setVisibility(View.VISIBLE);
        } else {
            titleText.setText(getString(R.string.buy_coin));
            buyCoinLayout.setVisibility(View.VISIBLE);
            vipAccountLayout.setVisibility(View.GONE);
        }


        buy1Card.setOnClickListener(this);
        buy2Card.setOnClickListener(this);
        buy3Card.setOnClickListener(this);
        buy4Card.setOnClickListener(this);
        vipWeeklyCard.setOnClickListener(this);
        vipMonthlyCard.setOnClickListener(this);
        vip3MonthsCard.setOnClickListener(this);
        removeAdsCard.setOnClickListener(this);

        coinBuy1Text = findViewById(R.id.txtCoinBuy1);
        coinBuy2Text = findViewById(R.id.txtCoinBuy2);
        coinBuy3Text = findViewById(R.id.txtCoinBuy3);
        coinBuy4Text = findViewById(R.id.txtCoinBuy4);
        buyMessageText = findViewById(R.id.txt_buy_message);
        // Coin counts per package come from Remote Config; consumeFinishedListener reads the same
        // keys to decide the amount credited, so a config change alters both the label and the
        // payout.
        coinBuy1Text.setText(String.format(getString(R.string.buy_credit_coin), FirebaseRemoteConfig.getInstance().getLong("usubnew_purchase_mini_package")));
        coinBuy2Text.setText(String.format(getString(R.string.buy_credit_coin), FirebaseRemoteConfig.getInstance().getLong("usubnew_purchase_small_package")));
        coinBuy3Text.setText(String.format(getString(R.string.buy_credit_coin), FirebaseRemoteConfig.getInstance().getLong("usubnew_purchase_large_package")));
        coinBuy4Text.setText(String.format(getString(R.string.buy_credit_coin), FirebaseRemoteConfig.getInstance().getLong("usubnew_purchase_huge_package")));

        // set text for buy message; the sale percent is measured against a base of 1000 coins
        Date now = SyncedClock.getInstance().now();
        // The sale date comes from the synced clock rather than the device clock, formatted with
        // Extras.DATE_FORMAT.
        String timeSale = new SimpleDateFormat(Extras.DATE_FORMAT).format(now);
        long miniPackage = FirebaseRemoteConfig.getInstance().getLong("usubnew_purchase_mini_package");
        // Integer arithmetic: a mini package of 1200 gives (200 × 100) / 1000 = 20, so 20 is
        // shown; 1005 gives 500 / 1000 = 0, so the message card is hidden.
        long saleNumber = (miniPackage - 1000L) * 100L / 1000L;
        if (saleNumber <= 0) {
            buyMessageCard.setVisibility(View.GONE);
        } else {
            buyMessageCard.setVisibility(View.VISIBLE);
            buyMessageText.setText(String.format(getString(R.string.buy_coin_message), saleNumber, timeSale));
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // billingService stays null until onServiceConnected runs, so the unbind happens only
        // after a connection was made.
        if (billingService != null) {
            unbindService(serviceConnection);
        }
        // The dialog is dismissed and cleared so a billing callback arriving after destruction
        // finds it null in dismissProgress.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        // Play's purchase screen reports back here; IabHelper.handleActivityResult turns that
        // result into a purchaseFinishedListener call, and results it doesn't claim go to the
        // superclass.
        Log.d("Robin", "onActivityResult" + "(" + requestCode + "," + resultCode
                + "," + data);

        // Returns without calling super when there is no helper.
        if (iabHelper == null) {
            return;
        }

        // Pass on the activity result to the helper for handling
        if (!iabHelper.handleActivityResult(requestCode, resultCode, data)) {
            // not handled, so handle it ourselves (here's where you'd
            // perform any handling of activity results not related to in-app
            // billing...

            super.onActivityResult(requestCode, resultCode, data);
        } else {
            Log.d("Robin", "onActivityResult handled by IABUtil.");
        }
    }

    @Override
    public void onClick(View v) {
        // The dialog stays up until purchaseFinishedListener or consumeFinishedListener dismisses
        // it. Every flow below shares request code 10001 and passes userId as the developer
        // payload.
        showProgress();
        switch (v.getId()) {
            // Subscription ids go through launchSubscriptionPurchaseFlow, while the coin packages
            // further down use launchPurchaseFlow for one-time items.
            case R.id.remove_ads_only:
                try {
                    iabHelper.launchSubscriptionPurchaseFlow(this, "usub.removeads", 10001, purchaseFinishedListener, userId);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case R.id.vip_account_3months:
                try {
                    iabHelper.launchSubscriptionPurchaseFlow(this, "usub.3months", 10001, purchaseFinishedListener, userId);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case R.id.vip_account_weekly:
                try {
                    iabHelper.launchSubscriptionPurchaseFlow(this, "usub.vipweekly", 10001, purchaseFinishedListener, userId);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case R.id.vip_account_monthly:
                try {
                    iabHelper.launchSubscriptionPurchaseFlow(this, "usub.monthly", 10001, purchaseFinishedListener, userId);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case R.id.buy1:
                try {
                    iabHelper.launchPurchaseFlow(this, "usub.minipackage", 10001, purchaseFinishedListener, userId);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case R.id.buy2:
                try {
                    iabHelper.launchPurchaseFlow(this, "usub.smallpackage", 10001, purchaseFinishedListener, userId);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case R.id.buy3:
                try {
                    iabHelper.launchPurchaseFlow(this, "usub.largepackage", 10001, purchaseFinishedListener, userId);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case R.id.buy4:
                try {
                    iabHelper.launchPurchaseFlow(this, "usub.hugepackage", 10001, purchaseFinishedListener, userId);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
        }
    }

    // item purchased
    IabHelper.OnPurchaseFinishedListener purchaseFinishedListener = new IabHelper.OnPurchaseFinishedListener() {
        // Checks run in order: a missing or failed result, then the payload owner, then the order
        // id. Each rejection shows a toast, closes the dialog and stops before anything is
        // recorded.
        @Override
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {

            if (result == null || result.isFailure() || purchase == null) {
                Toast.makeText(getApplicationContext(), "Purchase error, Please try again later", Toast.LENGTH_LONG).show();
                Log.d("Robin", "result.isFailure()");
                dismissProgress();
                return;
            }

            // check authenticity
            if (!isPurchaseValid(purchase)) {
                Toast.makeText(getApplicationContext(),
                        "Error purchasing. Authenticity verification failed.", Toast.LENGTH_SHORT).show();
                dismissProgress();
                return;
            }

            Log.d("Robin", "purchase: " + purchase.getSku() + ": " + purchase.getOrderId());


            // An order id must contain GPA.33; a purchase without it gets the buy_hack message and
            // is neither recorded nor consumed.
            if (!purchase.getOrderId().contains("GPA.33")) {
                dismissProgress();
                Toast.makeText(getApplicationContext(), getString(R.string.buy_hack), Toast.LENGTH_SHORT).show();
                return;
            }

            try {
                // Subscriptions and ad removal are never consumed; only the coin packages in the
                // else branch reach consumeAsync.
                if (purchase.getSku().equals("usub.vipweekly")
                        || purchase.getSku().equals("usub.monthly")
                        || purchase.getSku().equals("usub.3months")
                        || purchase.getSku().equals("usub.removeads")) {
                    dismissProgress();
                    if (purchase.getSku().equals("usub.removeads")) {
                        Toast.makeText(getApplicationContext(), getString(R.string.remove_ads_success), Toast.LENGTH_SHORT).show();
                        // Ad removal only sets the tutorialShown flag and writes nothing to
                        // Firebase.
                        PagePromotionApplication.tutorialShown = true;

                    } else {
                        Toast.makeText(getApplicationContext(), getString(R.string.update_vip_account_success), Toast.LENGTH_SHORT).show();
                        FirebaseUser currentUser = FirebaseAuth.getInstance().getCurrentUser();
                        // For VIP, a PurchaseRecord with 0 coins goes to subscriptionRef when a
                        // user is signed in, and vipAccountRef is written with adsReady either
                        // way.
                        PagePromotionApplication.adsReady = true;
                        if (currentUser != null) {
                            FirebaseRefs.subscriptionRef().setValue(new PurchaseRecord(
                                    currentUser.getUid(),
                                    purchase.getOrderId(),
                                    purchase.getSku(),
                                    purchase.getPurchaseTime(),
                                    purchase.getToken(),
                                    0L));

                        }
                        Log.d("Robin", "subscription:" + purchase.toString());
                        FirebaseRefs.vipAccountRef().setValue(PagePromotionApplication.adsReady);
                        return;
                    }

                } else {
                    // Consuming the package lets it be bought again; the coins are credited later,
                    // in consumeFinishedListener.
                    iabHelper.consumeAsync(purchase, consumeFinishedListener);
                }
            } catch (IabHelper.IabAsyncInProgressException e1) {
                // If another IabHelper operation is running, the consume never starts and only the
                // dialog is closed.
                dismissProgress();
                e1.printStackTrace();
            }
        }
    };

    /**
     * Accepts a purchase only when its developer payload equals the signed-in uid that onClick
     * sent as userId, and returns false with no signed-in user. Example: a flow started as uid A
     * is rejected if currentUser is uid B.
     */
    boolean isPurchaseValid(Purchase purchase) {

        String developerPayload = purchase.getDeveloperPayload();

        if (currentUser == null)
            return false;

        return developerPayload.equals(currentUser.getUid());

    }

    // consume coin
    IabHelper.OnConsumeFinishedListener consumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        // Reached both after a fresh purchase and from the startup inventory query, so the order
        // id check is repeated here for leftover purchases that never passed
        // purchaseFinishedListener.
        @Override
        public void onConsumeFinished(Purchase purchase,
                                      IabResult result) {
            // The dialog is dismissed first so every return path below leaves it closed.
            dismissProgress();

            if (iabHelper == null) {
                Toast.makeText(getApplicationContext(), getString(R.string.buy_failed), Toast.LENGTH_SHORT).show();
                Log.d("Robin", "mHelper == null");
                return;
            }

            if (result.isFailure()) {
                Toast.makeText(getApplicationContext(), getString(R.string.buy_failed), Toast.LENGTH_SHORT).show();
                Log.d("Robin", "result.isFailure()");
                return;
            }

            if (!purchase.getOrderId().contains("GPA.33")) {
                Toast.makeText(getApplicationContext(), getString(R.string.buy_hack), Toast.LENGTH_SHORT).show();
                return;
            }


            // give coins for each item purchased
            Log.d("Robin", "consume: " + purchase.getSku() + ": " + purchase.getOrderId());
            // The credited amount is read from Remote Config when the consume finishes, not when
            // the purchase was made; an unknown SKU credits nothing and saves no record.
            if (purchase.getSku().equals("usub.minipackage")) {

                // miniPackage
                saveCoinPurchase(purchase, FirebaseRemoteConfig.getInstance().getLong("usubnew_purchase_mini_package"));

            } else if (purchase.getSku().equals("usub.smallpackage")) {

                // smallPackage
                saveCoinPurchase(purchase, FirebaseRemoteConfig.getInstance().getLong("usubnew_purchase_small_package"));

            } else if (purchase.getSku().equals("usub.largepackage")) {

                // largePackage
                saveCoinPurchase(purchase, FirebaseRemoteConfig.getInstance().getLong("usubnew_purchase_large_package"));
            } else if (purchase.getSku().equals("usub.hugepackage")) {

                // hugePackage
                saveCoinPurchase(purchase, FirebaseRemoteConfig.getInstance().getLong("usubnew_purchase_huge_package"));
            }

        }
    };

    /**
     * Pushes a new child under the user's node, so each purchase gets its own key and a repeat
     * purchase doesn't overwrite an earlier one. It reads currentUser's uid, so it needs a
     * signed-in user.
     */
    private void saveCoinPurchase(Purchase purchase, long coinNumber) {
        FirebaseRefs.verifyPurchaseRef().child(currentUser.getUid()).push().setValue(new PurchaseRecord(
                currentUser.getUid(),
                purchase.getOrderId(),
                purchase.getSku(),
                purchase.getPurchaseTime(),
                purchase.getToken(),
                coinNumber));

        // The toast shows the same coinNumber that was written to the record.
        if (getApplicationContext() != null)
            Toast.makeText(getApplicationContext(), String.format(getString(R.string.buy_success), coinNumber), Toast.LENGTH_SHORT).show();
    }

    /**
     * Runs after a successful setup and consumes any coin package still owned. Each one goes
     * through consumeFinishedListener, so it is checked and credited like a fresh purchase.
     */
    IabHelper.OnInventoryFinishedListener inventoryFinishedListener = new IabHelper.OnInventoryFinishedListener() {
        @Override
        public void onQueryInventoryFinished(IabResult result,
                                             Inventory inventory) {

            // Returns quietly on a missing helper or a failed query, since nothing was started
            // that needs a toast or dialog dismissal.
            if (iabHelper == null) {
                return;
            }

            if (result.isFailure()) {
                return;
            }

            // check to see if purchased and consume if necessary
            Purchase gasPurchase = inventory.getPurchase("usub.minipackage");
            if (gasPurchase != null) {
                try {
                    iabHelper.consumeAsync(gasPurchase, consumeFinishedListener);
                } catch (IabHelper.IabAsyncInProgressException e) {
                    e.printStackTrace();
                }
            }
            gasPurchase = inventory.getPurchase("usub.smallpackage");
            if (gasPurchase != null) {
                try {
                    iabHelper.consumeAsync(gasPurchase, consumeFinishedListener);
                } catch (IabHelper.IabAsyncInProgressException e) {
                    e.printStackTrace();
                }
            }
            gasPurchase = inventory.getPurchase("usub.largepackage");
            if (gasPurchase != null) {
                try {
                    iabHelper.consumeAsync(gasPurchase, consumeFinishedListener);
                } catch (IabHelper.IabAsyncInProgressException e) {
                    e.printStackTrace();
                }
            }
            gasPurchase = inventory.getPurchase("usub.hugepackage");
            if (gasPurchase != null) {
                try {
                    iabHelper.consumeAsync(gasPurchase, consumeFinishedListener);
                } catch (IabHelper.IabAsyncInProgressException e) {
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * Null-checked because onDestroy may clear progressDialog while a billing callback is still
     * pending.
     */
    private void dismissProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    private void showProgress() {
        // The isShowing check keeps a second tap from calling show on a dialog that is already
        // visible.
        if (progressDialog != null && !progressDialog.isShowing()) {
            progressDialog.show();
        }
    }
}
