/*
 * Shows visitor users returned by the server in a three-column grid, loaded one page at a time.
 * Creating the view builds the grid, requests the first page and attaches a scroll listener that
 * requests more pages near the end of the list. It also asks the chat socket to clear the visitor
 * count. userList is shared by the adapter and the response callback, which appends each page.
 * visitorsOffset and areItemsLoading are shared by the scroll listener and the callbacks to decide
 * when the next page is fetched and from which position.
 */
package com.ralrolia.blinddate.screens.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.ralrolia.blinddate.R;
import com.ralrolia.blinddate.adapters.VisitorsAdapter;
import com.ralrolia.blinddate.constants.BDConstants;
import com.ralrolia.blinddate.customcomponents.BDActivity;
import com.ralrolia.blinddate.customcomponents.BDFragments;
import com.ralrolia.blinddate.events.VisitorsEvent;
import com.ralrolia.blinddate.network.BDApiClient;
import com.ralrolia.blinddate.network.models.VisitorUser;
import com.ralrolia.blinddate.network.models.VisitorsResponse;
import com.ralrolia.blinddate.screens.BDMainActivity;
import com.ralrolia.blinddate.service.BDChatService;
import com.ralrolia.blinddate.utils.Utils;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class BDVisitorsFragment extends BDFragments implements View.OnClickListener {
    private GridLayoutManager gridLayoutManager;
    private RecyclerView recyclerView;
    private View layout_no_results;
    private ArrayList<VisitorUser> userList = new ArrayList<VisitorUser>();
    private VisitorsAdapter visitorsAdapter;
    /**
     * visitorsOffset is the position the next page starts from, and visitors_threshold is the page
     * size of 50 sent with every request.
     */
    private int visitorsOffset = 0, visitors_threshold = 50;
    /**
     * True while a page is expected. It starts true because the first page is requested as the
     * view is created.
     */
    private boolean areItemsLoading = true;
    /**
     * Number of rows left below the visible ones at which the next page is requested.
     */
    private int visibleThreshold = 5;
    int firstVisibleItem, visibleItemCount, totalItemCount;


    public BDVisitorsFragment() {

    }

    public static BDVisitorsFragment newInstance() {
        BDVisitorsFragment fragment = new BDVisitorsFragment();
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_visitors, container, false);

        initializeView(view);

        Utils.sendGoogleTracking(getActivity(), "Visitor Screen");

        setNoResultsText(view, null, getActivity().getString(R.string.error_no_results_visitors));

        return view;
    }

    private void initializeView(View view) {
        gridLayoutManager = new GridLayoutManager(getContext(), 3);
        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(gridLayoutManager);

        layout_no_results = view.findViewById(R.id.layout_error_no_results);

        visitorsAdapter = new VisitorsAdapter(getActivity(), userList);
        recyclerView.setAdapter(visitorsAdapter);

        handleToolbar(view);

        // The first request goes out with offset 0, before the scroll listener is attached.
        getVisitors();

        addEndlessScrollListenerToRecyclerView();

        clearVisitorsCount();
    }

    private void clearVisitorsCount() {
        // Runs only when the chat service is running and its socket is connected; otherwise the
        // count is left as is. It emits clear_count for the last-visitors module with the stored
        // user id, or an empty string if none is stored, then posts a VisitorsEvent of 0 on the
        // default EventBus.
        if (Utils.isMyServiceRunning(getActivity(), BDChatService.class) && BDChatService.mSocket != null && BDChatService.mSocket.connected()) {

            try {
                JSONObject visitorsObj = new JSONObject();
                visitorsObj.put("module", "last-visitors");
                visitorsObj.put("user_id", BDConstants.sharedPrefUtils.getString(BDConstants.SHARED_PREF_KEY_MY_ID, ""));
                BDChatService.mSocket.emit("clear_count", visitorsObj);
                EventBus.getDefault().post(new VisitorsEvent(0));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private void addEndlessScrollListenerToRecyclerView() {
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                //Check for scroll down
                if (dy > 0) {
                    visibleItemCount = recyclerView.getChildCount();
                    totalItemCount = gridLayoutManager.getItemCount();
                    firstVisibleItem = gridLayoutManager.findFirstVisibleItemPosition();

                    // A page has arrived once the item count passes the saved offset. The flag
                    // then clears and the offset moves to the new count, so a first page of 50
                    // makes the next request start at 50. An empty page leaves the count at the
                    // offset and the flag stays true, so no further pages are requested.
                    if (areItemsLoading && (totalItemCount > visitorsOffset)) {
                        areItemsLoading = false;
                        visitorsOffset = totalItemCount;

                    }
                    // Requests the next page when the rows below the visible window fall within
                    // visibleThreshold. For example, 50 items with 12 visible and the first
                    // visible at 35 gives 38 <= 40, which triggers a request.
                    if (!areItemsLoading && (totalItemCount - visibleItemCount) <= (firstVisibleItem + visibleThreshold)) {
                        getVisitors();
                        areItemsLoading = true;
                    }
                }
            }
        });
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
            default:
                break;
        }
    }


    public void getVisitors() {

        if (BDApiClient.getInstance((BDActivity) getActivity(), BDMainActivity.layout_network_error_container, false) == null) {
            return;
        }

        // The internal loading indicator is hidden again by both callbacks.
        showInternalLoading();

        BDApiClient.getInstance((BDActivity) getActivity(), BDMainActivity.layout_network_error_container, false).getVisitors(BDConstants.LANGUAGE, visitorsOffset, visitors_threshold)
                .enqueue(new Callback<VisitorsResponse>() {
                    @Override
                    public void onResponse(Call<VisitorsResponse> call, Response<VisitorsResponse> response) {
                        hideInternalLoading();
                        // The user may have left the screen while the request was pending.
                        if (!isAdded()) return;

                        try {

                            // Error paths clear areItemsLoading without moving the offset, so the
                            // next downward scroll requests the same page again.
                            if (response != null && !response.isSuccessful() && response.errorBody() != null) {
                                areItemsLoading = false;
                                JSONObject jObjError = new JSONObject(response.errorBody().string());
                                ((BDActivity) getActivity()).showAlertDialog(null, jObjError.getString("message"), 0, getString(R.string.button_ok), null, true, null);
                            } else if (response.body() != null && response.body().getStatus().equals("success")) {

                                // Each non-empty page is appended to userList, which the adapter
                                // shares, and the adapter refresh is posted to the grid's message
                                // queue.
                                if (response.body().getData().getVisitors() != null && response.body().getData().getVisitors().size() > 0) {
                                    userList.addAll(response.body().getData().getVisitors());

                                    recyclerView.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            visitorsAdapter.notifyDataSetChanged();
                                        }
                                    });
                                }

                                // The empty-state view appears only when no visitors have been
                                // loaded across all pages so far.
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
                    public void onFailure(Call<VisitorsResponse> call, Throwable t) {
                        // A network failure likewise lets the next downward scroll retry the same
                        // page, without showing an alert.
                        areItemsLoading = false;
                        hideInternalLoading();
                    }
                });
    }
}
