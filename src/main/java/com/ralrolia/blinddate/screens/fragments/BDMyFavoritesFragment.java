/*
 * Shows the user's favorites in a three-column grid and loads them from the API one page at a
 * time. getFavorites asks for favorites_threshold items starting at favorites_offset and appends
 * the results to userList, the list handed to the adapter. It then switches between the grid and
 * the no-results layout. The scroll listener moves the offset up to the adapter's item count once
 * a page has arrived, and asks for the next page near the end. A FavoritesEvent clears everything
 * and reloads from offset zero. The areItemsLoading flag is shared by the listener, the request
 * callbacks and the event handler.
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
import com.ralrolia.blinddate.adapters.MyFavoritesAdapter;
import com.ralrolia.blinddate.constants.BDConstants;
import com.ralrolia.blinddate.customcomponents.BDActivity;
import com.ralrolia.blinddate.customcomponents.BDFragments;
import com.ralrolia.blinddate.events.FavoritesEvent;
import com.ralrolia.blinddate.network.BDApiClient;
import com.ralrolia.blinddate.network.models.FavoriteUser;
import com.ralrolia.blinddate.network.models.FavoritesResponse;
import com.ralrolia.blinddate.screens.BDMainActivity;
import com.ralrolia.blinddate.utils.Utils;

import java.util.ArrayList;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class BDMyFavoritesFragment extends BDFragments implements View.OnClickListener {

  /**
   * Builds the fragment with no arguments bundle, since nothing is passed in.
   */
  public static BDMyFavoritesFragment newInstance() {
    BDMyFavoritesFragment fragment = new BDMyFavoritesFragment();
    return fragment;
  }

  private RecyclerView recyclerView;
  private GridLayoutManager gridLayoutManager;
  /**
   * Holds every page received so far. It is handed to the adapter in initializeView and is only
   * changed in place, with addAll and clear, never reassigned.
   */
  private ArrayList<FavoriteUser> userList = new ArrayList<>();
  private MyFavoritesAdapter favoritesAdapter;
  /**
   * Start index sent with each request. The scroll listener raises it to the adapter item count;
   * for example, after a first page of 50 items it becomes 50.
   */
  private int favorites_offset = 0;
  private int favorites_threshold = 50;
  /**
   * Starts true because initializeView sends the first request right away, so the scroll listener
   * first waits for that page.
   */
  private boolean areItemsLoading = true;
  /**
   * The next page is requested once the first visible item is within this many positions of the
   * last fully scrolled row.
   */
  private int visibleThreshold = 5;
  int visibleItemCount;
  int totalItemCount;
  int firstVisibleItem;

  private View layout_no_results;

  @Nullable
  @Override
  public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
      @Nullable Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_my_favorites, container, false);
    initializeView(view);
    Utils.sendGoogleTracking(getActivity(), "My-Favoutite Screen");
    // The no-results layout holds this message and is shown only when the accumulated list ends up
    // empty.
    setNoResultsText(view, null, getActivity().getString(R.string.error_no_results_my_favorites));
    return view;
  }

  private void initializeView(View view) {
    gridLayoutManager = new GridLayoutManager(getContext(), 3);
    recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
    recyclerView.setHasFixedSize(true);
    recyclerView.setLayoutManager(gridLayoutManager);

    layout_no_results = view.findViewById(R.id.layout_error_no_results);
    layout_no_results.setPadding(0, 0, 0, 0);

    favoritesAdapter = new MyFavoritesAdapter(getActivity(), userList);
    recyclerView.setAdapter(favoritesAdapter);
    // The first page is requested before the scroll listener is attached, which matches
    // areItemsLoading starting as true.
    getFavorites();
    addEndlessScrollListenerToRecyclerView();
  }

  private void addEndlessScrollListenerToRecyclerView() {
    recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
      @Override
      public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);
        // Only downward scrolls can bring the end of the list into view, so other scrolls are
        // ignored.
        if (dy > 0) //check for scroll down
        {
          visibleItemCount = recyclerView.getChildCount();
          totalItemCount = gridLayoutManager.getItemCount();
          firstVisibleItem = gridLayoutManager.findFirstVisibleItemPosition();
          // While a page is pending, an item count above the offset means it has arrived, so the
          // flag is cleared and the offset advanced. A successful but empty page does not raise
          // the count, so the flag stays set and no further page is requested.
          if (areItemsLoading) {
            if (totalItemCount > favorites_offset) {
              areItemsLoading = false;
              favorites_offset = totalItemCount;
            }
          }
          // Example: total 50, visible 12, first visible 36 gives 38 <= 41, so the next page at
          // offset 50 is fetched.
          if (!areItemsLoading && ((totalItemCount - visibleItemCount)
              <= (firstVisibleItem + visibleThreshold))) {
            getFavorites();
            areItemsLoading = true;
          }
        }
      }
    });
  }

  @Override public void onClick(View v) {
    switch (v.getId()) {
      case R.id.button_drawer:
        ((BDMainActivity) getActivity()).toggleDrawer();
        break;
    }
  }

  private void getFavorites() {
    // When getInstance returns null, no request is made and no loading indicator is shown.
    if (BDApiClient.getInstance((BDActivity) getActivity(),
        BDMainActivity.layout_network_error_container, false) != null) {
      showInternalLoading();
      BDApiClient.getInstance((BDActivity) getActivity(),
          BDMainActivity.layout_network_error_container, false)
          .getFavorites(BDConstants.LANGUAGE, favorites_offset, favorites_threshold)
          .enqueue(new Callback<FavoritesResponse>() {
            @Override public void onResponse(Call<FavoritesResponse> call,
                Response<FavoritesResponse> response) {
              hideInternalLoading();
              // The user may have left the screen while the request was pending.
              if (!isAdded()) return;
              try {
                // The error body is read as JSON and its "message" is shown. Clearing the flag
                // lets a later scroll try again.
                if (response != null && !response.isSuccessful() && response.errorBody() != null) {
                  areItemsLoading = false;
                  JSONObject jObjError = new JSONObject(response.errorBody().string());
                  ((BDActivity) getActivity()).showAlertDialog(null,
                      jObjError.getString("message"), 0,
                      getString(R.string.button_ok), null, true, null);
                } else if (response.body() != null && response.body()
                    .getStatus()
                    .equals("success")) {
                  if (response.body().getData().getFavorites() != null
                      && response.body().getData().getFavorites().size() > 0) {
                    userList.addAll(response.body().getData().getFavorites());
                    recyclerView.post(new Runnable() {
                      public void run() {
                        favoritesAdapter.notifyDataSetChanged();
                      }
                    });
                  }
                  // The check runs on the whole accumulated list, so an empty later page keeps the
                  // grid visible.
                  if (userList.size() == 0) {
                    recyclerView.setVisibility(View.GONE);
                    layout_no_results.setVisibility(View.VISIBLE);
                  } else {
                    recyclerView.setVisibility(View.VISIBLE);
                    layout_no_results.setVisibility(View.GONE);
                  }
                } else {
                  // Reached when the body is null or its status is not "success".
                  areItemsLoading = false;
                  ((BDActivity) getActivity()).showAlertDialog(null,
                      getString(R.string.service_error), 0, getString(R.string.button_ok), null,
                      true, null);
                }
              } catch (Exception e) {
                areItemsLoading = false;
                hideInternalLoading();
                ((BDActivity) getActivity()).showAlertDialog(null,
                    getActivity().getString(R.string.service_error), 0, getString(R.string.button_ok)
                    , null, true, null);
                e.printStackTrace();
              }
            }

            // On a network failure the offset stays unchanged, so the next qualifying scroll
            // requests the same page again.
            @Override public void onFailure(Call<FavoritesResponse> call, Throwable t) {
              areItemsLoading = false;
              hideInternalLoading();
            }
          });
    }
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onEvent(FavoritesEvent event) {
    try {
      // Stale entries disappear at once, before the reload response comes back.
      userList.clear();
      favoritesAdapter.notifyDataSetChanged();
      // The offset is reset before the request so the reload starts from the first page; the
      // flag is set so the next scroll waits for that page before asking for more.
      favorites_offset = 0;
      getFavorites();
      areItemsLoading = true;
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
}
