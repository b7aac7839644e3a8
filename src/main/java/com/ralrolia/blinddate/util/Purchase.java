/*
 * Holds the product id and purchase token read from the store's JSON purchase text.
 */
package com.ralrolia.blinddate.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase as the store reports it (its INAPP_PURCHASE_DATA).
 */
public class Purchase {
    private final String mSku;
    private final String mToken;

    /**
     * The constructor is package-private, so only code in this package, such as IabHelper, builds
     * a purchase. A text missing either key throws JSONException.
     */
    Purchase(String jsonPurchaseInfo) throws JSONException {
        JSONObject o = new JSONObject(jsonPurchaseInfo);
        mSku = o.getString("productId");
        mToken = o.getString("purchaseToken");
    }

    public String getSku() {
        return mSku;
    }

    public String getToken() {
        return mToken;
    }
}
