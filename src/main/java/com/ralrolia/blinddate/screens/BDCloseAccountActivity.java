/*
 * Runs the close-account flow as four fragment pages in a pager with swiping turned off, so pages
 * change only through the numbered step buttons or goToNextPage. Static fields hold the pager and
 * the values gathered during the flow (reason, review, password, rating, delete flag), so other
 * classes can reach them without an instance. onCreate resets those values each time the screen
 * opens, then builds the pager. onPageSelected colours the four step numbers: steps before the
 * current one green, the current one blue, later ones grey.
 */
package com.ralrolia.blinddate.screens;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.ralrolia.blinddate.R;
import com.ralrolia.blinddate.customcomponents.BDActivity;
import com.ralrolia.blinddate.customcomponents.NonSwipableViewPager;
import com.ralrolia.blinddate.screens.fragments.BDCloseAccountPage1Fragment;
import com.ralrolia.blinddate.screens.fragments.BDCloseAccountPage2Fragment;
import com.ralrolia.blinddate.screens.fragments.BDCloseAccountPage3Fragment;
import com.ralrolia.blinddate.screens.fragments.BDCloseAccountPage4Fragment;
import com.ralrolia.blinddate.utils.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Class represents the close account screen. The UI contains a ViewPager with 4 pages.
 * Swiping between pages is disabled, so a nonswipable viewpager is used; pages are changed
 * through the numbered steps or goToNextPage.
 */
public class BDCloseAccountActivity extends BDActivity implements ViewPager.OnPageChangeListener, View.OnClickListener {
    private TextView text_number1;

    private TextView text_number2;

    private TextView text_number3;

    private TextView text_number4;

    /**
     * Static, so it can be reached without an activity instance; onCreate assigns a new pager each
     * time the activity is created, and onDestroy clears it.
     */
    public static NonSwipableViewPager closeAccountPager;

    /**
     * Step labels in page order, so index i belongs to page i; onPageSelected depends on this
     * order.
     */
    private List<TextView> numbersTextViewList;

    private CloseAccountPagerAdapter pagerAdapter;

    /**
     * The static values below outlive any one activity instance, which is why onCreate clears all
     * of them before the pages are built.
     */
    public static int reasonId;

    public static String review;

    public static String password;

    public static String reason;

    public static float rating;

    public static boolean isDelete = false;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_close_account);
        Utils.sendGoogleTracking(this, "Close-Account Screen");
        // Initializing variables by default.
        reasonId = 0;
        review = null;
        password = null;
        reason = null;
        rating = 0.0f;
        isDelete = false;
        initUI();
        closeAccountPager = (NonSwipableViewPager) findViewById(R.id.close_account_pager);
        // With paging disabled, pages move only through setCurrentItem calls.
        closeAccountPager.setPagingEnabled(false);
        pagerAdapter = new CloseAccountPagerAdapter(getSupportFragmentManager());
        closeAccountPager.setAdapter(pagerAdapter);
        closeAccountPager.addOnPageChangeListener(this);
    }

    private void initUI() {
        text_number1 = (TextView) findViewById(R.id.text_number1);
        text_number2 = (TextView) findViewById(R.id.text_number2);
        text_number3 = (TextView) findViewById(R.id.text_number3);
        text_number4 = (TextView) findViewById(R.id.text_number4);
        numbersTextViewList = new ArrayList<>(5);
        numbersTextViewList.add(text_number1);
        numbersTextViewList.add(text_number2);
        numbersTextViewList.add(text_number3);
        numbersTextViewList.add(text_number4);
        findViewById(R.id.layout_number1).setOnClickListener(this);
        findViewById(R.id.layout_number2).setOnClickListener(this);
        findViewById(R.id.layout_number3).setOnClickListener(this);
        findViewById(R.id.layout_number4).setOnClickListener(this);
        findViewById(R.id.button_back).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.layout_number1:
                // Tapping a step number jumps straight to its page, forward or back, with no
                // checks on earlier steps.
                closeAccountPager.setCurrentItem(0);
                break;
            case R.id.layout_number2:
                closeAccountPager.setCurrentItem(1);
                break;
            case R.id.layout_number3:
                closeAccountPager.setCurrentItem(2);
                break;
            case R.id.layout_number4:
                closeAccountPager.setCurrentItem(3);
                break;
            case R.id.button_back:
                onBackPressed();
                break;
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // Hide the keyboard when another page is selected.
        Utils.hideKeyboard(this, closeAccountPager);
        // Recolours all four steps; with position 2, steps 0 and 1 get type 2 (green), step 2 gets
        // type 1 (blue) and step 3 gets type 0 (grey).
        for (int i = 0; i < 4; i++) {
            if (i < position) {
                changeNumbersUI(2, numbersTextViewList.get(i));
            } else if (i > position) {
                changeNumbersUI(0, numbersTextViewList.get(i));
            } else {
                changeNumbersUI(1, numbersTextViewList.get(i));
            }
        }

    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (closeAccountPager == findViewById(R.id.close_account_pager)) {
            closeAccountPager = null;
        }

    }

    /**
     * Adapter class for this nonswipable viewpager.. This extends from FragmentStatePagerAdapter.
     */
    public class CloseAccountPagerAdapter extends FragmentStatePagerAdapter {

        public CloseAccountPagerAdapter(FragmentManager fm) {
            super(fm);
        }


        @Override
        public Fragment getItem(int position) {
            // Creates a new fragment on each call; a position outside 0..3 would return null, and
            // getCount of 4 means the pager never asks for one.
            Fragment fragment = null;
            switch (position) {
                case 0:
                    fragment = new BDCloseAccountPage1Fragment();
                    break;
                case 1:
                    fragment = new BDCloseAccountPage2Fragment();
                    break;
                case 2:
                    fragment = new BDCloseAccountPage3Fragment();
                    break;
                case 3:
                    fragment = new BDCloseAccountPage4Fragment();
                    break;
            }
            return fragment;
        }

        @Override
        public int getCount() {
            // Must stay equal to the number of cases in getItem and the four step labels.
            return 4;
        }
    }

    /**
     * Type 1 gives a blue circle with white text, type 2 a green circle with white text, and 0 or
     * any other value a grey circle with the primary text colour.
     */
    private void changeNumbersUI(int type, TextView textView) {
        switch (type) {
            default:
                textView.setBackgroundResource(R.drawable.close_account_grey_circle);
                textView.setTextColor(ContextCompat.getColor(this, R.color.settings_primary_text));
                break;
            case 1:
                textView.setBackgroundResource(R.drawable.close_account_blue_circle);
                textView.setTextColor(ContextCompat.getColor(this, R.color.white));
                break;
            case 2:
                textView.setBackgroundResource(R.drawable.close_account_green_circle);
                textView.setTextColor(ContextCompat.getColor(this, R.color.white));
                break;
        }
    }


    /**
     * @param pageNo -- pageno to be navigated.
     */
    public void goToNextPage(int pageNo) {
        // Values of 4 or more are ignored because the last page is index 3; valid moves are
        // animated.
        if (pageNo < 4) {
            closeAccountPager.setCurrentItem(pageNo, true);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // A fade animation replaces the default exit transition.
        overridePendingTransition(R.anim.anim_fade_in, R.anim.anim_fade_out);
    }
}
