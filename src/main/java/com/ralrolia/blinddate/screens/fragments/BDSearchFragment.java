/*
 * Runs the search screen: it shows a pulsing ripple around the user's own photo while waiting,
 * finds the device location, then pages matching users from the search API into a ViewPager of
 * cards, with a right-hand drawer for age, distance and checkbox filters. A search starts in
 * requestLocation, which resets the adapter and paging state, checks location permission and GPS
 * after 500 ms, and hands the found coordinates to getSearchResults(true). Each successful
 * response appends users, advances searchOffset and records searchTotal, and the page listener
 * installed by callCardStack requests the next page as the user nears the end. Filters reach the
 * request only through shared preferences: saveFilterValues writes them on apply, getSearchResults
 * reads them, and closing the drawer reloads the widgets from them. The isSearchInitiated flag is
 * set for the life of each request and blocks overlapping page loads.
 */
package com.ralrolia.blinddate.screens.fragments;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.LayerDrawable;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatDialog;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralrolia.blinddate.R;
import com.ralrolia.blinddate.adapters.SearchAdapter;
import com.ralrolia.blinddate.constants.BDConstants;
import com.ralrolia.blinddate.customcomponents.BDActivity;
import com.ralrolia.blinddate.customcomponents.BDFragments;
import com.ralrolia.blinddate.customcomponents.BDSearchPagerTransformer;
import com.ralrolia.blinddate.customcomponents.cardview.cardstack.RippleAnimation;
import com.ralrolia.blinddate.customcomponents.rangeseekbar.interfaces.OnRangeSeekbarChangeListener;
import com.ralrolia.blinddate.customcomponents.rangeseekbar.interfaces.OnRangeSeekbarFinalValueListener;
import com.ralrolia.blinddate.customcomponents.rangeseekbar.interfaces.OnSeekbarChangeListener;
import com.ralrolia.blinddate.customcomponents.rangeseekbar.interfaces.OnSeekbarFinalValueListener;
import com.ralrolia.blinddate.customcomponents.rangeseekbar.widgets.CrystalRangeSeekbar;
import com.ralrolia.blinddate.customcomponents.rangeseekbar.widgets.CrystalSeekbar;
import com.ralrolia.blinddate.network.BDApiClient;
import com.ralrolia.blinddate.network.models.SearchResponse;
import com.ralrolia.blinddate.screens.BDMainActivity;
import com.ralrolia.blinddate.utils.BDLogger;
import com.ralrolia.blinddate.utils.LocationUtil;
import com.ralrolia.blinddate.utils.LocationFinder;
import com.ralrolia.blinddate.utils.Utils;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.ArrayList;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

@SuppressWarnings({"WeakerAccess", "ConstantConditions"})
public class BDSearchFragment extends BDFragments implements View.OnClickListener, DrawerLayout.DrawerListener {

    // Request code passed to requestPermissions in requestLocation and matched again in
    // onRequestPermissionsResult.
    public static final int REQUEST_LOCATION = 110;
    private DrawerLayout drawerLayout;
    private View view;
    private RippleAnimation rippleBackground;
    private ImageView rippleProfileImage;
    private ViewPager cardStack;
    private SearchAdapter mCardAdapter;
    // Per-density scale factors set by setDeltaValuesAccordingToScreenDPI and multiplied into
    // every label margin; while they are 0 every computed margin is 0.
    private float age_seekbar_delta, dis_seekbar_delta;
    private CheckBox checkbox_online, checkbox_vip, checkbox_withPhoto;
    private View layoutNoResults;

    private AppCompatDialog checkGPSDialog;
    // isSearchInitiated is true from the moment a request is sent until its response or failure;
    // isBackFromGPSSettings is set when the user is sent to location settings and consumed once in
    // onResume; isAutoStart comes from the fragment arguments.
    private boolean isSearchInitiated, isBackFromGPSSettings, isAutoStart;
    // searchOffset counts the users received so far and is sent as the next request's offset;
    // searchTotal stays -1 until a non-empty page reports the server total, and while it is
    // negative onPageSelected never requests more.
    private int searchOffset = 0, searchTotal = -1;
    // searchThreshold is the page size sent with every request; visibleThreshold is how many cards
    // from the end the selected page must be to fetch the next batch, so with 20 cards selecting
    // position 15 triggers it.
    private final int searchThreshold = 20, visibleThreshold = 5;
    private double latitude, longitude;

    // Thumb image shared by every seekbar thumb, built lazily by getFilterSeekbarBitmap and
    // released in onDestroyView.
    private Bitmap filterSeekbarBitmap;

    // All flags start false; the real isAutoStart value is read from the arguments in onCreate.
    public BDSearchFragment() {
        isSearchInitiated = false;
        isBackFromGPSSettings = false;
        isAutoStart = false;
    }

    // Stores the flag in the arguments Bundle, which the framework keeps across fragment
    // recreation, instead of in a field.
    public static BDSearchFragment newInstance(boolean isAutoStart) {

        BDSearchFragment fragment = new BDSearchFragment();
        Bundle args = new Bundle();
        args.putSerializable("isAutoStart", isAutoStart);
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Expects the arguments written by newInstance to be present.
        isAutoStart = getArguments().getBoolean("isAutoStart");
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Kept in a field because saveFilterValues, onDrawerClosed and the response handler look
        // up widgets in it later.
        view = inflater.inflate(R.layout.fragment_search, container, false);
        try {
            // The delta factors are computed before any seekbar listener or delayed label restore
            // can read them.
            setDeltaValuesAccordingToScreenDPI(getActivity());
            initializeView(view);
            Utils.sendGoogleTracking(getActivity(), "Search Screen");
            // The waiting state is shown at once, but a search only starts here on autostart, from
            // the drawer's apply button, or on return from location settings.
            doRippleBackground();
            // Check if autostarted or not
            if (isAutoStart) {
                // Get Search Results
                requestLocation();
            }
            // Prepares the no-results texts with no title; the layout stays hidden until a first
            // page comes back empty.
            setNoResultsText(view, null, getActivity().getString(R.string.error_no_results_search));
        }
        catch (Exception e) {
            // Setup errors are only printed, so the view is still returned even if part of it
            // failed to initialise.
            e.printStackTrace();
        }
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The flag is cleared before searching so later resumes do not start another search.
        if(isBackFromGPSSettings) {
            isBackFromGPSSettings = false;
            requestLocation();
        }
    }

    @SuppressWarnings("ConstantConditions")
    private void initializeView(View view) {
        try {
            layoutNoResults = view.findViewById(R.id.layout_error_no_results);
            // Hidden until a search returns no users while no cards are loaded.
            layoutNoResults.setVisibility(View.GONE);
            drawerLayout = (DrawerLayout) view.findViewById(R.id.drawer_layout_search);
            // The fragment listens to its own drawer so that closing it resyncs the filter widgets
            // from saved preferences.
            drawerLayout.addDrawerListener(this);
            handleToolbar(view);
            rippleBackground = (RippleAnimation) view.findViewById(R.id.content);
            rippleProfileImage = (ImageView) view.findViewById(R.id.rippleProfileImage);
            cardStack = (ViewPager) view.findViewById(R.id.view_pager);

            // Starts empty; getSearchResults(true) and loadDefaultData each replace it with a
            // fresh empty adapter.
            mCardAdapter = new SearchAdapter((BDActivity) getActivity(), new ArrayList<>());
            // With clipping off and 40 dp horizontal padding, the neighbouring cards show at both
            // sides of the current one.
            cardStack.setClipToPadding(false);
            cardStack.setPadding(Utils.dp2px(getResources(), 40), Utils.dp2px(getResources(), 10), Utils.dp2px(getResources(), 40), Utils.dp2px(getResources(), 10));
            // Keeps up to five pages on each side of the current one alive instead of recreating
            // them while swiping.
            cardStack.setOffscreenPageLimit(5);
            cardStack.setPageTransformer(true, new BDSearchPagerTransformer());
            cardStack.setAdapter(mCardAdapter);

            // Must run before the delayed age-bar restore and getSearchResults, which both fall
            // back to DEFAULT_FILTER_AGE_MIN and DEFAULT_FILTER_AGE_MAX when no filter age is
            // saved.
            setDefaultAgeGroup();
            handleRightDrawer(view);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    @SuppressWarnings("ConstantConditions")
    private void setDefaultAgeGroup() {
        // Copies the user's preferred age range into the global defaults, using 18 and 60 when
        // none is stored.
        BDConstants.DEFAULT_FILTER_AGE_MIN = BDConstants.sharedPrefUtils.getInt(BDConstants.SHARED_PREF_KEY_PREF_MIN_AGE, 18);
        BDConstants.DEFAULT_FILTER_AGE_MAX = BDConstants.sharedPrefUtils.getInt(BDConstants.SHARED_PREF_KEY_PREF_MAX_AGE, 60);
    }
    private void handleToolbar(View view) {

        // Both toolbar buttons route to onClick, which tells them apart by view id.
        ImageView imageDrawer = (ImageView) view.findViewById(R.id.button_drawer);
        ImageView imageFilter = (ImageView) view.findViewById(R.id.button_filter);

        // Click Listeners
        imageDrawer.setOnClickListener(this);
        imageFilter.setOnClickListener(this);
    }

    public void closeDrawer() {
        // The filter drawer is the one anchored at the END edge.
        drawerLayout.closeDrawer(Gravity.END);
    }

    public void toggleRightDrawer() {
        // Opens or closes the END drawer; openDrawer still works even though handleRightDrawer
        // locks it against swipe gestures.
        if (drawerLayout.isDrawerOpen(Gravity.END)) {
            drawerLayout.closeDrawer(Gravity.END);
        } else {
            drawerLayout.openDrawer(Gravity.END);
        }
    }

    @SuppressWarnings("ConstantConditions")
    public void doRippleBackground() {

        try {
            // Builds the image URL from the media base, a fixed standard-size folder and the
            // stored image name.
            String url = BDConstants.MEDIA_URL + "usr-img/standard/" + BDConstants.sharedPrefUtils.getString(BDConstants.SHARED_PREF_KEY_MY_IMAGE, "");
            // The stored gender, "m" when unset, selects the circular display options used for
            // this image.
            ImageLoader.getInstance().displayImage(url, rippleProfileImage, Utils.getCircularUserImageOptions(BDConstants.sharedPrefUtils.getString(BDConstants.SHARED_PREF_KEY_MY_GENDER, "m")), new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view) {

                    // nothing
                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

                    // nothing
                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {

                    try {
                        // Crops the loaded bitmap to its centre and wraps it in a circular
                        // drawable; any error is swallowed, leaving whatever the loader already
                        // displayed.
                        RoundedBitmapDrawable roundedBitmapDrawable = RoundedBitmapDrawableFactory.create(BDSearchFragment.this.getActivity().getResources(), Utils.cropBitmapCenter(loadedImage));
                        roundedBitmapDrawable.setCircular(true);
                        ((ImageView) view).setImageDrawable(roundedBitmapDrawable);
                    }
                    catch (Exception e) {
                        // nothing
                    }
                }

                @Override
                public void onLoadingCancelled(String imageUri, View view) {

                    // nothing
                }
            });
            // Switches to the waiting state: cards hidden, ripple and photo shown, no-results
            // layout hidden.
            cardStack.setVisibility(View.GONE);
            rippleBackground.setVisibility(View.VISIBLE);
            layoutNoResults.setVisibility(View.GONE);
            startLoadingRippleAnimation();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void startLoadingRippleAnimation() {

        // The running check keeps a second call from restarting an animation already in progress.
        if (!rippleBackground.isRippleAnimationRunning()) {
            rippleBackground.startRippleAnimation();
        }
    }

    private void stopLoadingRippleAnimation() {
        try {
            if (rippleBackground.isRippleAnimationRunning()) {
                rippleBackground.stopRippleAnimation();
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    // The pager is only forced visible when showCards is true. Each call replaces the page
    // listener on the pager.
    public void callCardStack(boolean showCards) {

        try {
            if (showCards) {
                cardStack.setVisibility(View.VISIBLE);
            }
            // The ripple is always hidden and stopped here, whether or not the pager is forced
            // visible.
            rippleBackground.setVisibility(View.GONE);
            stopLoadingRippleAnimation();
            // This runs once per loaded page, so old listeners are cleared to keep only one paging
            // trigger.
            cardStack.clearOnPageChangeListeners();
            cardStack.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                    // nothing
                }

                @Override
                public void onPageSelected(int position) {
                    // Fires only when exactly visibleThreshold cards remain, at least one page has
                    // arrived, the server reports more users and no request is pending; for
                    // example with 40 cards, offset 40 and total 55, selecting position 35
                    // requests offset 40.
                    try {
                        // Load the next batch when only a few cards are left
                        if((mCardAdapter.getCount()-position) == visibleThreshold && searchTotal >= 0 && searchOffset < searchTotal && !isSearchInitiated)
                            getSearchResults(false);
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onPageScrollStateChanged(int state) {

                    // nothing
                }
            });
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void handleRightDrawer(View view) {

        // The close and apply buttons both route to onClick.
        view.findViewById(R.id.button_close_right_drawer).setOnClickListener(this);
        view.findViewById(R.id.button_apply_filters).setOnClickListener(this);
        // Locked closed so it cannot be swiped open; only the filter button opens it through
        // toggleRightDrawer.
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        // These three setups run again on every drawer close, each reading the saved preferences.
        setupRangeBar(view);
        setupDistanceBar(view);
        handleCheckBoxes(view);
    }

    private void handleCheckBoxes(View view) {
        // The checkboxes show the saved values; changes are written only when apply is pressed.
        checkbox_online = (CheckBox) view.findViewById(R.id.check_box_online);
        checkbox_vip = (CheckBox) view.findViewById(R.id.check_box_vip);
        checkbox_withPhoto = (CheckBox) view.findViewById(R.id.check_box_with_photo);

        checkbox_online.setChecked(BDConstants.sharedPrefUtils.getBoolean(BDConstants.SHARED_PREF_KEY_FILTER_IS_ONLINE, BDConstants.DEFAULT_FILTER_IS_ONLINE));
        checkbox_vip.setChecked(BDConstants.sharedPrefUtils.getBoolean(BDConstants.SHARED_PREF_KEY_FILTER_IS_VIP, BDConstants.DEFAULT_FILTER_IS_VIP));
        checkbox_withPhoto.setChecked(BDConstants.sharedPrefUtils.getBoolean(BDConstants.SHARED_PREF_KEY_FILTER_IS_WITH_PHOTO, BDConstants.DEFAULT_FILTER_IS_WITH_PHOTO));
    }

    @SuppressWarnings("ConstantConditions")
    private void setupDistanceBar(View view) {

        // Single-thumb seekbar whose selected min value is the distance filter.
        final CrystalSeekbar rangeDistanceBar = (CrystalSeekbar) view.findViewById(R.id.range_distance);
        // The same cached bitmap serves as both the normal and the highlighted thumb.
        rangeDistanceBar.setLeftThumbBitmap(getFilterSeekbarBitmap());
        rangeDistanceBar.setLeftThumbHighlightBitmap(getFilterSeekbarBitmap());

        final TextView text_distance_range_min = (TextView) view.findViewById(R.id.text_distance_range_min);
        final TextView text_distance_range_max = (TextView) view.findViewById(R.id.text_distance_range_max);

        // The min label is given a fixed text and then hidden, so only the max label is visible.
        text_distance_range_min.setText("200" + getResources().getString(R.string.text_search_right_drawer_km));
        text_distance_range_min.setVisibility(View.GONE);
        rangeDistanceBar.setOnSeekbarChangeListener(new OnSeekbarChangeListener() {
            @Override
            public void valueChanged(Number value) {
                try {
                    // Writes the value with the unit, then overrides two top values: 1000 shows as
                    // "1 000" plus unit, and 1001 shows the same with a trailing "+".
                    text_distance_range_max.setText(value + getResources().getString(R.string.text_search_right_drawer_km));
                    if(value.intValue() == 1001)
                        text_distance_range_max.setText("1 000" + getResources().getString(R.string.text_search_right_drawer_km) + "+");
                    else if(value.intValue() == 1000)
                        text_distance_range_max.setText("1 000" + getResources().getString(R.string.text_search_right_drawer_km));

                    RelativeLayout.LayoutParams llp_max = (RelativeLayout.LayoutParams) text_distance_range_max.getLayoutParams();
                    // The label's left margin follows the thumb by scaling the value with the
                    // density delta and the bar's width per unit of its maximum.
                    int marginLeft = (int)(value.intValue() * dis_seekbar_delta * (rangeDistanceBar.getWidth() / rangeDistanceBar.getMaxValue()));

                    // Caps the margin at the bar width minus the label width minus 100 px; with a
                    // 900 px bar and a 120 px label the margin stops at 680.
                    if(marginLeft >= rangeDistanceBar.getWidth() - text_distance_range_max.getWidth() - (100)) {
                        marginLeft = rangeDistanceBar.getWidth() - text_distance_range_max.getWidth() - (100);
                    }

                    llp_max.setMargins(marginLeft, 0, 0, 0);
                    text_distance_range_max.setLayoutParams(llp_max);
                }
                catch (Exception e) {
                    // nothing
                }
            }
        });

        // The final value is ignored; the distance is saved only by saveFilterValues when the
        // filters are applied.
        rangeDistanceBar.setOnSeekbarFinalValueListener(new OnSeekbarFinalValueListener() {
            @Override
            public void finalValue(Number value) {

                // nothing
            }
        });

        // Restoring the saved value waits 500 ms, so the seekbar and label have been
        // measured; before layout, getWidth() returns 0 and the margin would be 0. This clamp
        // reserves twice the label width plus 150 px, unlike the live listener.
        new Handler().postDelayed(new Runnable() {
            @SuppressWarnings("ConstantConditions")
            @Override
            public void run() {
                try {
                    // Restores the saved distance, or the default, moves the thumb there and
                    // writes the label with the same 1000 and 1001 overrides as the live listener.
                    int seekbarValue = BDConstants.sharedPrefUtils.getInt(BDConstants.SHARED_PREF_KEY_FILTER_DISTANCE, BDConstants.DEFAULT_FILTER_DISTANCE);
                    rangeDistanceBar.setMinStartValue(seekbarValue).apply();

                    text_distance_range_max.setText(String.valueOf(seekbarValue) + getResources().getString(R.string.text_search_right_drawer_km));
                    if(seekbarValue == 1001)
                        text_distance_range_max.setText("1 000" + getResources().getString(R.string.text_search_right_drawer_km) + "+");
                    else if(seekbarValue == 1000)
                        text_distance_range_max.setText("1 000" + getResources().getString(R.string.text_search_right_drawer_km));

                    RelativeLayout.LayoutParams llp_max = (RelativeLayout.LayoutParams) text_distance_range_max.getLayoutParams();
                    int marginLeft = (int)(seekbarValue * dis_seekbar_delta * (rangeDistanceBar.getWidth() / rangeDistanceBar.getMaxValue()));

                    // With a 900 px bar and a 120 px label the margin stops at 900 - 240 - 150 =
                    // 510.
                    if(marginLeft >= rangeDistanceBar.getWidth() - (text_distance_range_max.getWidth()*2) - (150)) {
                        marginLeft = rangeDistanceBar.getWidth() - (text_distance_range_max.getWidth()*2) - (150);
                    }

                    llp_max.setMargins(marginLeft, 0, 0, 0);
                    text_distance_range_max.setLayoutParams(llp_max);
                }
                catch(Exception e) {
                    // nothing
                }
            }
        }, 500);
    }



    @SuppressWarnings({"ConstantConditions", "ObsoleteLayoutParam"})
    private void setupRangeBar(View view) {

        // Two-thumb age bar; its label margin maths counts years from 18 up to 101.
        final CrystalRangeSeekbar rangeAgeBar = (CrystalRangeSeekbar) view.findViewById(R.id.range_age);
        rangeAgeBar.setLeftThumbBitmap(getFilterSeekbarBitmap());
        rangeAgeBar.setLeftThumbHighlightBitmap(getFilterSeekbarBitmap());
        rangeAgeBar.setRightThumbBitmap(getFilterSeekbarBitmap());
        rangeAgeBar.setRightThumbHighlightBitmap(getFilterSeekbarBitmap());

        final TextView text_age_range_min = (TextView) view.findViewById(R.id.text_age_range_min);
        final TextView text_age_range_max = (TextView) view.findViewById(R.id.text_age_range_max);


        rangeAgeBar.setOnRangeSeekbarChangeListener(new OnRangeSeekbarChangeListener() {
            @Override
            public void valueChanged(Number minValue, Number maxValue) {
                // Minimum gap in years above which both labels are moved apart; raised to 16 when
                // the max thumb is above 99, where the max label carries a "+".
                int difference = 8;
                if (maxValue.intValue() > 99) {
                    difference = 16;
                }
                try {
                    text_age_range_min.setText(minValue + " " + getResources().getString(R.string.text_search_right_drawer_years));

                    // When the gap is within the limit, the max label is written with a leading "-
                    // " and no margins are changed below.
                    if((maxValue.intValue() - minValue.intValue()) <= difference) {
                        // Any max above 100 is shown as "100+", e.g. 101 becomes "100+" or "-
                        // 100+".
                        if(maxValue.intValue() > 100) {
                            text_age_range_max.setText("- " + String.valueOf(100) + "+");
                        }
                        else {
                            text_age_range_max.setText("- " + maxValue);
                        }
                    }
                    else {
                        if(maxValue.intValue() > 100) {
                            text_age_range_max.setText(String.valueOf(100) + "+");
                        }
                        else {
                            text_age_range_max.setText(String.valueOf(maxValue));
                        }
                    }

                    // A min above 100 is displayed as 100; saveFilterValues caps the saved min the
                    // same way.
                    if(minValue.intValue() > 100) {
                        text_age_range_min.setText(String.valueOf(100));
                    }

                    // Pixels per year over the bar's range.
                    float width = rangeAgeBar.getWidth() / (rangeAgeBar.getMaxValue() - rangeAgeBar.getMinValue());
                    int ageGap = maxValue.intValue() - minValue.intValue();
                    if(ageGap > difference) {
                        RelativeLayout.LayoutParams llp_max = (RelativeLayout.LayoutParams) text_age_range_max.getLayoutParams();
                        // Right margin grows with the years below 101 and left margin with the
                        // years above 18; for min 30 and max 50 (gap 20, above 8) they are 51 and
                        // 12 units of delta times width.
                        llp_max.setMargins(0, 0, (int)((101 - maxValue.intValue()) * (age_seekbar_delta * width)), 0);
                        text_age_range_max.setLayoutParams(llp_max);

                        RelativeLayout.LayoutParams llp_min = (RelativeLayout.LayoutParams) text_age_range_min.getLayoutParams();
                        llp_min.setMargins((int)((minValue.intValue() - 18) * (age_seekbar_delta * width)), 0, 0, 0);
                        text_age_range_min.setLayoutParams(llp_min);

                    }
                }
                catch(Exception e) {
                    // nothing
                }
            }
        });

        // The final values are ignored; the age range is saved only on apply.
        rangeAgeBar.setOnRangeSeekbarFinalValueListener(new OnRangeSeekbarFinalValueListener() {
            @Override
            public void finalValue(Number minValue, Number maxValue) {

                // nothing
            }
        });

        // Like the distance bar, waits 500 ms for layout before restoring the saved range and
        // placing the labels.
        new Handler().postDelayed(new Runnable() {
            @SuppressWarnings({"ConstantConditions", "ObsoleteLayoutParam"})
            @Override
            public void run() {

                try {
                    int min = BDConstants.sharedPrefUtils.getInt(BDConstants.SHARED_PREF_KEY_FILTER_AGE_MIN, BDConstants.DEFAULT_FILTER_AGE_MIN);
                    int max = BDConstants.sharedPrefUtils.getInt(BDConstants.SHARED_PREF_KEY_FILTER_AGE_MAX, BDConstants.DEFAULT_FILTER_AGE_MAX);

                    // The chained start values are applied together so both thumbs move in one
                    // update.
                    rangeAgeBar.setMinStartValue(min).setMaxStartValue(max).apply();

                    // Same gap threshold rule as the live listener.
                    int difference = 8;
                    if (max > 99) {
                        difference = 16;
                    }

                    RelativeLayout.LayoutParams llp_max = (RelativeLayout.LayoutParams) text_age_range_max.getLayoutParams();
                    RelativeLayout.LayoutParams llp_min = (RelativeLayout.LayoutParams) text_age_range_min.getLayoutParams();
                    float width = rangeAgeBar.getWidth() / (rangeAgeBar.getMaxValue() - rangeAgeBar.getMinValue());
                    int ageGap = max - min;

                    if(ageGap < difference) { // There is a need to adjust margins due to selected age values
                        // With min at 18 the min label stays at the left edge and the max label's
                        // right margin shrinks by the threshold; for max 22 it becomes 71 units
                        // instead of 79, moving it right.
                        if(min == 18) {
                            llp_max.setMargins(0, 0, (int)((101 - max - (difference)) * (age_seekbar_delta * width)), 0);
                            text_age_range_max.setLayoutParams(llp_max);
                            llp_min.setMargins(0, 0, 0, 0);
                            text_age_range_min.setLayoutParams(llp_min);
                        }
                        else if(max == 101) {
                            llp_max.setMargins(0, 0, 0, 0);
                            text_age_range_max.setLayoutParams(llp_max);
                            llp_min.setMargins((int)((min - 18 - (difference)) * (age_seekbar_delta * width)), 0, 0, 0);
                            text_age_range_min.setLayoutParams(llp_min);
                        }
                        else {

                            // Years missing from the threshold; for min 40 and max 44 with
                            // threshold 8 this is 4.
                            int gapToFill = difference - ageGap;

                            // Near the left end the min label moves left by the missing years;
                            // otherwise the max label moves right, so min 40 and max 44 give a
                            // right margin of 53 units instead of 57.
                            if(min - 18 < difference) { // shift the min label
                                llp_max.setMargins(0, 0, (int)((101 - max) * (age_seekbar_delta * width)), 0);
                                text_age_range_max.setLayoutParams(llp_max);
                                llp_min.setMargins((int)((min - 18 - gapToFill) * (age_seekbar_delta * width)), 0, 0, 0);
                                text_age_range_min.setLayoutParams(llp_min);
                            }
                            else { // shift the max label
                                llp_max.setMargins(0, 0, (int)((101 - max - gapToFill) * (age_seekbar_delta * width)), 0);
                                text_age_range_max.setLayoutParams(llp_max);
                                llp_min.setMargins((int)((min - 18) * (age_seekbar_delta * width)), 0, 0, 0);
                                text_age_range_min.setLayoutParams(llp_min);
                            }
                        }
                    }
                }
                catch(Exception e) {

                    // nothing
                }
            }
        }, 500);
    }

    // When isResetList is true the cards are replaced by a fresh empty adapter; searchOffset and
    // searchTotal are not touched here, as requestLocation resets them through loadDefaultData
    // before the first page.
    public void getSearchResults(boolean isResetList) {

        try {
            if (isResetList) {
                mCardAdapter = new SearchAdapter((BDActivity) getActivity(), new ArrayList<>());
                // The page transformer is set again together with each new adapter.
                cardStack.setPageTransformer(true, new BDSearchPagerTransformer());
                cardStack.setAdapter(mCardAdapter);
            }

            // Set before the request is sent so onPageSelected cannot start a second one while
            // this one runs.
            isSearchInitiated = true;
            // Pager and ripple are both visible while loading; callCardStack hides the ripple once
            // users arrive.
            cardStack.setVisibility(View.VISIBLE);
            rippleBackground.setVisibility(View.VISIBLE);
            layoutNoResults.setVisibility(View.GONE);

            // Get the correct values for each filter
            int distance = BDConstants.sharedPrefUtils.getInt(BDConstants.SHARED_PREF_KEY_FILTER_DISTANCE, BDConstants.DEFAULT_FILTER_DISTANCE);
            // The unit is fixed to kilometres, matching the drawer's labels.
            String distance_unit = "km";
            String gender = BDConstants.sharedPrefUtils.getString(BDConstants.SHARED_PREF_KEY_PREF_GENDER, BDConstants.DEFAULT_PREF_GENDER);
            // When no filter age is saved these fall back to the preferred age range that
            // setDefaultAgeGroup copied into the defaults.
            int min_age = BDConstants.sharedPrefUtils.getInt(BDConstants.SHARED_PREF_KEY_FILTER_AGE_MIN, BDConstants.DEFAULT_FILTER_AGE_MIN);
            int max_age = BDConstants.sharedPrefUtils.getInt(BDConstants.SHARED_PREF_KEY_FILTER_AGE_MAX, BDConstants.DEFAULT_FILTER_AGE_MAX);
            boolean isPhoto = BDConstants.sharedPrefUtils.getBoolean(BDConstants.SHARED_PREF_KEY_FILTER_IS_WITH_PHOTO, BDConstants.DEFAULT_FILTER_IS_WITH_PHOTO);
            boolean isOnline = BDConstants.sharedPrefUtils.getBoolean(BDConstants.SHARED_PREF_KEY_FILTER_IS_ONLINE, BDConstants.DEFAULT_FILTER_IS_ONLINE);
            boolean isVip = BDConstants.sharedPrefUtils.getBoolean(BDConstants.SHARED_PREF_KEY_FILTER_IS_VIP, BDConstants.DEFAULT_FILTER_IS_VIP);

            // Grab device id
            String device_id = "";
            try {
                // If the lookup throws, the id stays an empty string and the request is still
                // sent.
                device_id = android.provider.Settings.Secure.getString(getActivity().getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
            }
            catch (Exception e) {
                e.printStackTrace();
            }


            // When no client instance is returned the request is not sent.
            if (BDApiClient.getInstance((BDActivity) getActivity(), BDMainActivity.layout_network_error_container, false) != null) {
                // Sends page size searchThreshold from offset searchOffset; the coordinates are
                // turned into strings by concatenating an empty string.
                BDApiClient.getInstance((BDActivity) getActivity(), BDMainActivity.layout_network_error_container, false)
                    .getSearchResults(BDConstants.LANGUAGE, distance, distance_unit, min_age, max_age, searchThreshold, searchOffset, isOnline, isPhoto, isVip, latitude + "", longitude + "", device_id, isResetList)
                    .enqueue(new Callback<SearchResponse>() {
                        @Override
                        public void onResponse(Call<SearchResponse> call, Response<SearchResponse> response) {

                            try {
                                // Responses that arrive after the fragment is detached, hidden or
                                // not user-visible are dropped; the flag is still cleared so a
                                // later page can be requested.
                                if (!(BDSearchFragment.this.isAdded() && BDSearchFragment.this.isVisible() && BDSearchFragment.this.getUserVisibleHint())) {
                                    isSearchInitiated = false;
                                    return;
                                }
                                isSearchInitiated = false;
                                // For a failed HTTP status with a body, the body is parsed as JSON
                                // and its "message" field is shown in an alert.
                                if (response != null && !response.isSuccessful() && response.errorBody() != null) {
                                    JSONObject jObjError = new JSONObject(response.errorBody().string());
                                    BDSearchFragment.this.stopLoadingRippleAnimation();
                                    ((BDActivity) BDSearchFragment.this.getActivity()).showAlertDialog(null, jObjError.getString("message"), 0, BDSearchFragment.this.getString(R.string.button_ok), null, true, null);
                                }
                                else if (response.body() != null && response.body().getStatus().equals("success")) {

                                    // A non-empty page: advance paging, show cards and append the
                                    // users.
                                    if (response.body().getData().getUsers() != null && response.body().getData().getUsers().size() > 0) {
                                        // Set Offset to know where next batch starts from
                                        BDSearchFragment.this.searchOffset = BDSearchFragment.this.searchOffset + response.body().getData().getUsers().size();
                                        BDSearchFragment.this.searchTotal = response.body().getData().getSummary().getTotal();

                                        // Show items to user
                                        if(mCardAdapter.getCount() == 0) {cardStack.setVisibility(View.INVISIBLE); cardStack.postDelayed(new Runnable() {
                                            // Used only for the first page, since the adapter
                                            // count is checked before the append: the pager is
                                            // made invisible, then revealed 700 ms later and
                                            // callCardStack(false) hides the ripple.
                                            @Override
                                            public void run() {
                                                BDSearchFragment.this.cardStack.setVisibility(View.VISIBLE);
                                                callCardStack(false);
                                            }
                                        },700);
                                        }
                                        else {
                                            // Later pages switch to the cards immediately.
                                            callCardStack(true);
                                        }

                                        // Users are appended to the existing adapter, so earlier
                                        // pages stay in place.
                                        mCardAdapter.addAll(response.body().getData().getUsers());

                                        // The adapter is notified 500 ms after the append rather
                                        // than at once.
                                        cardStack.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                mCardAdapter.notifyDataSetChanged();
                                            }
                                        }, 500);

                                        // While 10 or fewer cards are loaded, the pager is dragged
                                        // by -10 px and released 600 ms later.
                                        if((mCardAdapter.getCount() <= 10)) {
                                            cardStack.postDelayed(new Runnable() {
                                                @Override
                                                public void run() {

                                                    try {
                                                        cardStack.beginFakeDrag();
                                                        cardStack.fakeDragBy(-10f);
                                                        cardStack.endFakeDrag();
                                                    }
                                                    catch (Exception e) {
                                                        e.printStackTrace();
                                                    }
                                                }
                                            },600);
                                        }
                                    }
                                    else if (response.body().getData().getUsers() != null && response.body().getData().getUsers().size() == 0) {

                                        // An empty page shows the no-results layout only when no
                                        // cards are loaded; an empty later page leaves the current
                                        // cards as they are.
                                        if(mCardAdapter.getCount() == 0) {
                                            // Show No Results
                                            stopLoadingRippleAnimation();
                                            rippleBackground.setVisibility(View.GONE);
                                            setNoResultsText(view, BDSearchFragment.this.getActivity().getString(R.string.error_no_results), BDSearchFragment.this.getActivity().getString(R.string.error_no_results_search));
                                            layoutNoResults.setVisibility(View.VISIBLE);
                                        }
                                    }
                                }
                                else {

                                    // A missing body or a status other than "success" shows the
                                    // generic service error.
                                    BDSearchFragment.this.stopLoadingRippleAnimation();
                                    ((BDActivity) BDSearchFragment.this.getActivity()).showAlertDialog(null, BDSearchFragment.this.getString(R.string.service_error), 0, BDSearchFragment.this.getString(R.string.button_ok), null, true, null);
                                }
                            }
                            catch (Exception e) {

                                // Any exception while handling the response, including parsing the
                                // error body, stops the ripple and shows the generic error if the
                                // fragment still has an activity.
                                BDSearchFragment.this.stopLoadingRippleAnimation();
                                //noinspection ConstantConditions
                                if(BDSearchFragment.this.getActivity() != null) {
                                    ((BDActivity) BDSearchFragment.this.getActivity()).showAlertDialog(null, BDSearchFragment.this.getActivity().getString(R.string.service_error), 0, BDSearchFragment.this.getString(R.string.button_ok), null, true, null);
                                }
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onFailure(Call<SearchResponse> call, Throwable t) {
                            try {
                                // The flag is cleared on network failure so paging can try again
                                // later.
                                isSearchInitiated = false;
                                BDSearchFragment.this.stopLoadingRippleAnimation();
                                ((BDActivity) BDSearchFragment.this.getActivity()).showAlertDialog(null, BDSearchFragment.this.getString(R.string.service_error), 0, BDSearchFragment.this.getString(R.string.button_ok), null, true, null);
                            }
                            catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void loadDefaultData() {

        try {
            // Resets paging to its start: offset 0 and total -1 keep onPageSelected from
            // requesting more until the first page arrives.
            searchOffset = 0;
            searchTotal = -1;
            // A fresh empty adapter and transformer are installed so old cards vanish before the
            // new search.
            mCardAdapter = new SearchAdapter((BDActivity) getActivity(), new ArrayList<>());
            cardStack.setPageTransformer(true, new BDSearchPagerTransformer());
            cardStack.setAdapter(mCardAdapter);
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public void onClick(View v) {

        // Dispatches by view id for the toolbar buttons and the filter drawer buttons.
        switch (v.getId()) {
            case R.id.button_close_right_drawer:
                toggleRightDrawer();
                break;
            case R.id.button_apply_filters:
                // Saving must come first because the search started through requestLocation reads
                // the filters back from preferences.
                saveFilterValues();
                requestLocation(); // That would have getSearchResults
                closeDrawer();
                break;
            case R.id.button_drawer:
                ((BDMainActivity) getActivity()).toggleDrawer();
                break;
            case R.id.button_filter:
                toggleRightDrawer();
                break;
            default:
                break;
        }
    }

    @SuppressWarnings({"ConstantConditions", "WeakerAccess"})
    private void saveFilterValues() {

        try {
            // Boolean checkbox values
            BDConstants.sharedPrefUtils.putBoolean(BDConstants.SHARED_PREF_KEY_FILTER_IS_ONLINE, checkbox_online.isChecked());
            BDConstants.sharedPrefUtils.putBoolean(BDConstants.SHARED_PREF_KEY_FILTER_IS_VIP, checkbox_vip.isChecked());
            BDConstants.sharedPrefUtils.putBoolean(BDConstants.SHARED_PREF_KEY_FILTER_IS_WITH_PHOTO, checkbox_withPhoto.isChecked());

            // Range bar
            CrystalRangeSeekbar ageBar = (CrystalRangeSeekbar) view.findViewById(R.id.range_age);
            // The min age is capped at 100 before saving; the max is saved as selected, so 101 is
            // kept.
            BDConstants.sharedPrefUtils.putInt(BDConstants.SHARED_PREF_KEY_FILTER_AGE_MIN, ageBar.getSelectedMinValue().intValue() <= 100 ? ageBar.getSelectedMinValue().intValue() : 100);
            BDConstants.sharedPrefUtils.putInt(BDConstants.SHARED_PREF_KEY_FILTER_AGE_MAX, ageBar.getSelectedMaxValue().intValue());

            // Distance bar
            CrystalSeekbar rangeDistanceBar = (CrystalSeekbar) view.findViewById(R.id.range_distance);
            // The single thumb's value is read through getSelectedMinValue.
            BDConstants.sharedPrefUtils.putInt(BDConstants.SHARED_PREF_KEY_FILTER_DISTANCE, rangeDistanceBar.getSelectedMinValue().intValue());

        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDrawerSlide(View drawerView, float slideOffset) {

        // nothing
    }

    @Override
    public void onDrawerOpened(View drawerView) {

        // nothing
    }

    @Override
    public void onDrawerClosed(View drawerView) {
        // Rebuilding from preferences throws away any unapplied changes; each call installs new
        // listeners and posts another 500 ms restore.
        setupRangeBar(view);
        setupDistanceBar(view);
        handleCheckBoxes(view);
    }

    @Override
    public void onDrawerStateChanged(int newState) {

        // nothing
    }

    private Bitmap getFilterSeekbarBitmap() {
        // Built once per view: a 20 dp square ARGB_8888 bitmap with the thumb drawable drawn into
        // it; the cast needs that resource to be a layer-list drawable.
        if(filterSeekbarBitmap == null) {
            int bitmapSize = Utils.dp2px(getResources(), 20);
            @SuppressWarnings("ConstantConditions") LayerDrawable myDrawable = (LayerDrawable) ContextCompat.getDrawable(getContext(), R.drawable.img_right_drawer_thumb);
            filterSeekbarBitmap = Bitmap.createBitmap(bitmapSize, bitmapSize, Bitmap.Config.ARGB_8888);
            myDrawable.setBounds(0, 0, bitmapSize, bitmapSize);
            myDrawable.draw(new Canvas(filterSeekbarBitmap));
        }

        return filterSeekbarBitmap;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The field is cleared after recycling so getFilterSeekbarBitmap builds a new bitmap for
        // the next view.
        filterSeekbarBitmap.recycle();
        filterSeekbarBitmap = null;
    }

    private void setDeltaValuesAccordingToScreenDPI(Context context) {
        // Deltas are set only for the normal screen size class; on other sizes they keep their
        // previous values, 0 on a first creation.
        int size = (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK);
        if (size == Configuration.SCREENLAYOUT_SIZE_NORMAL) {
            switch (context.getResources().getDisplayMetrics().densityDpi) {
                case DisplayMetrics.DENSITY_MEDIUM:
                    age_seekbar_delta = 0.57f;
                    dis_seekbar_delta = 0.52f;
                    break;

                case DisplayMetrics.DENSITY_HIGH:
                    age_seekbar_delta = 0.6f;
                    dis_seekbar_delta = 0.5f;
                    break;

                case DisplayMetrics.DENSITY_XHIGH:
                    age_seekbar_delta = 0.74f;
                    dis_seekbar_delta = 0.6f;
                    break;

                case DisplayMetrics.DENSITY_XXHIGH:
                    age_seekbar_delta = 0.74f;
                    dis_seekbar_delta = 0.6f;
                    break;

                // 560 dpi and xxxhigh share the largest factors.
                case DisplayMetrics.DENSITY_560:
                case DisplayMetrics.DENSITY_XXXHIGH:
                    age_seekbar_delta = 0.82f;
                    dis_seekbar_delta = 0.68f;
                    break;
                // Any other density uses the same pair as high density.
                default:
                    age_seekbar_delta = 0.6f;
                    dis_seekbar_delta = 0.5f;
                    break;
            }
        }
    }

    public void requestLocation() {
        try {
            // Paging state and cards are reset before locating, so the new search starts from
            // offset 0 with an empty list.
            loadDefaultData();
            doRippleBackground();

            // After 500 ms the context is checked again, since the fragment may have been detached
            // in the meantime.
            new Handler().postDelayed(new Runnable() {
                @SuppressWarnings("ConstantConditions")
                @Override
                public void run() {

                    try {
                        // Now we should check the location
                        if (BDSearchFragment.this.getContext() != null) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                // Permission is requested only when neither coarse nor fine
                                // location is granted; either one is enough to go on.
                                if (ContextCompat.checkSelfPermission(BDSearchFragment.this.getContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(BDSearchFragment.this.getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                                    // The answer arrives in onRequestPermissionsResult under
                                    // REQUEST_LOCATION.
                                    BDSearchFragment.this.requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_LOCATION);
                                }
                                else {
                                    BDSearchFragment.this.checkIsGPSEnabled();
                                }
                            }
                            else {
                                // It is a permission free OS, no permission handling needed.
                                BDSearchFragment.this.checkIsGPSEnabled();
                            }
                        }
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            }, 500);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void checkIsGPSEnabled() {
        // With GPS on, LocationFinder reports back through the listener; a found location stores
        // the coordinates and starts a reset search.
        if(LocationUtil.isGPSEnabled(getContext())) {
            new LocationFinder(this.getActivity(), new LocationUtil.Listener() {
                @Override
                public void onLocationFound(Location location) {
                    BDLogger.log("Location", location.toString());
                    latitude = location.getLatitude();
                    longitude = location.getLongitude();
                    // Passing true replaces the adapter; the offset is already 0 from
                    // loadDefaultData.
                    getSearchResults(true);
                }

                @Override
                public void onLocationNotFound() {
                    // A missing location is only logged; the ripple keeps running and no search is
                    // sent.
                    BDLogger.log("Location", "null");
                }
            });
        }
        else {
            // Call alert to inform user to enable GPS otherwise cannot continue
            if (checkGPSDialog == null || !checkGPSDialog.isShowing()) {
                // A new alert is created only if none is showing, so repeated location checks do
                // not stack dialogs.
                checkGPSDialog = ((BDActivity) this.getActivity()).showAlertDialog(null, BDSearchFragment.this.getResources().getString(R.string.enable_gps_message), 0, BDSearchFragment.this.getResources().getString(R.string.text_enable), "", true, new BDActivity.CustomAlertDialogButtonsCallbackListener() {
                    @Override
                    public void onPositiveButtonClick(AppCompatDialog dialog) {

                        dialog.dismiss();
                        // Opens the system location settings; the flag makes onResume call
                        // requestLocation once on return.
                        BDSearchFragment.this.getActivity().startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                        BDSearchFragment.this.isBackFromGPSSettings = true;
                    }

                    @Override
                    public void onNegativeButtonClick(AppCompatDialog dialog) {

                        // nothing
                    }
                });
                // The alert cannot be dismissed by back or outside touch, so the user must press
                // one of its buttons.
                checkGPSDialog.setCancelable(false);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, @NonNull final String[] permissions, @NonNull final int[] grantResults) {
        switch (requestCode) {
            case REQUEST_LOCATION:

                // Goes on to the GPS check whenever the results array is non-empty; Android
                // delivers an empty array when the request is interrupted.
                if (grantResults.length > 0) {
                    checkIsGPSEnabled();
                }
                break;
            default:
                // Other request codes are passed to the superclass.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }
}
