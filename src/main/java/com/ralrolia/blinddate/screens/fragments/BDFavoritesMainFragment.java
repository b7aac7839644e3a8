/*
 * Hosts two swipeable favorites pages, the users who favorited me and my own favorites, under a
 * pair of custom tab labels. Building the view wires the drawer button, builds the tabs and
 * attaches a two-page adapter to the pager, then asks the chat socket to reset the favorites
 * counter. Tab taps and swipes stay in step because a tap only moves the pager, and the pager's
 * page-selected callback restyles the tabs. The counter reset is skipped when the chat service is
 * not running or its socket is missing or disconnected.
 */
package com.ralrolia.blinddate.screens.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralrolia.blinddate.R;
import com.ralrolia.blinddate.constants.BDConstants;
import com.ralrolia.blinddate.events.FavoritesCountEvent;
import com.ralrolia.blinddate.screens.BDMainActivity;
import com.ralrolia.blinddate.service.BDChatService;
import com.ralrolia.blinddate.utils.Utils;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class implements utilities to show favorited me and my favorites
 */
public class BDFavoritesMainFragment extends Fragment implements View.OnClickListener, ViewPager.OnPageChangeListener {

    /**
     * Set in initializeView before addTabs runs, because addTabs attaches the adapter and listener
     * to it and onClick moves it.
     */
    ViewPager viewPager;
    /**
     * Tab labels for page 0 and page 1; changeTabsUI styles exactly one of them as selected.
     */
    private TextView text_1, text_2;

    public static BDFavoritesMainFragment newInstance() {
        BDFavoritesMainFragment fragment = new BDFavoritesMainFragment();
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The layout must contain pager, text_1, text_2 and button_drawer, since initializeView
        // looks each one up and uses it without a null check.
        View view = inflater.inflate(R.layout.fragment_favorites_main, container, false);
        initializeView(view);
        return view;
    }

    private void initializeView(View view) {

        handleToolbar(view);

        viewPager = (ViewPager) view.findViewById(R.id.pager);

        text_1 = (TextView) view.findViewById(R.id.text_1);
        text_2 = (TextView) view.findViewById(R.id.text_2);

        // addTabs must come after the lookups above, because it calls changeTabsUI and
        // setOnClickListener on text_1 and text_2.
        addTabs();

        clearFavoritesCount();
    }

    /**
     * calls service api to clear favorites count i.e. who favorited me
     */
    private void clearFavoritesCount() {
        // All three conditions are checked in order, so mSocket is only dereferenced once it is
        // known to be non-null.
        if (Utils.isMyServiceRunning(getActivity(), BDChatService.class) && BDChatService.mSocket != null && BDChatService.mSocket.connected()) {
            try {
                JSONObject visitorsObj = new JSONObject();
                visitorsObj.put("module", "favorites");
                visitorsObj.put("user_id", BDConstants.sharedPrefUtils.getString(BDConstants.SHARED_PREF_KEY_MY_ID, ""));
                // The payload carries the module name and the stored user id, so the socket server
                // knows which counter to clear and for whom.
                BDChatService.mSocket.emit("clear_count", visitorsObj);
                // Other screens get a zero count right after the emit, without waiting for any
                // reply from the server.
                EventBus.getDefault().post(new FavoritesCountEvent(0));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * add custom tabs - my favorites and favorite me
     */
    public void addTabs() {

        // Page 0 is styled as selected first, because setting the adapter leaves the pager on page
        // 0 and may not fire onPageSelected for it.
        changeTabsUI(0);

        text_1.setOnClickListener(this);
        text_2.setOnClickListener(this);

        // The child fragment manager ties the two pages to this fragment's lifecycle instead of
        // the activity's.
        BDFavoritesPagerAdapter adapter = new BDFavoritesPagerAdapter(getChildFragmentManager());
        viewPager.setAdapter(adapter);
        // From here on every page change, whether from a swipe or from setCurrentItem in onClick,
        // reaches onPageSelected and restyles the tabs.
        viewPager.addOnPageChangeListener(this);
    }

    /**
     * text1=who favorited me and text2=my favorites
     */
    private void changeTabsUI(int position) {
        // Positions other than 0 and 1 change nothing; the adapter reports exactly two pages, so
        // none arrive.
        if (position == 0) {
            text_1.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.favorites_tab_selected));
            text_1.setTextColor(getResources().getColor(R.color.new_color_tab_selected));
            setDefaultTabUI(text_2);
        } else if (position == 1) {
            text_2.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.favorites_tab_selected));
            text_2.setTextColor(getResources().getColor(R.color.new_color_tab_selected));
            setDefaultTabUI(text_1);
        }
    }

    /**
     * reset a tab to the unselected background and text color
     */
    private void setDefaultTabUI(TextView textView) {
        textView.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.favorites_tab_unselected));
        textView.setTextColor(getResources().getColor(R.color.new_color_text_white));
    }

    /**
     * hook up the drawer button of the header
     */
    private void handleToolbar(View view) {
        ImageView imageDrawer = (ImageView) view.findViewById(R.id.button_drawer);
        imageDrawer.setOnClickListener(this);
    }

    /**
     * handle click conditions of favorites me, my favorites and navigation bar
     */
    @Override
    public void onClick(View view) {
        // Tab taps only move the pager; the tab styling then follows through onPageSelected, not
        // here.
        switch (view.getId()) {
            case R.id.text_1:
                viewPager.setCurrentItem(0);
                break;
            case R.id.text_2:
                viewPager.setCurrentItem(1);
                break;
            // The cast requires this fragment to sit inside BDMainActivity; any other host would
            // throw ClassCastException.
            case R.id.button_drawer:
                ((BDMainActivity) getActivity()).toggleDrawer();
                break;
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // For example, swiping from page 0 to page 1 passes 1, so text_2 gets the selected style
        // and text_1 is reset.
        changeTabsUI(position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    /**
     * this pager adapter will inflate favorites me and my favorites
     */
    public class BDFavoritesPagerAdapter extends FragmentStatePagerAdapter {

        /**
         * FragmentStatePagerAdapter can destroy pages that are off screen and rebuild them later
         * through getItem.
         */
        public BDFavoritesPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int i) {
            // Index 0 maps to the favorited-me page and every other index to my favorites; with
            // getCount at 2 only 0 and 1 are requested.
            if (i == 0)
                return BDFavoritedMeFragment.newInstance();
            else
                return BDMyFavoritesFragment.newInstance();
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // The titles follow the same 0 and 1 order as getItem, though the custom text_1 and
            // text_2 labels are what the layout shows.
            if (position == 0) {
                return getString(R.string.text_tab_favorited_me);
            } else {
                return getString(R.string.text_tab_my_favorites);
            }
        }
    }

}
