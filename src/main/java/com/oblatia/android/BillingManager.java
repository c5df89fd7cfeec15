/*
 * Bridges Google Play Billing to the app's web backend and WebView. Construction builds a billing
 * client with this object as its purchase listener and connects; on a successful setup it queries
 * owned in-app and subscription purchases and posts each one to the "/androidsubscription"
 * endpoint. Purchase flows started by the initiate methods report back through onPurchasesUpdated,
 * whose purchases go to "/androidtransaction". Every billing call goes through
 * executeServiceRequest, which runs the call at once while connected or hands it to a new
 * connection attempt. A non-empty server reply is appended to the website address and loaded into
 * the WebView.
 */
package com.oblatia.android;

import android.app.Activity;
import android.content.Context;
import android.webkit.WebView;
import android.widget.Toast;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.crashlytics.android.Crashlytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class BillingManager implements PurchasesUpdatedListener {

    /**
     * Sentinel held by mBillingClientResponseCode until the first setup callback reports a real
     * code.
     */
    public final static int BILLING_MANAGER_NOT_INITIALIZED = -1;
    private final Activity mActivity;
    /**
     * Purchases handled by this instance: handlePurchase appends to it, and a successful purchase
     * query clears it first.
     */
    private final List<Purchase> mPurchases = new ArrayList<>();
    private BillingClient mBillingClient;
    private boolean mIsServiceConnected;
    private int mBillingClientResponseCode = BILLING_MANAGER_NOT_INITIALIZED;
    /**
     * Tokens already handed to consumeAsync, created on first use so that repeat calls for the
     * same token are ignored.
     */
    private Set<String> mTokensToBeConsumed;
    private WebView mview;
    private String msubject_id;
    /**
     * Written by both initiate methods and the purchase-query loop; handlePurchase sends whichever
     * value was written last.
     */
    private String plan_id;

    public BillingManager(Activity activity,String subject_id,WebView view ) {
        this.mview = view;
        this.mActivity = activity;
        mBillingClient = BillingClient.newBuilder(mActivity).setListener(this).build();
        this.msubject_id = subject_id;
        // queryPurchases runs only after the first setup reports OK; on any other code the query
        // is dropped and nothing retries it.
        startServiceConnection(new Runnable() {
            @Override
            public void run() {
                queryPurchases();
            }
        });

    }

    @Override
    public void onPurchasesUpdated(int responseCode, List<Purchase> purchases) {
        // On a non-OK code or a null list nothing is posted, so a flow that fails or is cancelled
        // sends nothing to the server.
        if (responseCode == BillingClient.BillingResponse.OK && purchases != null) {
            for (Purchase purchase : purchases) {
                // Every purchase in one update is sent with the same plan_id, the one left by the
                // latest initiate call or query.
                handlePurchase(purchase,mActivity.getResources().getString(R.string.webservice)+"/androidtransaction");
            }
        }
    }

    public void initiatePurchaseFlow(final String skuId) {
        // Stored before the flow launches so that onPurchasesUpdated can send it with the
        // resulting purchase.
        this.plan_id = skuId;
        // If the constructor's connection has not reported OK yet, this request starts another
        // connection attempt and launches the flow from that attempt's callback.
        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                BillingFlowParams purchaseParams =
                        BillingFlowParams.newBuilder()
                                .setSku(skuId)
                                .setType(BillingClient.SkuType.SUBS)
                                .build();
                mBillingClient.launchBillingFlow(mActivity,purchaseParams);
            }
        });
    }

    public void initiateUpgradePurchaseFlow(final String skuId, final String oldSkuId) {
        this.plan_id = skuId;
        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                // The old SKU is replaced by the new one at once, without proration.
                BillingFlowParams purchaseParams =
                        BillingFlowParams.newBuilder()
                                .setOldSku(oldSkuId)
                                .setReplaceSkusProrationMode(
                                        BillingFlowParams.ProrationMode.IMMEDIATE_WITHOUT_PRORATION)
                                .setSku(skuId)
                                .setType(BillingClient.SkuType.SUBS)
                                .build();

                mBillingClient.launchBillingFlow(mActivity, purchaseParams);
            }
        });
    }

    public Context getContext() {
        return mActivity;
    }

    public void destroy() {
        // Only a ready client is closed and released; otherwise the reference stays set. Once it
        // is null, onQueryPurchasesFinished ignores any result that arrives afterwards.
        if (mBillingClient != null && mBillingClient.isReady()) {
            mBillingClient.endConnection();
            mBillingClient = null;
        }
    }

    /**
     * Runs the SKU query through the connect-or-reconnect path and passes the response code and
     * list unchanged to the caller's listener.
     */
    public void querySkuDetailsAsync(@BillingClient.SkuType final String itemType,
                                     final List<String> skuList, final SkuDetailsResponseListener listener) {
        // Creating a runnable from the request to use it inside our connection retry policy below
        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                // Query the purchase async
                SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
                params.setSkusList(skuList).setType(itemType);
                mBillingClient.querySkuDetailsAsync(params.build(),
                        new SkuDetailsResponseListener() {
                            @Override
                            public void onSkuDetailsResponse(int responseCode,
                                                             List<SkuDetails> skuDetailsList) {
                                listener.onSkuDetailsResponse(responseCode, skuDetailsList);
                            }
                        });
            }
        });
    }

    public void consumeAsync(final String purchaseToken) {
        // If we've already scheduled to consume this token - no action is needed
        if (mTokensToBeConsumed == null) {
            mTokensToBeConsumed = new HashSet<>();
        } else if (mTokensToBeConsumed.contains(purchaseToken)) {
            return;
        }
        // The token is recorded before the request runs, so it stays marked even if the connection
        // attempt fails.
        mTokensToBeConsumed.add(purchaseToken);

        // Generating Consume Response listener
        final ConsumeResponseListener onConsumeListener = new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(int responseCode, String purchaseToken) {
            }
        };

        // Creating a runnable from the request to use it inside our connection retry policy below
        Runnable consumeRequest = new Runnable() {
            @Override
            public void run() {
                // Consume the purchase async
                mBillingClient.consumeAsync(purchaseToken, onConsumeListener);
            }
        };

        executeServiceRequest(consumeRequest);
    }

    /**
     * Returns -1 until the first setup callback, then the latest setup code, whether it was OK or
     * not.
     */
    public int getBillingClientResponseCode() {
        return mBillingClientResponseCode;
    }

    private void handlePurchase(final Purchase purchase, String url){
        // Also appended for purchases sent again by a later query; the query path clears the list
        // before its loop.
        mPurchases.add(purchase);
        // Volley builds the body later on its own thread, so plan_id is taken now, while it still
        // belongs to this purchase.
        final String planId = plan_id;

        // A new Volley queue is created for every purchase posted.
        RequestQueue requestQueue = Volley.newRequestQueue(mActivity);
        StringRequest sr = new StringRequest(Request.Method.POST,url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // The body is appended to the website string and loaded as is; an empty reply
                // leaves the WebView unchanged.
                if (response != null && !response.isEmpty()) {
                    mview.loadUrl(mActivity.getResources().getString(R.string.website) + response);
                }

            }
        },new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Only errors that carry an HTTP response show the toast and are logged to
                // Crashlytics; errors without one, such as no connection, pass silently.
                if (error.networkResponse != null) {
                    Toast toast = Toast.makeText(mActivity, "There was an error on our end. If the problem persists, please email us at support@helpdesk.example with a detailed description of the problem.", Toast.LENGTH_LONG);
                    toast.show();
                    Crashlytics.logException(new Exception(error.networkResponse.statusCode+" - "+error.networkResponse.toString()));
                }
            }
        }){
            @Override
            protected Map<String, String> getParams(){
                Map<String, String> params = new HashMap<>();
                params.put("purchase_token", purchase.getPurchaseToken());
                params.put("subject_id", msubject_id);
                params.put("plan_id", planId);
                return params;
            }
        };
        requestQueue.add(sr);
    }

    private void onQueryPurchasesFinished(Purchase.PurchasesResult result) {

        // Have we been disposed of in the meantime? If so, or bad result code, then quit
        if (mBillingClient == null ||
                result.getResponseCode() != BillingClient.BillingResponse.OK) {
            return;
        }

        // Update the UI and purchases inventory with new list of purchases
        mPurchases.clear();
        if(result.getResponseCode() == BillingClient.BillingResponse.OK && result.getPurchasesList() != null) {
            for (Purchase purchase : result.getPurchasesList()) {
                // Each purchase's own SKU becomes plan_id just before handlePurchase captures it,
                // so after the loop plan_id holds the last purchase's SKU.
                this.plan_id = purchase.getSku();
                handlePurchase(purchase,mActivity.getResources().getString(R.string.webservice)+"/androidsubscription");
            }
        }

    }

    public boolean areSubscriptionsSupported() {
        // Asks the client directly, without checking the connection, so it relies on being called
        // from a connected request such as queryPurchases.
        int responseCode = mBillingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS);
        return responseCode == BillingClient.BillingResponse.OK;
    }

    public void queryPurchases() {
        Runnable queryToExecute = new Runnable() {
            @Override
            public void run() {
                // In-app purchases are read first, and their list then receives the subscription
                // purchases when that second query returns OK.
                Purchase.PurchasesResult purchasesResult = mBillingClient.queryPurchases(BillingClient.SkuType.INAPP);

                // If there are subscriptions supported, we add subscription rows as well
                if (areSubscriptionsSupported()) {
                    Purchase.PurchasesResult subscriptionResult
                            = mBillingClient.queryPurchases(BillingClient.SkuType.SUBS);
                    // A failed subscription query is skipped, so the in-app result goes on by
                    // itself.
                    if (subscriptionResult.getResponseCode() == BillingClient.BillingResponse.OK) {
                        purchasesResult.getPurchasesList().addAll(
                                subscriptionResult.getPurchasesList());
                    }
                }
                // onQueryPurchasesFinished checks only the in-app result's code, so a failed
                // in-app query also drops any subscriptions appended to it.
                onQueryPurchasesFinished(purchasesResult);
            }
        };

        executeServiceRequest(queryToExecute);

    }

    /**
     * Callers may pass null to connect without running anything. On OK the connected flag is set
     * and the runnable runs before the code is stored, so inside it getBillingClientResponseCode
     * still returns the previous value, -1 on the first connection.
     */
    public void startServiceConnection(final Runnable executeOnSuccess) {
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(@BillingClient.BillingResponse int billingResponseCode) {
                if (billingResponseCode == BillingClient.BillingResponse.OK) {
                    mIsServiceConnected = true;
                    if (executeOnSuccess != null) {
                        executeOnSuccess.run();
                    }
                }
                mBillingClientResponseCode = billingResponseCode;
            }
            @Override
            public void onBillingServiceDisconnected() {
                // Clearing the flag makes the next executeServiceRequest reconnect rather than
                // call a disconnected client.
                mIsServiceConnected = false;
            }
        });
    }


    /**
     * No queue is kept: each request made while disconnected starts its own connection attempt and
     * runs only from that attempt's OK callback.
     */
    private void executeServiceRequest(Runnable runnable) {
        if (mIsServiceConnected) {
            runnable.run();
        } else {
            // If billing service was disconnected, we try to reconnect first.
            startServiceConnection(runnable);
        }
    }
}
