/*
 * Immutable record built from a purchase and the buyer's uid and written to the database as it
 * stands. With no setters and no empty constructor, Firebase's bean mapping can write it through
 * its getters but cannot read it back into this class.
 */
package subscribers.usub.model;

/**
 * A Play Store purchase written for the server to check: subscriptionAndroid for a subscription
 * (coin 0), verifyPurchaseAndroid/&lt;uid&gt; for a coin package.
 */
public class PurchaseRecord {
    private String uid;
    private String orderId;
    private String sku;
    /**
     * Epoch milliseconds, as the purchase JSON reports them.
     */
    private long purchaseTime;
    private String token;
    /**
     * Coins the purchase grants; the class comment's rule that 0 means a subscription decides
     * which path the record is written under.
     */
    private long coin;

    public PurchaseRecord(String uid, String orderId, String sku, long purchaseTime, String token,
                          long coin) {
        this.uid = uid;
        this.orderId = orderId;
        this.sku = sku;
        this.purchaseTime = purchaseTime;
        this.token = token;
        this.coin = coin;
    }

    public String getUid() {
        return uid;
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

    public String getToken() {
        return token;
    }

    public long getCoin() {
        return coin;
    }
}
