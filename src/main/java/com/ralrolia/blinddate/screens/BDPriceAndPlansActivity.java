/*
 * Shows the membership plans screen: a three-page pager of plan fragments, with freemium, premium
 * and VIP tab labels kept in step with the current page. onCreate starts in-app billing setup. On
 * success, setup registers a purchase-update receiver and turns the yearly subscription prices
 * into monthly amounts and a currency code. Separately, onCreate requests the plan descriptions
 * from the backend. When that request succeeds with data, a pager adapter is created whose
 * fragments get each plan's data plus the monthly amounts from the billing step. The monthly
 * fields and currency are shared state: the billing code writes them and the adapter reads them
 * whenever it builds a page.
 */
package com.ralrolia.blinddate.screens;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatDialog;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.ralrolia.blinddate.R;
import com.ralrolia.blinddate.constants.BDConstants;
import com.ralrolia.blinddate.customcomponents.BDActivity;
import com.ralrolia.blinddate.network.BDApiClient;
import com.ralrolia.blinddate.network.models.PriceAndPlansData;
import com.ralrolia.blinddate.network.models.PriceAndPlansResponse;
import com.ralrolia.blinddate.screens.fragments.BDPricesAndPlansFragment;
import com.ralrolia.blinddate.util.IabBroadcastReceiver;
import com.ralrolia.blinddate.util.IabHelper;
import com.ralrolia.blinddate.util.IabResult;
import com.ralrolia.blinddate.utils.Utils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class BDPriceAndPlansActivity extends BDActivity implements ViewPager.OnPageChangeListener, IabBroadcastReceiver.IabBroadcastListener {


    @InjectView(R.id.text_header)
    TextView text_header;

    @InjectView(R.id.text_freemium)
    TextView text_freemium;

    @InjectView(R.id.text_premium)
    TextView text_premium;

    @InjectView(R.id.text_vip)
    TextView text_vip;

    @InjectView(R.id.layout_network_error_container)
    LinearLayout layout_network_error_container;

    @InjectView(R.id.prices_and_plans_pager)
    ViewPager priceAndPlansPager;

    private PriceAndPlansPagerAdapter pagerAdapter;
    /**
     * Plan descriptions from the backend; the adapter indexes this list by page position 0 to 2.
     */
    private List<PriceAndPlansData> priceAndPlansData;


    IabHelper mHelper;
    IabBroadcastReceiver mBroadcastReceiver;

    /**
     * Yearly prices read from billing, in whole currency units truncated to two decimals.
     */
    BigDecimal premium_yearly_price_int;
    BigDecimal vip_yearly_price_int;
    /**
     * Monthly amounts derived from the yearly prices; every page built by the adapter reads them.
     */
    BigDecimal premiumPlanAmount;
    BigDecimal vipPlanAmount;
    /**
     * Overwritten by each product entry parsed, so it holds the code of the last entry and labels
     * both amounts.
     */
    String currency;

    /**
     * Raw result of getPricesDev, expected to carry a DETAILS_LIST of JSON strings.
     */
    Bundle skuDetails;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_price_and_plans);

        ButterKnife.inject(this);

        // Billing setup is started before the UI and the backend request; its result and the
        // backend plans both land in fields the adapter reads.
        getSubscriptionPlans();

        initUI();
        Utils.sendGoogleTracking(this, "Membership screen");

        getPriceAndPlans();
    }

    private void initUI() {
        text_header.setText(getString(R.string.header_fragment_prices_plans));
        priceAndPlansPager.addOnPageChangeListener(this);
        priceAndPlansPager.setClipToPadding(false);
        // 32dp side padding with clipToPadding off lets the neighbouring plan pages show at the
        // edges, and the 20dp page margin separates them.
        priceAndPlansPager.setPadding(Utils.dp2px(getResources(), 32), 0, Utils.dp2px(getResources(), 32), 0);
        priceAndPlansPager.setPageMargin(Utils.dp2px(getResources(), 20));
        // A limit of 3 keeps all three plan fragments alive, so swiping does not rebuild them.
        priceAndPlansPager.setOffscreenPageLimit(3);
        // The pager starts on page 0, so the freemium tab is highlighted here to match.
        changeTabsUI(0);
    }

    @OnClick(R.id.button_back)
    void backClick() {
        onBackPressed();
    }

    @OnClick(R.id.text_freemium)
    void freemiumClick() {
        // Tab clicks only move the pager; onPageSelected then restyles the tabs.
        priceAndPlansPager.setCurrentItem(0);
    }

    @OnClick(R.id.text_premium)
    void premiumClick() {
        priceAndPlansPager.setCurrentItem(1);
    }

    @OnClick(R.id.text_vip)
    void vipClick() {
        priceAndPlansPager.setCurrentItem(2);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The fade transition is applied after the activity finishes.
        overridePendingTransition(R.anim.anim_fade_in, R.anim.anim_fade_out);
    }

    //pager change
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // Keeps the tab highlight in step with both swipes and tab clicks.
        changeTabsUI(position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Highlights the tab for position and resets the other two; a position outside 0 to 2 leaves
     * every tab unchanged.
     */
    private void changeTabsUI(int position) {

        if (position == 0) {
            text_freemium.setTextColor(ContextCompat.getColor(this, R.color.new_color_tab_selected));
            text_freemium.setBackground(ContextCompat.getDrawable(this, R.drawable.favorites_tab_selected));
            setDefaultTabUI(text_premium);
            setDefaultTabUI(text_vip);
        } else if (position == 1) {
            text_premium.setTextColor(ContextCompat.getColor(this, R.color.new_color_tab_selected));
            text_premium.setBackground(ContextCompat.getDrawable(this, R.drawable.favorites_tab_selected));
            setDefaultTabUI(text_freemium);
            setDefaultTabUI(text_vip);
        } else if (position == 2) {
            text_vip.setTextColor(ContextCompat.getColor(this, R.color.new_color_tab_selected));
            text_vip.setBackground(ContextCompat.getDrawable(this, R.drawable.favorites_tab_selected));
            setDefaultTabUI(text_premium);
            setDefaultTabUI(text_freemium);
        }

    }

    /**
     * Sets up in-app billing and, once ready, listens for purchase updates and loads the plan prices.
     */
    private void getSubscriptionPlans() {
        mHelper = new IabHelper(this, "YOUR_GOOGLE_PLAY_LICENSE_KEY");
        mHelper.enableDebugLogging(true);
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                if (!result.isSuccess()) {
                    showAlertDialog(null,
                            getString(R.string.service_error),
                            0,
                            getString(R.string.button_ok),
                            null,
                            true,
                            null);
                } else {
                    // Returns early if mHelper has been cleared by the time setup reports success.
                    if (mHelper == null) return;
                    mBroadcastReceiver = new IabBroadcastReceiver(BDPriceAndPlansActivity.this);
                    // Listens for the Play Store purchases-updated broadcast; receivedBroadcast is
                    // the listener hook.
                    IntentFilter broadcastFilter = new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED");
                    registerReceiver(mBroadcastReceiver, broadcastFilter);
                    // Prices are read only after setup has succeeded.
                    getSkuDetails();
                }
            }
        });
    }


    /**
     * Get sku details of subscription plans
     */
    private void getSkuDetails() {
        try {
            skuDetails = mHelper.getPricesDev();

            // A null bundle means no details could be read, and the user is offered the Play Store
            // dialog instead.
            if (skuDetails != null) {
                ArrayList<String> responseList = skuDetails.getStringArrayList("DETAILS_LIST");

                if (responseList != null) {
                    for (String thisResponse : responseList) {
                        JSONObject object = new JSONObject(thisResponse);
                        String sku = object.getString("productId");
                        // Micros are converted to units with truncation, e.g. 1190000000 micros
                        // becomes 1190.00.
                        BigDecimal doublePrice = new BigDecimal(object.getLong("price_amount_micros")).divide(new BigDecimal(1000000), 2, RoundingMode.DOWN);
                        currency = object.getString("price_currency_code");


                        // Monthly amount is the yearly price / 12; SEK is shown without decimals
                        switch (sku) {


                            // Worked example: a yearly price of 1190.00 in SEK gives 1190 / 12 =
                            // 99.16… truncated to 99, while in another currency it gives 99.16.
                            case "bd_premium_yearly":
                                premium_yearly_price_int = doublePrice;

                                if (currency.equalsIgnoreCase("sek")) {
                                    premiumPlanAmount = premium_yearly_price_int.divide(new BigDecimal(12), 0, RoundingMode.DOWN);
                                } else
                                    premiumPlanAmount = premium_yearly_price_int.divide(new BigDecimal(12), 2, RoundingMode.DOWN);
                                break;

                            // The same conversion applies to VIP; product ids other than these two
                            // are ignored.
                            case "bd_vip_yearly":
                                vip_yearly_price_int = doublePrice;

                                if (currency.equalsIgnoreCase("sek")) {
                                    vipPlanAmount = vip_yearly_price_int.divide(new BigDecimal(12), 0, RoundingMode.DOWN);
                                } else
                                    vipPlanAmount = vip_yearly_price_int.divide(new BigDecimal(12), 2, RoundingMode.DOWN);

                                break;
                        }
                    }
                }

            } else {
                showDialogGooglePlay();
            }


        } catch (Exception e) {
        }
    }

    void showDialogGooglePlay() {
        final AppCompatDialog dialog = new AppCompatDialog(this);
        // A transparent window background lets the custom layout's own shape show.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(R.layout.layout_custom_alert_dialog);
        TextView text_msg = (TextView) dialog.findViewById(R.id.text_msg);
        TextView text_no = (TextView) dialog.findViewById(R.id.text_no);
        TextView text_yes = (TextView) dialog.findViewById(R.id.text_yes);
        text_msg.setText(getString(R.string.choose_months_text_google_account));
        text_no.setText(getString(R.string.button_close));
        text_yes.setText(getString(R.string.button_ok));

        text_yes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final String appPackageName = getPackageName(); // getPackageName() from Context or Activity object
                try {
                    // Opens the store listing through the market scheme, and falls back to the web
                    // listing when no app handles that scheme.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                } catch (ActivityNotFoundException anfe) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                }
            }
        });


        text_no.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Choosing close leaves the whole plans screen, not just the dialog.
                finish();
                dialog.dismiss();
            }
        });
        dialog.show();


    }


    /**
     * Unselected tab style, shared by changeTabsUI for the two tabs not chosen.
     */
    private void setDefaultTabUI(TextView tab) {
        tab.setTextColor(ContextCompat.getColor(this, R.color.new_color_text_white));
        tab.setBackground(ContextCompat.getDrawable(this, R.drawable.favorites_tab_unselected));
    }

    /**
     * A purchase-update broadcast leads to no action on this screen.
     */
    @Override
    public void receivedBroadcast() {

    }


    private void getPriceAndPlans() {


        // When getInstance returns null, neither the progress dialog nor the request is made.
        if (BDApiClient.getInstance(this, layout_network_error_container, false) != null) {
            showProgressDialog(getResources().getString(R.string.progress_message_please_wait), false, false, null);

            Call<PriceAndPlansResponse> priceAndPlansResponseCall = BDApiClient.getInstance(this, layout_network_error_container, false).getPriceAndPlans(BDConstants.LANGUAGE);
            priceAndPlansResponseCall.enqueue(new Callback<PriceAndPlansResponse>() {
                @Override
                public void onResponse(Call<PriceAndPlansResponse> call, Response<PriceAndPlansResponse> response) {

                    try {
                        // A non-successful HTTP response with an error body is shown through its
                        // JSON "message" field. A body that fails to parse drops to the catch,
                        // which only hides the progress dialog.
                        if (response != null && !response.isSuccessful() && response.errorBody() != null) {
                            hideProgressDialog();
                            JSONObject jObjError = new JSONObject(response.errorBody().string());
                            showAlertDialog(null,
                                    jObjError.getString("message"),
                                    0,
                                    getString(R.string.button_ok),
                                    null,
                                    true,
                                    null);
                        } else {


                            // Success requires the body status "success", and the adapter is
                            // created only for a non-empty data list.
                            if (response.body() != null && response.body().getStatus().equals("success")) {
                                if (response.body().getData() != null && response.body().getData().size() > 0) {
                                    priceAndPlansData = response.body().getData();
                                    // Setting the adapter here is what fills the pager; until then
                                    // it shows no pages.
                                    pagerAdapter = new PriceAndPlansPagerAdapter(getSupportFragmentManager());
                                    priceAndPlansPager.setAdapter(pagerAdapter);
                                    hideProgressDialog();
                                } else {
                                    hideProgressDialog();
                                    showAlertDialog(null,
                                            getString(R.string.service_error),
                                            0,
                                            getString(R.string.button_ok),
                                            null,
                                            true,
                                            null);
                                }

                            } else {
                                hideProgressDialog();
                                showAlertDialog(null,
                                        getString(R.string.service_error),
                                        0,
                                        getString(R.string.button_ok),
                                        null,
                                        true,
                                        null);
                            }

                        }
                    } catch (Exception e) {
                        hideProgressDialog();
                        e.printStackTrace();
                    }

                }

                @Override
                public void onFailure(Call<PriceAndPlansResponse> call, Throwable t) {
                    // A network failure hides the progress dialog and shows no message.
                    hideProgressDialog();
                }
            });

        }


    }


    /**
     * Builds each plan page from the backend list entry at that position plus the billing-derived
     * monthly amounts and currency.
     */
    public class PriceAndPlansPagerAdapter extends FragmentStatePagerAdapter {


        public PriceAndPlansPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public Fragment getItem(int position) {
            // Uses the default locale with at most two fraction digits, e.g. an amount of 99 in
            // SEK becomes "99 SEK".
            NumberFormat nf = NumberFormat.getInstance();
            nf.setMaximumFractionDigits(2);

            Bundle b = new Bundle();
            // The page number passed to the fragment is 1-based.
            b.putInt("pageNo", position + 1);
            b.putSerializable("data", priceAndPlansData.get(position));
            // An amount the store has not given (yet) is left out, and its page shows no amount.
            if (premiumPlanAmount != null) b.putString("premiumPlanAmount", nf.format(premiumPlanAmount) + " " + currency);
            if (vipPlanAmount != null) b.putString("vipPlanAmount", nf.format(vipPlanAmount) + " " + currency);

            return BDPricesAndPlansFragment.newInstance(b);
        }

        @Override
        public int getCount() {
            // Fixed at three to match the tabs, so priceAndPlansData must hold at least three
            // entries.
            return 3;
        }

    }


}
