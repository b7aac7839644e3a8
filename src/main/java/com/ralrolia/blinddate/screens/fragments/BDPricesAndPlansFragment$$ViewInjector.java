/*
 * Binds the eight view fields of BDPricesAndPlansFragment to views found in its inflated layout,
 * and clears them again. inject looks up each id in source through the Finder, casts the view to
 * the field's type and assigns it; the plan button also gets a click handler that calls
 * buttonGetPlanClick. reset sets the same eight fields back to null so the fragment stops holding
 * the old views.
 */
package com.ralrolia.blinddate.screens.fragments;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.ralrolia.blinddate.R;

public class BDPricesAndPlansFragment$$ViewInjector<T extends com.ralrolia.blinddate.screens.fragments.BDPricesAndPlansFragment> implements ButterKnife.Injector<T> {
    /**
     * Each id is looked up as required, so a layout lacking any of these ids stops injection with
     * an error whose text names the field, and every field bound before it stays set.
     */
    @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
        View view;
        view = finder.findRequiredView(source, R.id.plan_amount, "field 'plan_amount'");
        target.plan_amount = (TextView) finder.castView(view, R.id.plan_amount, "field 'plan_amount'");
        view = finder.findRequiredView(source, R.id.layout_plan_details_container, "field 'layout_plan_details_container'");
        target.layout_plan_details_container = (LinearLayout) finder.castView(view, R.id.layout_plan_details_container, "field 'layout_plan_details_container'");
        view = finder.findRequiredView(source, R.id.plan_name, "field 'plan_name'");
        target.plan_name = (TextView) finder.castView(view, R.id.plan_name, "field 'plan_name'");
        view = finder.findRequiredView(source, R.id.button_get_plan, "field 'button_get_plan' and method 'buttonGetPlanClick'");
        target.button_get_plan = (Button) finder.castView(view, R.id.button_get_plan, "field 'button_get_plan'");
        // DebouncingOnClickListener drops taps that arrive while an earlier tap is still being
        // handled, so one quick double tap starts the plan screen only once.
        view.setOnClickListener(
                new DebouncingOnClickListener() {
                    @Override public void doClick(
                            View v
                    ) {
                        target.buttonGetPlanClick();
                    }
                });
        view = finder.findRequiredView(source, R.id.layout_main, "field 'layout_main'");
        target.layout_main = (LinearLayout) finder.castView(view, R.id.layout_main, "field 'layout_main'");
        view = finder.findRequiredView(source, R.id.popular, "field 'popular'");
        target.popular = (TextView) finder.castView(view, R.id.popular, "field 'popular'");
        view = finder.findRequiredView(source, R.id.txtFrom, "field 'txtFrom'");
        target.txtFrom = (TextView) finder.castView(view, R.id.txtFrom, "field 'txtFrom'");
        // The view id is current_plan while the field is imag_current_plan; the message strings
        // use the field name.
        view = finder.findRequiredView(source, R.id.current_plan, "field 'imag_current_plan'");
        target.imag_current_plan = (ImageView) finder.castView(view, R.id.current_plan, "field 'imag_current_plan'");
    }

    /**
     * Nulls exactly the fields inject set, no more and no fewer, so the two lists must change
     * together.
     */
    @Override public void reset(T target) {
        target.plan_amount = null;
        target.layout_plan_details_container = null;
        target.plan_name = null;
        target.button_get_plan = null;
        target.layout_main = null;
        target.popular = null;
        target.txtFrom = null;
        target.imag_current_plan = null;
    }
}
