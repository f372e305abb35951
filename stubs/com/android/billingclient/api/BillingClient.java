// Stand-in for Google Play Billing Library 3.x (com.android.billingclient:billing) com.android.billingclient.api
// .BillingClient. There is no Play Store: the client connects at once, lists any asked SKU with a placeholder price,
// and every purchase flow ends unpaid (USER_CANCELED, no purchases). Purchases exist only through addTestPurchase,
// which tests call. Listeners are called on the main looper, as the real client does.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

public class BillingClient {

    public @interface BillingResponseCode {
        int SERVICE_TIMEOUT = -3;
        int FEATURE_NOT_SUPPORTED = -2;
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int SERVICE_UNAVAILABLE = 2;
        int BILLING_UNAVAILABLE = 3;
        int ITEM_UNAVAILABLE = 4;
        int DEVELOPER_ERROR = 5;
        int ERROR = 6;
        int ITEM_ALREADY_OWNED = 7;
        int ITEM_NOT_OWNED = 8;
    }

    public @interface SkuType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    /** The price text every SkuDetails of the stand-in shows. */
    public static final String PLACEHOLDER_PRICE = "€0.00";

    private static final List<TestPurchase> TEST_PURCHASES = new ArrayList<>();
    private static final List<WeakReference<BillingClient>> CONNECTED = new ArrayList<>();
    private static final List<String> LAUNCHED_FLOWS = new ArrayList<>();

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener listener;
    private volatile boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;
        private boolean pendingPurchases;

        private Builder() {
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            pendingPurchases = true;
            return this;
        }

        public BillingClient build() {
            if (listener == null) throw new IllegalArgumentException("Please provide a valid listener for purchases updates.");
            if (!pendingPurchases) throw new IllegalArgumentException("Support for pending purchases must be enabled.");
            return new BillingClient(listener);
        }
    }

    /**
     * FOR TESTS ONLY: the one way a purchase comes to exist. The purchase (state PURCHASED) is added to the purchase
     * history of skuType, and delivered to the PurchasesUpdatedListener of every connected client, as a completed
     * purchase flow would deliver it.
     */
    public static Purchase addTestPurchase(String sku, String skuType) {
        Purchase purchase = new Purchase(sku, "test-token-" + UUID.randomUUID(), System.currentTimeMillis());
        List<BillingClient> clients = new ArrayList<>();
        synchronized (TEST_PURCHASES) {
            TEST_PURCHASES.add(new TestPurchase(purchase, skuType));
            for (WeakReference<BillingClient> reference : CONNECTED) {
                BillingClient client = reference.get();
                if (client != null) clients.add(client);
            }
        }
        for (BillingClient client : clients) {
            client.handler.post(() -> client.listener.onPurchasesUpdated(
                    result(BillingResponseCode.OK), Collections.singletonList(purchase)));
        }
        return purchase;
    }

    /** FOR TESTS ONLY: forgets every purchase addTestPurchase made, and the launched flows. */
    public static void clearTestPurchases() {
        synchronized (TEST_PURCHASES) {
            TEST_PURCHASES.clear();
            LAUNCHED_FLOWS.clear();
        }
    }

    /** FOR TESTS ONLY: the SKU of every purchase flow launched since the last clearTestPurchases, in order. */
    public static List<String> getLaunchedFlows() {
        synchronized (TEST_PURCHASES) {
            return new ArrayList<>(LAUNCHED_FLOWS);
        }
    }

    public boolean isReady() {
        return ready;
    }

    public void startConnection(BillingClientStateListener stateListener) {
        ready = true;
        synchronized (TEST_PURCHASES) {
            CONNECTED.add(new WeakReference<>(this));
        }
        handler.post(() -> stateListener.onBillingSetupFinished(result(BillingResponseCode.OK)));
    }

    public void endConnection() {
        ready = false;
        synchronized (TEST_PURCHASES) {
            for (int i = CONNECTED.size() - 1; i >= 0; i--) {
                if (CONNECTED.get(i).get() == this || CONNECTED.get(i).get() == null) CONNECTED.remove(i);
            }
        }
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener responseListener) {
        List<SkuDetails> details = new ArrayList<>();
        if (ready) {
            for (String sku : params.getSkusList()) details.add(new SkuDetails(sku, params.getSkuType(), PLACEHOLDER_PRICE));
        }
        BillingResult result = result(ready ? BillingResponseCode.OK : BillingResponseCode.SERVICE_DISCONNECTED);
        handler.post(() -> responseListener.onSkuDetailsResponse(result, details));
    }

    /** The flow "opens" (OK), then ends unpaid: the listener gets USER_CANCELED and no purchases. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!ready) return result(BillingResponseCode.SERVICE_DISCONNECTED);
        synchronized (TEST_PURCHASES) {
            LAUNCHED_FLOWS.add(params.getSku());
        }
        handler.post(() -> listener.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED), null));
        return result(BillingResponseCode.OK);
    }

    /** The most recent test purchase of each SKU of skuType, newest first. */
    public void queryPurchaseHistoryAsync(String skuType, PurchaseHistoryResponseListener responseListener) {
        List<PurchaseHistoryRecord> records = new ArrayList<>();
        List<String> skus = new ArrayList<>();
        synchronized (TEST_PURCHASES) {
            for (int i = ready ? TEST_PURCHASES.size() - 1 : -1; i >= 0; i--) {
                TestPurchase test = TEST_PURCHASES.get(i);
                Purchase purchase = test.purchase;
                if (!test.skuType.equals(skuType) || skus.contains(purchase.getSku())) continue;
                skus.add(purchase.getSku());
                records.add(new PurchaseHistoryRecord(purchase.getSku(), purchase.getPurchaseToken(),
                        purchase.getPurchaseTime()));
            }
        }
        BillingResult result = result(ready ? BillingResponseCode.OK : BillingResponseCode.SERVICE_DISCONNECTED);
        handler.post(() -> responseListener.onPurchaseHistoryResponse(result, records));
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener responseListener) {
        Purchase purchase = find(params.getPurchaseToken());
        if (purchase != null) purchase.acknowledged = true;
        BillingResult result = result(purchase != null ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED);
        handler.post(() -> responseListener.onAcknowledgePurchaseResponse(result));
    }

    /** The purchase stays in the history, as consumed purchases do. */
    public void consumeAsync(ConsumeParams params, ConsumeResponseListener responseListener) {
        Purchase purchase = find(params.getPurchaseToken());
        BillingResult result = result(purchase != null ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED);
        handler.post(() -> responseListener.onConsumeResponse(result, params.getPurchaseToken()));
    }

    private static Purchase find(String purchaseToken) {
        synchronized (TEST_PURCHASES) {
            for (TestPurchase test : TEST_PURCHASES) {
                if (test.purchase.getPurchaseToken().equals(purchaseToken)) return test.purchase;
            }
        }
        return null;
    }

    private static BillingResult result(int responseCode) {
        return BillingResult.newBuilder().setResponseCode(responseCode).build();
    }

    private static final class TestPurchase {
        final Purchase purchase;
        final String skuType;

        TestPurchase(Purchase purchase, String skuType) {
            this.purchase = purchase;
            this.skuType = skuType;
        }
    }
}
