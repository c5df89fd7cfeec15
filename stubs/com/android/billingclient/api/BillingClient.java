/*
 * Stand-in for the Play Billing client and the store behind it, which no registry here serves.
 * It answers as for a user who has paid nothing: setup ends OK, subscriptions are supported, no
 * purchase is owned, no product details are known and a purchase flow ends USER_CANCELED. Only a
 * test's own call to setOwnedPurchases or setNextPurchaseToken changes that.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class BillingClient {
    public @interface BillingResponse {
        int OK = 0;
        int USER_CANCELED = 1;
        /**
         * The Play Billing Library gives ITEM_NOT_OWNED as 8 and FEATURE_NOT_SUPPORTED as -2,
         * unlike the 2 and 3 here.
         */
        int ITEM_NOT_OWNED = 2;
        int FEATURE_NOT_SUPPORTED = 3;
    }

    public @interface SkuType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    public @interface FeatureType {
        String SUBSCRIPTIONS = "subscriptions";
    }

    private static final Map<String, List<Purchase>> owned = new HashMap<>();
    private static final List<String> consumeRequests = new ArrayList<>();
    private static String nextPurchaseToken;
    private static BillingFlowParams lastFlowParams;

    private final PurchasesUpdatedListener listener;
    private boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    /** A test's call: the user owns these purchases of this type, and no others. */
    public static void setOwnedPurchases(String skuType, Purchase... purchases) {
        owned.put(skuType, new ArrayList<>(Arrays.asList(purchases)));
    }

    /** A test's call: the next purchase flow is paid, and its purchase has this token. */
    public static void setNextPurchaseToken(String purchaseToken) {
        nextPurchaseToken = purchaseToken;
    }

    public static BillingFlowParams getLastFlowParams() {
        return lastFlowParams;
    }

    /** Every token that consumeAsync was asked for, in order. */
    public static List<String> getConsumeRequests() {
        return consumeRequests;
    }

    private static List<Purchase> owned(String skuType) {
        if (!owned.containsKey(skuType)) {
            owned.put(skuType, new ArrayList<Purchase>());
        }
        return owned.get(skuType);
    }

    /**
     * Setup finishes inside this call here, while in the library it finishes asynchronously,
     * through the listener.
     */
    public void startConnection(BillingClientStateListener stateListener) {
        ready = true;
        stateListener.onBillingSetupFinished(BillingResponse.OK);
    }

    public boolean isReady() {
        return ready;
    }

    public void endConnection() {
        ready = false;
    }

    public int isFeatureSupported(String feature) {
        return FeatureType.SUBSCRIPTIONS.equals(feature)
                ? BillingResponse.OK : BillingResponse.FEATURE_NOT_SUPPORTED;
    }

    /**
     * The listener gets the outcome inside this call, with no purchase screen, while the library
     * shows Play's screen and reports later.
     */
    public int launchBillingFlow(Activity activity, BillingFlowParams params) {
        lastFlowParams = params;
        String token = nextPurchaseToken;
        nextPurchaseToken = null;
        if (token == null) {
            Log.i("BillingClient", "purchase flow for " + params.getSku() + " ends USER_CANCELED");
            listener.onPurchasesUpdated(BillingResponse.USER_CANCELED, null);
            return BillingResponse.USER_CANCELED;
        }
        List<Purchase> ownedOfType = owned(params.getSkuType());
        for (Iterator<Purchase> it = ownedOfType.iterator(); it.hasNext(); ) {
            if (it.next().getSku().equals(params.getOldSku())) {
                it.remove();
            }
        }
        Purchase purchase = new Purchase(params.getSku(), token);
        ownedOfType.add(purchase);
        listener.onPurchasesUpdated(BillingResponse.OK, new ArrayList<>(Arrays.asList(purchase)));
        return BillingResponse.OK;
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        return new Purchase.PurchasesResult(BillingResponse.OK, new ArrayList<>(owned(skuType)));
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener detailsListener) {
        Log.i("BillingClient", "no details known for " + params.skus + " (" + params.type + ")");
        // Always an empty list, whatever the SKUs, unlike the library, which asks Play for their
        // details.
        detailsListener.onSkuDetailsResponse(BillingResponse.OK, new ArrayList<SkuDetails>());
    }

    /**
     * The listener is called before this returns, unlike the library's asynchronous consume.
     */
    public void consumeAsync(String purchaseToken, ConsumeResponseListener consumeListener) {
        consumeRequests.add(purchaseToken);
        for (List<Purchase> purchases : owned.values()) {
            for (Iterator<Purchase> it = purchases.iterator(); it.hasNext(); ) {
                if (it.next().getPurchaseToken().equals(purchaseToken)) {
                    it.remove();
                    consumeListener.onConsumeResponse(BillingResponse.OK, purchaseToken);
                    return;
                }
            }
        }
        consumeListener.onConsumeResponse(BillingResponse.ITEM_NOT_OWNED, purchaseToken);
    }
}
