/*
 * Shows one plan card whose look depends on pageNo from its arguments: 1 is blue with no buy
 * button, 2 is pink, and any other value is yellow. onCreate reads the page number, plan data and
 * two amount strings from the arguments. onCreateView inflates and binds the views, then initUI
 * fills the name, the amount and one row per feature text, and pageContent applies colours and the
 * current-plan ribbon. pageContent runs again in onResume, so the ribbon follows the plan saved in
 * shared preferences. The buy button opens the month chooser for this plan's price.
 */
package com.ralrolia.blinddate.screens.fragments;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.ralrolia.blinddate.R;
import com.ralrolia.blinddate.constants.BDConstants;
import com.ralrolia.blinddate.customcomponents.BDFragments;
import com.ralrolia.blinddate.network.models.PriceAndPlansData;
import com.ralrolia.blinddate.screens.BDChooseMonthsActivity;

public class BDPricesAndPlansFragment extends BDFragments {

    private View rootView;
    private PriceAndPlansData priceAndPlansData;


    @InjectView(R.id.layout_main)
    LinearLayout layout_main;
    @InjectView(R.id.layout_plan_details_container)
    LinearLayout layout_plan_details_container;
    @InjectView(R.id.current_plan)
    ImageView imag_current_plan;

    @InjectView(R.id.plan_name)
    TextView plan_name;
    @InjectView(R.id.plan_amount)
    TextView plan_amount;
    @InjectView(R.id.popular)
    TextView popular;
    @InjectView(R.id.txtFrom)
    TextView txtFrom;
    @InjectView(R.id.button_get_plan)
    Button button_get_plan;

    /**
     * Replaced in onCreate; 1 and 2 pick their own styling, and every other value takes the yellow
     * branch of pageContent.
     */
    private int pageNo = 0;

    String premiumPlanAmount;
    String vipPlanAmount;
    String currentPlan;

    /**
     * Arguments carry "pageNo", "data", "premiumPlanAmount" and "vipPlanAmount"; onCreate reads
     * them back under those keys.
     */
    public static BDPricesAndPlansFragment newInstance(Bundle bundle) {
        BDPricesAndPlansFragment fragment = new BDPricesAndPlansFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A bundle without "pageNo" gives 1, the blue page.
        pageNo = getArguments().getInt("pageNo", 1);
        // Must be non-null, because initUI and the click handler call it without checking.
        priceAndPlansData = (PriceAndPlansData) getArguments().getSerializable("data");
        premiumPlanAmount = getArguments().getString("premiumPlanAmount");
        vipPlanAmount = getArguments().getString("vipPlanAmount");

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_prices_and_plans, container, false);
        ButterKnife.inject(this, rootView);
        initUI();

        pageContent();
        return rootView;
    }

    public void pageContent() {
        // An unset preference reads as "", which matches no plan, so no page shows the ribbon.
        currentPlan = BDConstants.sharedPrefUtils.getString(BDConstants.SHARED_PREF_KEY_MY_PLAN, "");
        if (pageNo == 1) {
            layout_main.setBackgroundResource(R.drawable.price_and_plans_bg_blue);
            button_get_plan.setBackgroundResource(R.drawable.price_and_plans_button_blue);
            // pageContent runs after initUI, so on page 1 the GONE set there becomes INVISIBLE;
            // the button keeps its space but cannot be seen or tapped.
            button_get_plan.setVisibility(View.INVISIBLE);


            popular.setVisibility(View.INVISIBLE);
            txtFrom.setVisibility(View.INVISIBLE);

            // Page 1 counts both "free" and "freemium", compared without case, as its plan.
            if (currentPlan.equalsIgnoreCase("free") || currentPlan.equalsIgnoreCase("freemium")) {
                imag_current_plan.setVisibility(View.VISIBLE);
            } else {
                imag_current_plan.setVisibility(View.GONE);
            }


        } else if (pageNo == 2) {
            layout_main.setBackgroundResource(R.drawable.price_and_plans_bg_pink);
            button_get_plan.setBackgroundResource(R.drawable.price_and_plans_button_pink);
            popular.setText(getString(R.string.choose_months_popular_text));

            if (currentPlan.equalsIgnoreCase("premium")) {
                imag_current_plan.setVisibility(View.VISIBLE);
            } else {
                imag_current_plan.setVisibility(View.GONE);
            }
        } else {
            // Any pageNo other than 1 or 2 lands here, including 3 for the VIP amount.
            layout_main.setBackgroundResource(R.drawable.price_and_plans_bg_yellow);
            button_get_plan.setBackgroundResource(R.drawable.price_and_plans_button_yellow);
            popular.setText(getString(R.string.choose_months_most_attention_text));

            if (currentPlan.equalsIgnoreCase("vip")) {
                imag_current_plan.setVisibility(View.VISIBLE);

            } else {
                imag_current_plan.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-reading the saved plan on every resume moves the ribbon when the plan changed on
        // another screen.
        pageContent();
    }

    private void initUI() {
        // Any language other than English, compared without case, gets the alternative ribbon
        // drawable.
        if (!BDConstants.LANGUAGE.equalsIgnoreCase(BDConstants.LANGUAGE_ENGLISH)) {
            imag_current_plan.setImageResource(R.drawable.current_plan_ribbon_sv);
        } else {
            imag_current_plan.setImageResource(R.drawable.current_plan_ribbon);
        }


        plan_name.setText(priceAndPlansData.getName());
        if (pageNo == 1) {
            button_get_plan.setVisibility(View.GONE);
        }

        // Page 1 sets no amount and keeps the layout's own text; a page number other than 2 or 3
        // gets no amount either.
        if (pageNo == 2) {
            plan_amount.setText(premiumPlanAmount);
        } else if (pageNo == 3) {
            plan_amount.setText(vipPlanAmount);
        }

        // Only an exact match with the Swedish constant picks the sv list; every other language
        // falls back to the en list. A null list adds no rows.
        if (BDConstants.LANGUAGE.equals(BDConstants.LANGUAGE_SWEDISH)) {
            if (priceAndPlansData.getFeature_texts() != null && priceAndPlansData.getFeature_texts().getSv() != null) {
                for (String plan_details : priceAndPlansData.getFeature_texts().getSv()) {
                    addView(plan_details);
                }
            }
        } else {
            if (priceAndPlansData.getFeature_texts() != null && priceAndPlansData.getFeature_texts().getEn() != null) {
                for (String plan_details : priceAndPlansData.getFeature_texts().getEn()) {
                    addView(plan_details);
                }
            }
        }

    }

    /**
     * Inflates with a null parent, so the row takes no layout params from the container until
     * addView. Any exception leaves that one row out and the loop goes on with the next text.
     */
    private void addView(String details) {
        try {
            @SuppressLint("InflateParams") View view = getActivity().getLayoutInflater().inflate(R.layout.layout_plans_instructions, null);
            TextView text_instructions = (TextView) view.findViewById(R.id.text_instructions);

            text_instructions.setText(details);
            layout_plan_details_container.addView(view);
        } catch (Exception e) {

        }
    }

    /**
     * Nothing happens when the plan has no price. Otherwise the price object and plan name go to
     * BDChooseMonthsActivity under "priceData" and "planName", which slides up while this screen
     * stays still.
     */
    @OnClick(R.id.button_get_plan)
    void buttonGetPlanClick() {
        if (priceAndPlansData.getPrice() != null) {
            Intent inActivityChooseMonths = new Intent(getActivity(), BDChooseMonthsActivity.class);
            Bundle bundle = new Bundle();
            bundle.putSerializable("priceData", priceAndPlansData.getPrice());
            bundle.putString("planName", priceAndPlansData.getName());
            inActivityChooseMonths.putExtras(bundle);
            startActivity(inActivityChooseMonths);
            getActivity().overridePendingTransition(R.anim.anim_slide_up, R.anim.anim_none);
        }
    }
}
