/*
 * Shows the user's activity points: a toolbar whose drawer button toggles the main activity's
 * drawer, a list of points earned today, and a striped progress header of total points against a
 * fixed 5000. onCreateView builds the view and starts the points request straight away, and the
 * callback fills the list and the header through the root view passed along. Loading indicators
 * come from BDFragments and error alerts from the host BDActivity, and the drawer and error
 * container come from BDMainActivity, so the fragment is meant to live in that activity.
 */
package com.ralrolia.blinddate.screens.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralrolia.blinddate.R;
import com.ralrolia.blinddate.adapters.ActivityPointsAdapter;
import com.ralrolia.blinddate.customcomponents.BDActivity;
import com.ralrolia.blinddate.customcomponents.BDFragments;
import com.ralrolia.blinddate.customcomponents.customprogressbar.StripedProgressBar;
import com.ralrolia.blinddate.network.BDApiClient;
import com.ralrolia.blinddate.network.models.ActivityPointsResponse;
import com.ralrolia.blinddate.screens.BDMainActivity;
import com.ralrolia.blinddate.utils.Utils;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class BDActivityPointsFragment extends BDFragments implements View.OnClickListener {

    private RecyclerView recyclerView;
    private ActivityPointsAdapter activityPointsAdapter;

    public static BDActivityPointsFragment newInstance() {
        BDActivityPointsFragment fragment = new BDActivityPointsFragment();
        return fragment;
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_activity_points, container, false);
        initializeView(view);
        Utils.sendGoogleTracking(getActivity(), "Activity-Points Screen");
        return view;
    }

    private void initializeView(View view) {
        handleToolbar(view);
        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view_activity_points);
        getActivityPoints(view);
    }

    private void handleHeader(View view, int points, int total) {
        // Points are scaled by 100 and then divided using integer math, so 1250 of 5000 gives 25.
        // A points value above total gives more than 100.
        int percent = points * 100 / total;
        StripedProgressBar main_progress = (StripedProgressBar) view.findViewById(R.id.progress_main_blue);
        main_progress.setProgress(percent);
        TextView headerTextView = (TextView) view.findViewById(R.id.text_activity_points_main);
        // The header string is formatted with the earned points first and the total second.
        headerTextView.setText(getString(R.string.text_activity_points_header_1, points, total));
    }

    private void handleToolbar(View view) {
        ImageView imageDrawer = (ImageView) view.findViewById(R.id.button_drawer);
        imageDrawer.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button_drawer:
                ((BDMainActivity) getActivity()).toggleDrawer();
                break;
        }
    }

    private void getActivityPoints(final View view) {
        // A null client means no loading indicator and no request. The error container is
        // BDMainActivity's static field.
        if (BDApiClient.getInstance((BDActivity) getActivity(), BDMainActivity.layout_network_error_container, false) != null) {
            showInternalLoading();
            BDApiClient.getInstance((BDActivity) getActivity(), BDMainActivity.layout_network_error_container, false).getActivityPoints().enqueue(new Callback<ActivityPointsResponse>() {
                @Override
                public void onResponse(Call<ActivityPointsResponse> call, Response<ActivityPointsResponse> response) {
                    hideInternalLoading();
                    // The user may have left the screen while the request was pending.
                    if (!isAdded()) return;
                    try {
                        // A non-2xx reply with an error body shows its JSON "message". Parse
                        // failures fall through to the generic alert in the catch.
                        if (response != null && response.isSuccessful() == false && response.errorBody() != null) {
                            JSONObject jObjError = new JSONObject(response.errorBody().string());
                            ((BDActivity) getActivity()).showAlertDialog(null, jObjError.getString("message"), 0, getString(R.string.button_ok), null, true, null);
                        } else if (response.body() != null && response.body().getStatus().equals("success")) {
                            // The list is set up only when today's entries exist and are
                            // non-empty. Otherwise the recycler keeps no adapter, but the header
                            // below is still updated.
                            if (response.body().getData().getToday_earned_points() != null && response.body().getData().getToday_earned_points().size() > 0) {
                                final LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
                                activityPointsAdapter = new ActivityPointsAdapter(getActivity(), response.body().getData().getToday_earned_points());
                                recyclerView.setHasFixedSize(true);
                                recyclerView.setNestedScrollingEnabled(false);
                                recyclerView.setLayoutManager(layoutManager);
                                recyclerView.setAdapter(activityPointsAdapter);
                                layoutManager.requestLayout();
                            }
                            // The total earned points are shown against the fixed goal of 5000.
                            handleHeader(view, response.body().getData().getTotal_earned_points(), 5000);
                        } else {
                            ((BDActivity) getActivity()).showAlertDialog(null, getString(R.string.service_error), 0, getString(R.string.button_ok), null, true, null);
                        }
                    } catch (Exception e) {
                        // Covers null data and parse errors. Loading is hidden again before the
                        // generic alert is shown.
                        hideInternalLoading();
                        ((BDActivity) getActivity()).showAlertDialog(null, getActivity().getString(R.string.service_error), 0, getString(R.string.button_ok), null, true, null);
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(Call<ActivityPointsResponse> call, Throwable t) {
                    // On failure the loading indicator is only hidden, and no alert is shown.
                    hideInternalLoading();
                }
            });
        }
    }
}
