// Stand-in for Google Play Billing Library 3.x (com.android.billingclient:billing) com.android.billingclient.api.Purchase. Only BillingClient.addTestPurchase (tests) makes one.
package com.android.billingclient.api;

public class Purchase {
    public @interface PurchaseState {
        int UNSPECIFIED_STATE = 0;
        int PURCHASED = 1;
        int PENDING = 2;
    }

    private final String sku;
    private final String purchaseToken;
    private final long purchaseTime;
    boolean acknowledged;

    Purchase(String sku, String purchaseToken, long purchaseTime) {
        this.sku = sku;
        this.purchaseToken = purchaseToken;
        this.purchaseTime = purchaseTime;
    }

    public String getSku() {
        return sku;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public long getPurchaseTime() {
        return purchaseTime;
    }

    /**
     * Fixed PURCHASED here; the library reads it from the purchase JSON, where PENDING can occur.
     */
    public int getPurchaseState() {
        return PurchaseState.PURCHASED;
    }

    public boolean isAcknowledged() {
        return acknowledged;
    }
}
