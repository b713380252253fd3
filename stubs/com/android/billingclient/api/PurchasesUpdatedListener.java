package com.android.billingclient.api;

import java.util.List;

/**
 * Stand-in for Google Play Billing's purchase listener, 1.x API.
 */
public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(int responseCode, List<Purchase> purchases);
}
