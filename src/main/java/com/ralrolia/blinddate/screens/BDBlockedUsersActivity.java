/*
 * Shows the user's blocked users as a paged list in a RecyclerView and loads each page from the
 * API client. onCreate sets up the views, attaches a scroll listener and requests the first page.
 * The listener requests more pages near the end of the list, using blockListOffset and
 * areItemsLoading as paging state that it shares with the request callbacks. Each response adds to
 * userList, refreshes the adapter and shows or hides the empty-state view. A BDHoursEvent reloads
 * the list from offset zero.
 */
package com.ralrolia.blinddate.screens;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralrolia.blinddate.R;
import com.ralrolia.blinddate.adapters.BlockListAdapter;
import com.ralrolia.blinddate.constants.BDConstants;
import com.ralrolia.blinddate.customcomponents.BDActivity;
import com.ralrolia.blinddate.events.BDHoursEvent;
import com.ralrolia.blinddate.network.BDApiClient;
import com.ralrolia.blinddate.network.models.BlockListResponse;
import com.ralrolia.blinddate.network.models.BlockListUsers;
import com.ralrolia.blinddate.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Class represents the blocked users list.
 */
public class BDBlockedUsersActivity extends BDActivity implements View.OnClickListener {
    private RecyclerView recyclerView;

    private BlockListAdapter blockListAdapter;

    /**
     * Given to the adapter at creation; responses change this list in place and then notify the
     * adapter instead of handing it a new list.
     */
    private List<BlockListUsers> userList;

    private LinearLayoutManager layoutManager;

    /**
     * Offset sent with each request, meaning the number of items already loaded; the scroll
     * listener moves it up to the item count once that count has grown, and a clear-list load
     * resets it to zero.
     */
    private int blockListOffset = 0;

    /**
     * Page size sent as the limit of every request.
     */
    private int blockListPageSize = 50;

    /**
     * True while a page is awaited, and it starts true for the first request made in onCreate and
     * for each clear-list load; the scroll listener clears it once the item count passes
     * blockListOffset, and onFailure clears it so a later scroll can retry.
     */
    private boolean areItemsLoading = true;

    /**
     * How close to the end, in items, the first visible item may get before the next page is
     * requested.
     */
    private int visibleThreshold = 5;

    /**
     * Layout snapshot taken again on every downward scroll.
     */
    int firstVisibleItem, visibleItemCount, totalItemCount;

    private View layout_no_results;

    private LinearLayout layout_network_error_container;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_blocked_list);
        // Header and message for the empty-state view that handleNoBlockedUsersText shows or
        // hides.
        setNoResultsText(getString(R.string.error_no_results_blocklist_header), getString(R.string.error_no_results_blocklist));
        initUI();
        Utils.sendGoogleTracking(this, "Block-List Screen");
        // The listener is attached before the first load, which fetches offset 0 without clearing
        // the list.
        addEndlessScrollListenerToRecyclerView();
        getBlockList(false);
    }

    private void initUI() {
        recyclerView = (RecyclerView) findViewById(R.id.recycler_view_blocklist);
        layout_network_error_container = (LinearLayout) findViewById(R.id.layout_network_error_container);
        layout_no_results = findViewById(R.id.layout_error_no_results);
        ((TextView) findViewById(R.id.text_header)).setText(getString(R.string.header_fragment_activity_blocked_users));
        findViewById(R.id.button_back).setOnClickListener(this);
        layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        userList = new ArrayList<>();
        blockListAdapter = new BlockListAdapter(this, userList);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(blockListAdapter);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.button_back:
                onBackPressed();
                break;
            default:
                break;
        }
    }

    /**
     * Add an onscroll listener to recyclerview and load the next set of blocked users if scrolled down.
     *
     */
    private void addEndlessScrollListenerToRecyclerView() {
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Only downward scrolls can trigger paging; upward scrolls and callbacks with a dy
                // of 0 do nothing.
                if (dy > 0) //check for scroll down
                {
                    visibleItemCount = recyclerView.getChildCount();
                    totalItemCount = layoutManager.getItemCount();
                    firstVisibleItem = layoutManager.findFirstVisibleItemPosition();
                    // A page counts as arrived once the item count is higher than the stored
                    // offset: after the first 50 users, 50 > 0, so loading ends and the offset
                    // becomes 50; an empty page leaves the count unchanged, so loading never ends
                    // and no further page is requested.
                    if (areItemsLoading) {
                        if (totalItemCount > blockListOffset) {
                            areItemsLoading = false;
                            blockListOffset = totalItemCount;
                        }
                    }
                    // Near-end test, for example with 50 items, 10 of them visible and the first
                    // visible at 36: 50 - 10 = 40 <= 36 + 5 = 41, so the page at offset 50 is
                    // requested.
                    if (!areItemsLoading && (totalItemCount - visibleItemCount)
                            <= (firstVisibleItem + visibleThreshold)) {
                        // End has been reached
                        getBlockList(false);
                        // Set after the request is queued, so further scroll callbacks do not ask
                        // for the same page again before the item count grows.
                        areItemsLoading = true;
                    }
                }
            }
        });
    }

    /**
     * @param isClearList to check whether to clear the existing list or not.
     */
    public void getBlockList(final boolean isClearList) {
        // A clear-list load starts again at the first page, and counts as loading like the first
        // request; the old items stay on screen until a successful response clears them.
        if (isClearList) {
            blockListOffset = 0;
            areItemsLoading = true;
        }
        // When getInstance returns null, no request is made and no progress dialog appears.
        if (BDApiClient.getInstance(this, layout_network_error_container, false) != null) {
            showProgressDialog(null, false, false, null);
            BDApiClient.getInstance(this, layout_network_error_container, false).getBlockList(BDConstants.LANGUAGE, blockListOffset, blockListPageSize).
                    enqueue(new retrofit2.Callback<BlockListResponse>() {
                        @Override
                        public void onResponse(Call<BlockListResponse> call, Response<BlockListResponse> response) {
                            hideProgressDialog();
                            try {
                                // A failed HTTP response shows the message field of its JSON error
                                // body; a body without that field throws and ends in the catch
                                // below.
                                if (response != null && !response.isSuccessful() && response.errorBody() != null) {
                                    JSONObject jObjError = new JSONObject(response.errorBody().string());
                                    showAlertDialog(null, jObjError.getString("message"), 0, getString(R.string.button_ok),
                                            null, true, null);
                                } else if (response != null && response.body() != null && response.body().getStatus().equals("success")) {
                                    if (response.body().getData().getUsers() != null) {
                                        if (isClearList) {
                                            userList.clear();
                                        }
                                        userList.addAll(response.body().getData().getUsers());
                                        // The adapter refresh is posted to the RecyclerView's
                                        // message queue rather than run inside this callback.
                                        recyclerView.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                blockListAdapter.notifyDataSetChanged();
                                            }
                                        });
                                        handleNoBlockedUsersText();
                                    } else {
                                        handleNoBlockedUsersText();
                                    }
                                } else {
                                    // Any other body, including one with a non-success status,
                                    // updates the empty state and shows the generic service error.
                                    handleNoBlockedUsersText();
                                    showAlertDialog(null, getString(R.string.service_error), 0, getString(R.string.button_ok),
                                            null, true, null);
                                }
                            } catch (Exception e) {
                                // Parse failures and null fields in the body end up here, with the
                                // empty state updated and the generic error shown.
                                handleNoBlockedUsersText();
                                hideProgressDialog();
                                showAlertDialog(null, getString(R.string.service_error), 0, getString(R.string.button_ok),
                                        null, true, null);
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onFailure(Call<BlockListResponse> call, Throwable t) {
                            // Clearing the flag lets the next near-end scroll send the same
                            // request again with the unchanged offset; no error is shown to the
                            // user.
                            areItemsLoading = false;
                            hideProgressDialog();
                        }
                    });
        }
    }

    private void handleNoBlockedUsersText() {
        // The empty-state view appears only when no users are loaded, whatever the cause.
        if (userList != null && userList.size() > 0) {
            layout_no_results.setVisibility(View.GONE);
        } else {
            layout_no_results.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // A fade animation replaces the default exit transition.
        overridePendingTransition(R.anim.anim_fade_in, R.anim.anim_fade_out);
    }

    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(BDHoursEvent event) {
        // The dialog appears only while this screen is visible, but the list reloads from offset 0
        // in either case, and any exception from the reload is ignored.
        if (getActivityVisibility()) {
            Utils.showBDHourDialog(this, event);
        }
        try {
            getBlockList(true);
        } catch (Exception e) {
        }
    }
}
