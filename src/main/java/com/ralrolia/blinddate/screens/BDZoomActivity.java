/*
 * Shows a full-screen, swipeable gallery of the image URLs passed in the launching intent, with
 * one BDGalleryZoomFragment per URL, and opens it at the requested index.
 */
package com.ralrolia.blinddate.screens;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;

import com.ralrolia.blinddate.R;
import com.ralrolia.blinddate.constants.BDConstants;
import com.ralrolia.blinddate.customcomponents.BDActivity;
import com.ralrolia.blinddate.screens.fragments.BDGalleryZoomFragment;

public class BDZoomActivity extends BDActivity {
    private ViewPager viewPager;
    private int lastPage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_zoom);
        inflateGalleryViewPager(getIntent().getStringArrayExtra(BDConstants.INTENT_PARAM_URLS));
        // Must run after inflateGalleryViewPager has set the adapter. Without an index extra, the
        // first image is shown.
        viewPager.setCurrentItem(getIntent().getIntExtra(BDConstants.INTENT_PARAM_POS, 0));
    }

    private void inflateGalleryViewPager(final String[] urls) {
        viewPager = (ViewPager) findViewById(R.id.view_pager);
        // The state adapter builds each page's fragment on demand from the URL at that position.
        // The page count is the array length.
        FragmentStatePagerAdapter pagerAdapter = new FragmentStatePagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return BDGalleryZoomFragment.newInstance(urls[position]);
            }

            @Override
            public int getCount() {
                return urls.length;
            }
        };
        viewPager.setAdapter(pagerAdapter);
    }
}
