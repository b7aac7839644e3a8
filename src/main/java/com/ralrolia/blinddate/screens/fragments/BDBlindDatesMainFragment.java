/*
 * Shows the user's blind-date matches as a swipeable pager of cards. Creating the view wires the
 * toolbar and personality-test buttons and at once starts one asynchronous request. Its callback
 * picks one outcome: an error dialog, a no-matches panel, a take-the-test panel, or a popup dialog
 * plus a pager of at most three cards. The callback reads views and the root view that
 * onCreateView stores in fields, so those fields must be set before it runs. Each card is a
 * BDBlindDatesMatchFragment, built by the inner adapter from the shared, trimmed list and the
 * test-completed flag.
 */
package com.ralrolia.blinddate.screens.fragments;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatDialog;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralrolia.blinddate.R;
import com.ralrolia.blinddate.constants.BDConstants;
import com.ralrolia.blinddate.customcomponents.BDActivity;
import com.ralrolia.blinddate.customcomponents.BDFragments;
import com.ralrolia.blinddate.customcomponents.BDSearchPagerTransformer;
import com.ralrolia.blinddate.network.BDApiClient;
import com.ralrolia.blinddate.network.models.BlindDateData;
import com.ralrolia.blinddate.network.models.BlindDateResponse;
import com.ralrolia.blinddate.screens.BDMainActivity;
import com.ralrolia.blinddate.screens.BDPersonalityTestActivity;
import com.ralrolia.blinddate.utils.BDLogger;
import com.ralrolia.blinddate.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class BDBlindDatesMainFragment extends BDFragments implements View.OnClickListener {
    private ViewPager viewPager;
    /**
     * view holds the inflated root so handlePagerIndicators can look views up later; the other
     * three are panels the response callback makes visible for the empty and failed cases.
     */
    private View view,layout_no_results,no_matches_found,personality_test_not_given;
    private TextView btn_personality_test;

    public static BDBlindDatesMainFragment newInstance() {
        BDBlindDatesMainFragment fragment = new BDBlindDatesMainFragment();
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_blind_dates_main, container, false);

        initializeView(view);
        Utils.sendGoogleTracking(getActivity(),"BDMatch Screen");
        // The field is assigned after initializeView has already queued the request. This works
        // because Retrofit delivers the callback on a later main-thread pass, after this method
        // returns and before handlePagerIndicators reads the field.
        this.view = view;
        return view;
    }

    private void initializeView(View view) {
        handleToolbar(view);
        viewPager = (ViewPager) view.findViewById(R.id.view_pager);
        layout_no_results=view.findViewById(R.id.layout_error_no_results);
        no_matches_found=view.findViewById(R.id.no_matches_found);
        personality_test_not_given=view.findViewById(R.id.personality_test_not_given);
        btn_personality_test=(TextView)view.findViewById(R.id.btn_personality_test);
        btn_personality_test.setOnClickListener(this);
        // The fetch starts on every view creation, so rebuilding this screen's view reloads the
        // matches instead of reusing earlier results.
        getBlinddateMatches();
    }

    private void getBlinddateMatches() {
        // getInstance is asked for twice. When the first call returns null, nothing is shown and
        // no loading indicator is started.
        if (BDApiClient.getInstance((BDActivity)getActivity(), BDMainActivity.layout_network_error_container,false) != null) {

            // The loading indicator is turned off in every branch of both callbacks below,
            // including the catch.
            showInternalLoading();
            BDApiClient.getInstance((BDActivity)getActivity(), BDMainActivity.layout_network_error_container, false).getBlindDates(BDConstants.LANGUAGE).enqueue(new Callback<BlindDateResponse>() {

                public void onResponse(Call<BlindDateResponse> call, Response<BlindDateResponse> response) {
                    // The user may have left the screen while the request was pending.
                    if (!isAdded()) return;
                    try {
                        // A non-2xx reply with a body is expected to be JSON with a message field,
                        // and that text is shown as-is. If the field is missing, getString throws
                        // and the catch below shows the generic service error instead.
                        if (response != null && !response.isSuccessful() && response.errorBody() != null) {
                            hideInternalLoading();
                            JSONObject jObjError = new JSONObject(response.errorBody().string());
                            ((BDActivity) getActivity()).showAlertDialog(null, jObjError.getString("message"), Gravity.NO_GRAVITY, getString(R.string.button_ok), null, true, null);
                        } else if (response != null && response.body().getData()!=null && response.body().getStatus().equals("success")) {
                            // Reached only for a reply whose status is exactly "success" and whose
                            // data is non-null. The three cases split on match count and test
                            // completion: zero matches with the test done shows no_matches_found,
                            // and zero without it shows personality_test_not_given.
                            if(response.body().getData().getMatches().size()>0) {
                                BDLogger.log("RESPONSEBLIND","1");
                                // The popup is opened before the pager is filled, so it sits over
                                // the cards as soon as they appear.
                                showBlindDatesDialog();
                                showBlindDates(response.body().getData().getMatches(),response.body().getData().isPersonality_test_completed());
                                hideInternalLoading();
                            }
                            else if(response.body().getData().getMatches().size()<=0 && response.body().getData().isPersonality_test_completed()){
                                BDLogger.log("RESPONSEBLIND","2");
                                hideInternalLoading();
                                no_matches_found.setVisibility(View.VISIBLE);
                            }
                            else if(response.body().getData().getMatches().size()<=0 && !response.body().getData().isPersonality_test_completed()){
                                BDLogger.log("RESPONSEBLIND","3");
                                hideInternalLoading();
                                personality_test_not_given.setVisibility(View.VISIBLE);
                            }

                        } else {
                            // Any other reply, such as a status other than success or null data,
                            // falls back to the generic service error dialog.
                            hideInternalLoading();
                            ((BDActivity) getActivity()).showAlertDialog(null, getString(R.string.service_error), Gravity.NO_GRAVITY, getString(R.string.button_ok), null, true, null);
                        }
                    } catch (Exception e) {
                        // Exceptions from reading the reply land here, for example a null body or
                        // unparsable error JSON. The user still sees the generic error and the
                        // spinner is cleared.
                        hideInternalLoading();
                        ((BDActivity) getActivity()).showAlertDialog(null, getString(R.string.service_error), Gravity.NO_GRAVITY, getString(R.string.button_ok), null, true, null);
                        e.printStackTrace();
                    }

                }

                @Override
                public void onFailure(Call<BlindDateResponse> call, Throwable t) {
                    // Network and conversion failures take this path; the same isAdded guard keeps
                    // it from touching a detached fragment.
                    if (!isAdded()) return;
                    ((BDActivity)getActivity()).showAlertDialog(null, getString(R.string.service_error), Gravity.NO_GRAVITY, getString(R.string.button_ok), null, true, null);
                    hideInternalLoading();
                }
            });
        }
    }

    private void showBlindDatesDialog() {
        try {
            final AppCompatDialog dialog = new AppCompatDialog(getActivity());
            // A transparent window background lets the dialog layout's own background show instead
            // of the default window frame.
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.setContentView(R.layout.layout_blinddates_dialog);

            // Multiplying before dividing keeps integer precision. With DEVICE_WIDTH 1080 and
            // DEVICE_HEIGHT 1920, the dialog is 6480/7 = 925 by 7680/7 = 1097 pixels.
            dialog.getWindow().setLayout((BDConstants.DEVICE_WIDTH * 6) / 7, (BDConstants.DEVICE_HEIGHT * 4) / 7);

            dialog.findViewById(R.id.img_close).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.cancel();
                }
            });

            dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showBlindDates(ArrayList<BlindDateData> users,Boolean isPersonalityTestCompleted) {
        try {
            // Keeps at most the first three users by removing from the end, so earlier indices do
            // not shift. With five users it removes index 4, then 3, leaving indices 0 to 2. The
            // list from the response is edited in place.
            if(users.size()>2){
                for (int i = users.size() - 1; i > 2; i--) {
                    users.remove(i);
                }
            }
            if (users.size() > 0) {
                handlePagerIndicators(users);

                    // With clipping off and 40dp of side padding, each page is narrower than the
                    // pager and the neighbouring cards show at the edges.
                    viewPager.setClipToPadding(false);
                    viewPager.setPadding(Utils.dp2px(getResources(), 40), Utils.dp2px(getResources(), 10), Utils.dp2px(getResources(), 40), Utils.dp2px(getResources(), 10));
                // A limit of 3 keeps every page of the trimmed list alive, since there are never
                // more than three.
                viewPager.setOffscreenPageLimit(3);
                viewPager.setPageTransformer(true, new BDSearchPagerTransformer());
                viewPager.setAdapter(new BlindDatesAdapter((BDActivity)getActivity(),users,isPersonalityTestCompleted));
            } else {
                layout_no_results.setVisibility(View.VISIBLE);
            }
        }

        catch (Exception e){
            e.printStackTrace();
        }
    }

    private void handlePagerIndicators(final ArrayList<BlindDateData> users) {
        // The indicator row is hidden, so the dots below are still built and updated but not seen.
        LinearLayout dotsLayout = (LinearLayout)view. findViewById(R.id.layout_indicator);
        dotsLayout.setVisibility(View.GONE);
        final int dotsCount = users.size();
        // Relies on a non-empty list, because dots[0] is marked enabled below; showBlindDates
        // calls this only when the list has users.
        final ImageView[] dots = new ImageView[dotsCount];

        for(int i = 0; i < dotsCount; i++){
            dots[i] = new ImageView(getActivity());
            dots[i].setImageResource(R.drawable.blind_dates_indicator_disabled);
            // Sizes and margins are raw pixels, not dp, so the dots look smaller on denser
            // screens.
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(20,20);
            if(i > 0){
                layoutParams.setMargins(20, 0, 0, 0);
            }
            dots[i].setLayoutParams(layoutParams);
            dotsLayout.addView(dots[i]);
        }

        dots[0].setImageResource(R.drawable.blind_dates_indicator_enabled);

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            public void onPageScrollStateChanged(int state) {}
            public void onPageScrolled(int position, float positionOffset,
                                       int positionOffsetPixels) {}

            // Resets every dot, then highlights the selected one. With three pages, selecting page
            // 2 leaves dots 0 and 1 disabled and dot 2 enabled.
            public void onPageSelected(int position) {

                try {
                    for(int i = 0; i< dotsCount; i++){
                        dots[i].setImageResource(R.drawable.blind_dates_indicator_disabled);
                    }
                    dots[position].setImageResource(R.drawable.blind_dates_indicator_enabled);

                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });
    }

    private void handleToolbar(View view) {
        ImageView imageDrawer = (ImageView)view.findViewById(R.id.button_drawer);
        imageDrawer.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Serves both the test button and the drawer button that initializeView registered with
        // this listener. The drawer case casts the host activity to BDMainActivity.
        switch (v.getId()){

            case R.id.btn_personality_test:
                Intent inActivityPersonalityTest=new Intent(getActivity(), BDPersonalityTestActivity.class);
                startActivity(inActivityPersonalityTest);
                break;

            case R.id.button_drawer:
                ((BDMainActivity) getActivity()).toggleDrawer();
                break;
        }
    }
    /* Adapter Class */
    public class BlindDatesAdapter extends FragmentStatePagerAdapter {
        /**
         * This is the same list object showBlindDates trimmed, so getCount and every card see at
         * most three users.
         */
        List<BlindDateData> users;
        Boolean isPersonalityTestCompleted;
        /**
         * The context argument is not stored; only the list and the flag are kept.
         */
        public BlindDatesAdapter(BDActivity context, ArrayList<BlindDateData> users, Boolean isPersonalityTestCompleted) {
            // The cards live in this fragment's child manager, so they go when this screen goes.
            super(getChildFragmentManager());
            try {
                this.users=users;
                this.isPersonalityTestCompleted=isPersonalityTestCompleted;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public Fragment getItem(int position) {
            // A blank Fragment is the fallback page if building the card throws, so the pager
            // never receives null.
            Fragment fragment = new Fragment();
            try {
                // Each card receives the whole list plus its index and picks its own user from it.
                fragment=new BDBlindDatesMatchFragment(users,position,isPersonalityTestCompleted);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return fragment;
        }

        @Override
        public int getCount() {
            // At most three, because the list was trimmed before the adapter was built.
            return users.size();
        }

    }
}
