package com.android.billingclient.api;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Google Play Billing's client, 1.x API (billing is a store service). The connection
 * finishes with OK and the store answers unpaid: it holds no purchase unless a test's own call to
 * addTestPurchase gives it one. No purchase flow starts here, so the listener is never called.
 */
public class BillingClient {
    private static final List<Purchase> purchases = new ArrayList<>();
    private boolean ready;

    public static final class SkuType {
        public static final String SUBS = "subs";
    }

    public static final class BillingResponse {
        public static final int OK = 0;
    }

    public static final class Builder {
        public Builder setListener(PurchasesUpdatedListener listener) {
            return this;
        }

        public BillingClient build() {
            return new BillingClient();
        }
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    /** For tests only: the store then holds this purchase. */
    public static void addTestPurchase(Purchase purchase) {
        purchases.add(purchase);
    }

    /**
     * Calls back at once on the calling thread with OK, whereas Play Billing binds to the store
     * service and reports later.
     */
    public void startConnection(BillingClientStateListener listener) {
        ready = true;
        listener.onBillingSetupFinished(BillingResponse.OK);
    }

    public boolean isReady() {
        return ready;
    }

    public void endConnection() {
        ready = false;
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        return new Purchase.PurchasesResult(BillingResponse.OK, new ArrayList<>(purchases));
    }
}
