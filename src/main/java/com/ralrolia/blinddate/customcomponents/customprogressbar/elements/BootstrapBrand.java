package com.ralrolia.blinddate.customcomponents.customprogressbar.elements;

import android.content.Context;
import android.support.annotation.ColorInt;
import android.support.annotation.ColorRes;

import com.ralrolia.blinddate.R;

/**
 * The colour families a bar can be drawn in. The order matches the bootstrapBrand XML attribute.
 */
public enum BootstrapBrand {
    PINK(R.color.component_brand_pink),
    BLUE(R.color.component_brand_blue);

    private final int color;

    BootstrapBrand(@ColorRes int color) {
        this.color = color;
    }

    public @ColorRes int getColor() {
        return color;
    }

    public @ColorInt int defaultFill(Context context) {
        return ColorUtils.resolveColor(color, context);
    }
}
