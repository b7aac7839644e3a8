package com.ralrolia.blinddate.customcomponents;

import android.support.v4.view.ViewPager;
import android.view.View;

/**
 * Shrinks and fades the cards beside the centred one. The pagers using it have side padding, so
 * the centred card sits at position paddingLeft / page area width instead of 0.
 */
public class BDSearchPagerTransformer implements ViewPager.PageTransformer {

    private static final float MIN_SCALE = 0.85f;
    private static final float MIN_ALPHA = 0.6f;

    @Override
    public void transformPage(View page, float position) {
        float offset = 0;
        if (page.getParent() instanceof ViewPager) {
            ViewPager pager = (ViewPager) page.getParent();
            int width = pager.getMeasuredWidth() - pager.getPaddingLeft() - pager.getPaddingRight();
            if (width > 0) {
                offset = (float) pager.getPaddingLeft() / width;
            }
        }
        float distance = Math.min(1f, Math.abs(position - offset));
        float scale = 1f - (1f - MIN_SCALE) * distance;
        page.setScaleX(scale);
        page.setScaleY(scale);
        page.setAlpha(1f - (1f - MIN_ALPHA) * distance);
    }
}
