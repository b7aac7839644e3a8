/*
 * Base fragment that subscribes to EventBus from onCreate (and again whenever its view is
 * recreated) until onDestroyView, toggles a loading overlay found by R.id.layout_loading, and
 * fills a no-results panel. Subclasses are expected to include those view ids in their layouts.
 */
package com.ralrolia.blinddate.customcomponents;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import com.ralrolia.blinddate.R;
import com.ralrolia.blinddate.events.BDHoursEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * This is the Base Fragment class of the application which provides all the commonly required utilities by the Fragments
 */
public class BDFragments extends Fragment {

    /**
     * Found in the root view on first use and then cached until the view is destroyed.
     */
    public View loadingView;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // EventBus rejects a registration from a class with no @Subscribe method. The empty
        // onEvent below gives every subclass one.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A view recreated from the back stack comes without a new onCreate.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        EventBus.getDefault().unregister(this);
        loadingView = null;
    }

    protected void showInternalLoading() {
        try {
            if (loadingView == null) {
                // getView() is null before onCreateView and after onDestroyView. The resulting
                // exception is printed and the overlay is left unchanged.
                loadingView = getView().findViewById(R.id.layout_loading);
            }
            loadingView.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void hideInternalLoading() {
        try {
            if (loadingView == null) {
                loadingView = getView().findViewById(R.id.layout_loading);
            }
            // Failures here are silently ignored, unlike in showInternalLoading.
            loadingView.setVisibility(View.GONE);
        } catch (Exception e) {
        }
    }

    /**
     * Unlike the activity version, empty input resets the panel. A null or empty header falls back
     * to the error_no_results string, and an empty description hides its view.
     */
    public void setNoResultsText(View view, String header, String desc) {
        try {
            if (header != null && header.length() > 0) {
                (((TextView) view.findViewById(R.id.error_no_results_header))).setText(header + "");
            } else {
                (((TextView) view.findViewById(R.id.error_no_results_header))).setText(view.getContext().getString(R.string.error_no_results));

            }
            if (desc != null && desc.length() > 0) {
                (view.findViewById(R.id.error_no_results_desc)).setVisibility(View.VISIBLE);
                (((TextView) view.findViewById(R.id.error_no_results_desc))).setText(desc + "");
            } else {
                (view.findViewById(R.id.error_no_results_desc)).setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    // Default no-op subscriber; subclasses may override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(BDHoursEvent event) {

    }
}
