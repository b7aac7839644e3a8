package com.ralrolia.blinddate.customcomponents.cardview.animation;

import android.animation.TypeEvaluator;
import android.widget.RelativeLayout;

/**
 * An evaluator that works on RelativeLayout.LayoutParams. It will draw progressively between the two
 * given params in terms of margins. Input must be layout params.
 *
 * <p/>
 * For example, if the left margin is at 0 for the start value and 100 for the end value, the
 * animation will move the margin between those two values.
 */
public class RelativeLayoutParamsEvaluator implements TypeEvaluator<RelativeLayout.LayoutParams> {
    @Override
    public RelativeLayout.LayoutParams evaluate(float fraction, RelativeLayout.LayoutParams startValue,
                                                RelativeLayout.LayoutParams endValue) {
        // Layout rules and size are copied from the start value; only the four margins are
        // interpolated.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(startValue);

        // Linear, then truncated toward zero. A left margin going from 0 to 100 gives 25 at
        // fraction 0.25 and 33 at fraction 0.333.
        params.leftMargin = (int)(params.leftMargin + (endValue.leftMargin-startValue.leftMargin)*fraction);
        params.rightMargin = (int)(params.rightMargin + (endValue.rightMargin-startValue.rightMargin)*fraction);
        params.topMargin = (int)(params.topMargin + (endValue.topMargin-startValue.topMargin)*fraction);
        params.bottomMargin = (int)(params.bottomMargin + (endValue.bottomMargin-startValue.bottomMargin)*fraction);

        return params;
    }
}
