// Stand-in for Google Play's in-app billing service (the Play Store's IInAppBillingService; a billing service, not
// rebuilt). It sells the app's two yearly subscriptions at the prices of its own catalogue and answers every purchase
// unpaid: the buy flow ends cancelled, with no purchase. Nothing in the app can change that; only a test may set the
// package-private `paid` (through reflection or a test class in this package) to get a paid answer.
package com.android.vending.billing;

import android.content.Context;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.UUID;

public class IInAppBillingService {

    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    public static final int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4;

    /** Set by tests alone. */
    static boolean paid = false;

    /** productId, title, yearly price in micros, currency. */
    private static final String[][] CATALOGUE = {
            {"bd_premium_yearly", "Premium, 12 months", "1190000000", "SEK"},
            {"bd_vip_yearly", "VIP, 12 months", "1790000000", "SEK"},
    };

    public static IInAppBillingService connect(Context context) {
        return new IInAppBillingService();
    }

    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return apiVersion >= 3 && ("subs".equals(type) || "inapp".equals(type))
                ? BILLING_RESPONSE_RESULT_OK : BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE;
    }

    /** RESPONSE_CODE and DETAILS_LIST: one JSON text for each asked product (ITEM_ID_LIST) of the catalogue. */
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) throws JSONException {
        ArrayList<String> wanted = skusBundle.getStringArrayList("ITEM_ID_LIST");
        ArrayList<String> details = new ArrayList<>();
        for (String[] item : CATALOGUE) {
            if (wanted != null && wanted.contains(item[0])) {
                long micros = Long.parseLong(item[2]);
                details.add(new JSONObject()
                        .put("productId", item[0])
                        .put("type", type)
                        .put("title", item[1])
                        .put("price", item[3] + " " + (micros / 1000000) + ".00")
                        .put("price_amount_micros", micros)
                        .put("price_currency_code", item[3])
                        .toString());
            }
        }
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
        answer.putStringArrayList("DETAILS_LIST", details);
        return answer;
    }

    /**
     * What the Play Store's purchase screen hands back: RESPONSE_CODE (cancelled, or unavailable for a product not in
     * the catalogue), and only for a paid purchase INAPP_PURCHASE_DATA and INAPP_DATA_SIGNATURE (this stand-in signs
     * nothing).
     */
    public Bundle buy(int apiVersion, String packageName, String sku, String type, String developerPayload) throws JSONException {
        Bundle answer = new Bundle();
        boolean known = false;
        for (String[] item : CATALOGUE) {
            known |= item[0].equals(sku);
        }
        if (!known || !paid) {
            answer.putInt("RESPONSE_CODE", known ? BILLING_RESPONSE_RESULT_USER_CANCELED : BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE);
            return answer;
        }
        String token = UUID.randomUUID().toString();
        answer.putInt("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
        answer.putString("INAPP_PURCHASE_DATA", new JSONObject()
                .put("orderId", "GPA." + token)
                .put("packageName", packageName)
                .put("productId", sku)
                .put("purchaseTime", System.currentTimeMillis())
                .put("purchaseState", 0)
                .put("developerPayload", developerPayload == null ? "" : developerPayload)
                .put("purchaseToken", token)
                .put("autoRenewing", true)
                .toString());
        answer.putString("INAPP_DATA_SIGNATURE", "");
        return answer;
    }
}
