/*
 * Lets the member buy the plan chosen on the prices-and-plans screen for 1, 3 or 12 months. The
 * "priceData" extra holds the plan's prices per period and "planName" its name; a period without a
 * price is not offered. Tapping a period starts the Google Play purchase of that plan's
 * subscription through IabHelper. An unpaid answer is reported and the member keeps the free plan;
 * a paid purchase is sent to the server for verification, and only then does the plan become the
 * member's current plan.
 */
package com.ralrolia.blinddate.screens;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatDialog;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralrolia.blinddate.R;
import com.ralrolia.blinddate.constants.BDConstants;
import com.ralrolia.blinddate.customcomponents.BDActivity;
import com.ralrolia.blinddate.network.BDApiClient;
import com.ralrolia.blinddate.network.models.PriceAndPlansData;
import com.ralrolia.blinddate.network.models.PurchasedPlanResponse;
import com.ralrolia.blinddate.util.IabHelper;
import com.ralrolia.blinddate.util.IabResult;
import com.ralrolia.blinddate.util.Purchase;
import com.ralrolia.blinddate.utils.Utils;

import java.text.NumberFormat;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class BDChooseMonthsActivity extends BDActivity implements View.OnClickListener {

    private static final int RC_PURCHASE = 10001;

    private PriceAndPlansData.Price priceData;

    private String planName;

    private LinearLayout layout_network_error_container;

    IabHelper mHelper;

    /**
     * Set once billing setup has succeeded; no purchase is started before that.
     */
    private boolean isBillingReady = false;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_months);
        priceData = (PriceAndPlansData.Price) getIntent().getSerializableExtra("priceData");
        planName = getIntent().getStringExtra("planName");
        initUI();
        Utils.sendGoogleTracking(this, "Choose-Months Screen");
        setUpBilling();
    }

    private void initUI() {
        layout_network_error_container = (LinearLayout) findViewById(R.id.layout_network_error_container);
        ((TextView) findViewById(R.id.text_header)).setText(planName);
        findViewById(R.id.button_back).setOnClickListener(this);
        showPeriod(R.id.layout_month_1, R.id.text_amount_1, priceData.getMonthly());
        showPeriod(R.id.layout_month_3, R.id.text_amount_3, priceData.getQuaterly());
        showPeriod(R.id.layout_month_12, R.id.text_amount_12, priceData.getAnnually());
    }

    /**
     * Shows a period's price, in SEK for members in Sweden and in USD for the others, e.g.
     * "299 SEK"; a period without that price is hidden.
     */
    private void showPeriod(int layoutId, int amountId, PriceAndPlansData.PriceData price) {
        View layout = findViewById(layoutId);
        boolean isSek = BDConstants.sharedPrefUtils.getString(BDConstants.SHARED_PREF_KEY_MY_COUNTRY_CODE, "se").equalsIgnoreCase("se");
        PriceAndPlansData.Sek amount = price == null ? null : (isSek ? price.getSek() : price.getUsd());
        if (amount == null) {
            layout.setVisibility(View.GONE);
            return;
        }
        NumberFormat nf = NumberFormat.getInstance();
        nf.setMaximumFractionDigits(2);
        ((TextView) findViewById(amountId)).setText(nf.format(amount.getAmount()) + (isSek ? " SEK" : " USD"));
        layout.setOnClickListener(this);
    }

    private void setUpBilling() {
        mHelper = new IabHelper(this, "YOUR_GOOGLE_PLAY_LICENSE_KEY");
        mHelper.enableDebugLogging(true);
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                isBillingReady = result.isSuccess();
            }
        });
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.button_back:
                onBackPressed();
                break;
            case R.id.layout_month_1:
                purchase("monthly");
                break;
            case R.id.layout_month_3:
                purchase("quarterly");
                break;
            case R.id.layout_month_12:
                purchase("yearly");
                break;
        }
    }

    /**
     * Buys the plan's subscription for the period; the store products are named like
     * "bd_premium_yearly".
     */
    private void purchase(String period) {
        if (!isBillingReady) {
            showAlertDialog(null, getString(R.string.choose_months_text_google_account), 0, getString(R.string.button_ok), null, true, null);
            return;
        }
        String sku = "bd_" + planName.trim().toLowerCase().replace(' ', '_') + "_" + period;
        mHelper.launchSubscriptionPurchaseFlow(this, sku, RC_PURCHASE, new IabHelper.OnIabPurchaseFinishedListener() {
            @Override
            public void onIabPurchaseFinished(IabResult result, Purchase info) {
                // Anything but a paid purchase leaves the member's plan as it was.
                if (result.isFailure() || info == null) {
                    showAlertDialog(null, getString(R.string.choose_months_not_paid), 0, getString(R.string.button_ok), null, true, null);
                } else {
                    verifyPurchase(info);
                }
            }
        }, "");
    }

    /**
     * Sends the paid purchase to the server; once the server accepts it, the plan is stored as the
     * member's current plan and the screen closes.
     */
    private void verifyPurchase(Purchase purchase) {
        if (BDApiClient.getInstance(this, layout_network_error_container, false) == null) {
            return;
        }
        showProgressDialog(getString(R.string.progress_message_please_wait), false, false, null);
        BDApiClient.getInstance(this, layout_network_error_container, false)
                .purchasedPlan("android", getPackageName(), purchase.getSku(), purchase.getToken())
                .enqueue(new Callback<PurchasedPlanResponse>() {
                    @Override
                    public void onResponse(Call<PurchasedPlanResponse> call, Response<PurchasedPlanResponse> response) {
                        hideProgressDialog();
                        try {
                            if (response != null && !response.isSuccessful() && response.errorBody() != null) {
                                JSONObject jObjError = new JSONObject(response.errorBody().string());
                                showAlertDialog(null, jObjError.getString("message"), 0, getString(R.string.button_ok), null, true, null);
                            } else if (response.body() != null && "success".equals(response.body().getStatus())) {
                                BDConstants.sharedPrefUtils.putString(BDConstants.SHARED_PREF_KEY_MY_PLAN, planName);
                                showAlertDialog(null, getString(R.string.choose_months_purchase_done), 0, getString(R.string.button_ok), null, true, new CustomAlertDialogButtonsCallbackListener() {
                                    @Override
                                    public void onPositiveButtonClick(AppCompatDialog dialog) {
                                        dialog.dismiss();
                                        onBackPressed();
                                    }

                                    @Override
                                    public void onNegativeButtonClick(AppCompatDialog dialog) {
                                        dialog.dismiss();
                                    }
                                });
                            } else {
                                showAlertDialog(null, getString(R.string.service_error), 0, getString(R.string.button_ok), null, true, null);
                            }
                        } catch (Exception e) {
                            showAlertDialog(null, getString(R.string.service_error), 0, getString(R.string.button_ok), null, true, null);
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(Call<PurchasedPlanResponse> call, Throwable t) {
                        hideProgressDialog();
                        showAlertDialog(null, getString(R.string.service_error), 0, getString(R.string.button_ok), null, true, null);
                    }
                });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Leaves the way the screen came in, sliding down.
        overridePendingTransition(R.anim.anim_none, R.anim.anim_slide_down);
    }
}
