/*
 * Binds the plans screen's views and clicks to a BDPriceAndPlansActivity. inject looks up each
 * required view by id from the source, casts it and stores it in the target's field. It also
 * attaches debouncing click listeners that call freemiumClick, premiumClick, vipClick and
 * backClick. reset clears the view fields once the views are no longer needed.
 */
package com.ralrolia.blinddate.screens;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.ralrolia.blinddate.R;

public class BDPriceAndPlansActivity$$ViewInjector<T extends BDPriceAndPlansActivity> implements ButterKnife.Injector<T> {
    /**
     * Every lookup is required, so a layout without one of these ids fails injection; the
     * description string names the field or method in that error.
     */
    public void inject(ButterKnife.Finder finder, final T target, Object source) {
        View view = (View) finder.findRequiredView(source, R.id.text_header, "field 'text_header'");
        target.text_header = (TextView) finder.castView(view, R.id.text_header, "field 'text_header'");
        view = (View) finder.findRequiredView(source, R.id.text_freemium, "field 'text_freemium' and method 'freemiumClick'");
        target.text_freemium = (TextView) finder.castView(view, R.id.text_freemium, "field 'text_freemium'");
        // DebouncingOnClickListener ignores clicks that follow too closely, so rapid taps are not
        // delivered as repeated calls.
        view.setOnClickListener(new DebouncingOnClickListener() {
            public void doClick(View view) {
                target.freemiumClick();
            }
        });
        view = (View) finder.findRequiredView(source, R.id.text_premium, "field 'text_premium' and method 'premiumClick'");
        target.text_premium = (TextView) finder.castView(view, R.id.text_premium, "field 'text_premium'");
        view.setOnClickListener(new DebouncingOnClickListener() {
            public void doClick(View view) {
                target.premiumClick();
            }
        });
        view = (View) finder.findRequiredView(source, R.id.text_vip, "field 'text_vip' and method 'vipClick'");
        target.text_vip = (TextView) finder.castView(view, R.id.text_vip, "field 'text_vip'");
        view.setOnClickListener(new DebouncingOnClickListener() {
            public void doClick(View view) {
                target.vipClick();
            }
        });
        view = (View) finder.findRequiredView(source, R.id.layout_network_error_container, "field 'layout_network_error_container'");
        target.layout_network_error_container = (LinearLayout) finder.castView(view, R.id.layout_network_error_container, "field 'layout_network_error_container'");
        view = (View) finder.findRequiredView(source, R.id.prices_and_plans_pager, "field 'priceAndPlansPager'");
        target.priceAndPlansPager = (ViewPager) finder.castView(view, R.id.prices_and_plans_pager, "field 'priceAndPlansPager'");
        // The back button is bound only for its click, so no field holds it.
        view = (View) finder.findRequiredView(source, R.id.button_back, "method 'backClick'");
        view.setOnClickListener(new DebouncingOnClickListener() {
            public void doClick(View view) {
                target.backClick();
            }
        });
    }

    /**
     * Only the view fields are nulled; the listeners set in inject stay on the views.
     */
    public void reset(T target) {
        target.text_header = null;
        target.text_freemium = null;
        target.text_premium = null;
        target.text_vip = null;
        target.layout_network_error_container = null;
        target.priceAndPlansPager = null;
    }
}
