package com.ralrolia.blinddate.util;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Talks to Google Play's in-app billing service for the plans the app sells as subscriptions:
 * setup, the plans' store details and the purchase. The purchase itself is verified by the
 * server (subscriptions/verify), so the public key is only kept.
 */
public class IabHelper {

    static final int BILLING_RESPONSE_RESULT_OK = 0;
    private static final int IABHELPER_PURCHASE_NOT_COMPLETED = -1002;
    private static final String ITEM_TYPE_SUBS = "subs";
    private static final String RESPONSE_CODE = "RESPONSE_CODE";
    private static final String RESPONSE_GET_SKU_DETAILS_LIST = "DETAILS_LIST";
    private static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";

    /**
     * The store products of the plans.
     */
    private static final String[] SKUS = {"bd_premium_yearly", "bd_vip_yearly"};

    private static final int API_VERSION = 3;
    private static final String TAG = "IabHelper";

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    private final Context mContext;
    private final String mSignatureBase64;
    private boolean mDebugLog = false;
    private IInAppBillingService mService;

    public IabHelper(Context ctx, String base64PublicKey) {
        mContext = ctx.getApplicationContext();
        mSignatureBase64 = base64PublicKey;
    }

    public void enableDebugLogging(boolean enable) {
        mDebugLog = enable;
    }

    /**
     * Connects to the billing service and tells whether it sells subscriptions.
     */
    public void startSetup(OnIabSetupFinishedListener listener) {
        mService = IInAppBillingService.connect(mContext);
        int response = mService.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_SUBS);
        logDebug("Subscriptions supported: " + response);
        listener.onIabSetupFinished(new IabResult(response, response == BILLING_RESPONSE_RESULT_OK
                ? "Setup successful." : "Subscriptions are not available."));
    }

    /**
     * The store's details of the plans: the service's bundle, whose DETAILS_LIST holds one JSON
     * text per product (productId, price_amount_micros, price_currency_code...); null when the
     * store gives none.
     */
    public Bundle getPricesDev() throws Exception {
        Bundle query = new Bundle();
        query.putStringArrayList("ITEM_ID_LIST", new ArrayList<>(Arrays.asList(SKUS)));
        Bundle details = mService.getSkuDetails(API_VERSION, mContext.getPackageName(), ITEM_TYPE_SUBS, query);
        logDebug("SKU details: " + details);
        return details.getInt(RESPONSE_CODE) == BILLING_RESPONSE_RESULT_OK && details.containsKey(RESPONSE_GET_SKU_DETAILS_LIST) ? details : null;
    }

    /**
     * Buys the subscription sku; the listener gets the store's answer and, when paid, the
     * purchase. The store's own purchase screen answers in this call, so no activity result
     * (act, requestCode) comes back.
     */
    public void launchSubscriptionPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
        IabResult result;
        Purchase purchase = null;
        try {
            Bundle answer = mService.buy(API_VERSION, mContext.getPackageName(), sku, ITEM_TYPE_SUBS, extraData);
            int response = answer.getInt(RESPONSE_CODE);
            if (response == BILLING_RESPONSE_RESULT_OK && answer.getString(RESPONSE_INAPP_PURCHASE_DATA) != null) {
                purchase = new Purchase(answer.getString(RESPONSE_INAPP_PURCHASE_DATA));
                result = new IabResult(response, "Success");
            } else {
                result = new IabResult(response == BILLING_RESPONSE_RESULT_OK ? IABHELPER_PURCHASE_NOT_COMPLETED : response, "Purchase not completed.");
            }
        } catch (Exception e) {
            result = new IabResult(IABHELPER_PURCHASE_NOT_COMPLETED, "Purchase failed: " + e.getMessage());
        }
        logDebug(result.toString());
        listener.onIabPurchaseFinished(result, purchase);
    }

    private void logDebug(String msg) {
        if (mDebugLog) {
            Log.d(TAG, msg);
        }
    }
}
