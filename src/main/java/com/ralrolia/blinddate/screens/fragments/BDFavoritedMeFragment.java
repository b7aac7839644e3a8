/*
 * Shows the users returned by BDApiClient.getFavoritedMe in a three-column grid, loading them page
 * by page. The first page is requested while the view is built, and later pages come from a scroll
 * listener once the user nears the end of the grid. The listener advances favorites_offset when
 * the item count grows and sets areItemsLoading when it starts a request. The response callback
 * appends results to userList and clears the flag on errors. The grid and a no-results layout swap
 * visibility depending on whether any users are loaded.
 */
package com.ralrolia.blinddate.screens.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ralrolia.blinddate.R;
import com.ralrolia.blinddate.adapters.FavoritedMeAdapter;
import com.ralrolia.blinddate.constants.BDConstants;
import com.ralrolia.blinddate.customcomponents.BDActivity;
import com.ralrolia.blinddate.customcomponents.BDFragments;
import com.ralrolia.blinddate.network.BDApiClient;
import com.ralrolia.blinddate.network.models.FavoriteUser;
import com.ralrolia.blinddate.network.models.FavoritesResponse;
import com.ralrolia.blinddate.screens.BDMainActivity;
import com.ralrolia.blinddate.utils.Utils;

import java.util.ArrayList;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class BDFavoritedMeFragment extends BDFragments implements View.OnClickListener {
    private RecyclerView recyclerView;
    private View layout_no_results;

    /**
     * Grows with every non-empty page and is handed to the adapter; the empty-state check uses its
     * full size.
     */
    private ArrayList<FavoriteUser> userList = new ArrayList<FavoriteUser>();
    /**
     * Number of items already shown, sent as the offset of the next request; only the scroll
     * listener advances it.
     */
    private int favorites_offset = 0;
    /**
     * Sent with every request as the second paging argument and never changed.
     */
    private int favorites_threshold = 50;

    private FavoritedMeAdapter favoritedMeAdapter;
    private GridLayoutManager gridLayoutManager;

    /**
     * Starts true because initializeView sends the first request before any scrolling.
     */
    private boolean areItemsLoading = true;
    /**
     * A new page is requested once no more than this many items remain below the visible ones.
     */
    private int visibleThreshold = 5;

    int visibleItemCount;
    int totalItemCount;
    int firstVisibleItem;

    public static BDFavoritedMeFragment newInstance() {
        return new BDFavoritedMeFragment();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_favorited_me, container, false);
        initializeView(view);

        // Google Analytics
        Utils.sendGoogleTracking(getActivity(), "Other-Favourite Screen");

        setNoResultsText(view, null, getActivity().getString(R.string.error_no_results_favorited_me));

        return view;
    }


    private void initializeView(View view) {
        gridLayoutManager = new GridLayoutManager(this.getContext(), 3);
        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(gridLayoutManager);

        layout_no_results = view.findViewById(R.id.layout_error_no_results);
        layout_no_results.setPadding(0, 0, 0, 0);

        // The adapter flag is true only for a non-empty plan that is neither "free" nor "Freemium"
        // in any letter case. If reading the preference throws, the flag stays false.
        boolean isVisible = false;

        try {

            String plan = BDConstants.sharedPrefUtils.getString(BDConstants.SHARED_PREF_KEY_MY_PLAN, "");
            if (plan.length() != 0 && !plan.equalsIgnoreCase("free") && !plan.equalsIgnoreCase("Freemium")) {
                isVisible = true;
            } else {
                isVisible = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        favoritedMeAdapter = new FavoritedMeAdapter(getActivity(), userList, isVisible);
        recyclerView.setAdapter(favoritedMeAdapter);

        // The first request goes out before the listener is attached, which matches the initial
        // true value of areItemsLoading.
        getFavoritedMe();
        addEndlessScrollListenerToRecyclerView();
    }

    private void addEndlessScrollListenerToRecyclerView() {
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // Upward scrolls and layout passes with a dy of 0 never trigger paging.
                if (dy > 0) {
                    visibleItemCount = recyclerView.getChildCount();
                    totalItemCount = gridLayoutManager.getItemCount();
                    firstVisibleItem = gridLayoutManager.findFirstVisibleItemPosition();

                    if (areItemsLoading) {
                        // A load counts as finished once the item count grows past the old offset,
                        // and the new count becomes the next offset. An empty page never grows the
                        // count, so the flag stays set until a failed request clears it.
                        if (totalItemCount > favorites_offset) {
                            areItemsLoading = false;
                            favorites_offset = totalItemCount;
                        }
                    }

                    // For example, with 50 items, 12 visible children and the first visible item
                    // at position 33, 50 - 12 = 38 and 33 + 5 = 38, so the next page is requested
                    // at offset 50. The flag can be set after the call because the reply arrives
                    // asynchronously.
                    if (!areItemsLoading && ((totalItemCount - visibleItemCount) <= (firstVisibleItem + visibleThreshold))) {
                        //show progressBar
                        getFavoritedMe();
                        areItemsLoading = true;
                    }
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button_drawer:
                ((BDMainActivity) getActivity()).toggleDrawer();
                break;
        }
    }

    // ----------------------------------------
    // ----------------------------------------
    // ------------ API Requests --------------
    // ----------------------------------------
    // ----------------------------------------

    private void getFavoritedMe() {
        // When getInstance returns null, no loading indicator is shown and no request is sent.
        if (BDApiClient.getInstance((BDActivity) getActivity(), BDMainActivity.layout_network_error_container, false) != null) {
            showInternalLoading();
            BDApiClient.getInstance((BDActivity) getActivity(), BDMainActivity.layout_network_error_container, false).getFavoritedMe(BDConstants.LANGUAGE, favorites_offset, favorites_threshold).enqueue(new Callback<FavoritesResponse>() {
                @Override
                public void onResponse(Call<FavoritesResponse> call, Response<FavoritesResponse> response) {
                    // Hidden before the isAdded check, so the indicator is cleared even when the
                    // rest of the reply is ignored.
                    hideInternalLoading();
                    // The user may have left the screen while the request was pending.
                    if (!isAdded()) return;
                    try {
                        // Error replies, non-"success" statuses and exceptions all clear
                        // areItemsLoading so that a later scroll can retry. A successful reply
                        // leaves the flag for the scroll listener to clear.
                        if (response != null && !response.isSuccessful() && response.errorBody() != null) {
                            areItemsLoading = false;
                            JSONObject jObjError = new JSONObject(response.errorBody().string());
                            ((BDActivity) getActivity()).showAlertDialog(null, jObjError.getString("message"), 0, getString(R.string.button_ok), null, true, null);
                        } else if (response.body() != null && response.body().getStatus().equals("success")) {

                            if (response.body().getData().getFavorites() != null && response.body().getData().getFavorites().size() > 0) {

                                userList.addAll(response.body().getData().getFavorites());

                                // The refresh is posted to the RecyclerView, so it runs on a later
                                // main-thread pass rather than inside this callback.
                                recyclerView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        favoritedMeAdapter.notifyDataSetChanged();
                                    }
                                });
                            }

                            // Checks the whole accumulated list, so an empty later page keeps the
                            // grid visible.
                            if (userList.size() == 0) {
                                recyclerView.setVisibility(View.GONE);
                                layout_no_results.setVisibility(View.VISIBLE);
                            } else {
                                recyclerView.setVisibility(View.VISIBLE);
                                layout_no_results.setVisibility(View.GONE);
                            }
                        } else {
                            areItemsLoading = false;
                            ((BDActivity) getActivity()).showAlertDialog(null, getString(R.string.service_error), 0, getString(R.string.button_ok), null, true, null);
                        }

                    } catch (Exception e) {
                        areItemsLoading = false;
                        hideInternalLoading();
                        ((BDActivity) getActivity()).showAlertDialog(null, getActivity().getString(R.string.service_error), 0, getString(R.string.button_ok), null, true, null);
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(Call<FavoritesResponse> call, Throwable t) {
                    // Clears the flag without an alert; the offset has not moved, so the next
                    // downward scroll near the end asks for the same offset again.
                    areItemsLoading = false;
                    hideInternalLoading();
                }
            });
        }
    }

}
