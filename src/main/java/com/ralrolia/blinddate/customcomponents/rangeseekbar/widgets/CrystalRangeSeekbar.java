package com.ralrolia.blinddate.customcomponents.rangeseekbar.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;

import com.ralrolia.blinddate.R;
import com.ralrolia.blinddate.customcomponents.rangeseekbar.interfaces.OnRangeSeekbarChangeListener;
import com.ralrolia.blinddate.customcomponents.rangeseekbar.interfaces.OnRangeSeekbarFinalValueListener;

/**
 * A seek bar with two thumbs choosing a range of whole numbers. The bounds come from the XML
 * attributes app:min_value and app:max_value (0 and 100 when absent) or from setMinValue and
 * setMaxValue. The thumbs may meet but not cross. Start values set in code take effect with
 * apply(), which clamps them into the bounds and tells the change listener, as every move of a
 * thumb does; the final value listener hears the range when the thumb is let go.
 */
public class CrystalRangeSeekbar extends SeekbarBase {

    private float minStartValue, maxStartValue;
    private int selectedMin, selectedMax;
    private Bitmap rightThumb, rightThumbHighlight;
    private OnRangeSeekbarChangeListener changeListener;
    private OnRangeSeekbarFinalValueListener finalValueListener;

    public CrystalRangeSeekbar(Context context) {
        this(context, null);
    }

    public CrystalRangeSeekbar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CrystalRangeSeekbar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CrystalRangeSeekbar);
        try {
            minValue = a.getFloat(R.styleable.CrystalRangeSeekbar_min_value, 0);
            maxValue = a.getFloat(R.styleable.CrystalRangeSeekbar_max_value, 100);
        } finally {
            a.recycle();
        }
        minStartValue = minValue;
        maxStartValue = maxValue;
        selectedMin = clamp(minValue);
        selectedMax = clamp(maxValue);
    }

    public CrystalRangeSeekbar setMinValue(float minValue) {
        this.minValue = minValue;
        return this;
    }

    public CrystalRangeSeekbar setMaxValue(float maxValue) {
        this.maxValue = maxValue;
        return this;
    }

    public CrystalRangeSeekbar setMinStartValue(float minStartValue) {
        this.minStartValue = minStartValue;
        return this;
    }

    public CrystalRangeSeekbar setMaxStartValue(float maxStartValue) {
        this.maxStartValue = maxStartValue;
        return this;
    }

    /**
     * Places the thumbs at the start values, inside the bounds and with min not above max.
     */
    public void apply() {
        selectedMin = clamp(minStartValue);
        selectedMax = Math.max(selectedMin, clamp(maxStartValue));
        invalidate();
        if (changeListener != null) {
            changeListener.valueChanged(selectedMin, selectedMax);
        }
    }

    public Number getSelectedMinValue() {
        return selectedMin;
    }

    public Number getSelectedMaxValue() {
        return selectedMax;
    }

    public void setRightThumbBitmap(Bitmap bitmap) {
        rightThumb = bitmap;
        invalidate();
    }

    public void setRightThumbHighlightBitmap(Bitmap bitmap) {
        rightThumbHighlight = bitmap;
        invalidate();
    }

    public void setOnRangeSeekbarChangeListener(OnRangeSeekbarChangeListener listener) {
        changeListener = listener;
    }

    public void setOnRangeSeekbarFinalValueListener(OnRangeSeekbarFinalValueListener listener) {
        finalValueListener = listener;
    }

    @Override
    int pickThumb(float x) {
        float minX = valueToX(selectedMin);
        float maxX = valueToX(selectedMax);
        if (selectedMin == selectedMax) {
            // Thumbs on top of each other: a touch on the left moves min, on the right max.
            return x < minX ? MIN_THUMB : MAX_THUMB;
        }
        return Math.abs(x - minX) <= Math.abs(x - maxX) ? MIN_THUMB : MAX_THUMB;
    }

    @Override
    void moveThumb(int thumb, int value) {
        if (thumb == MIN_THUMB) {
            value = Math.min(value, selectedMax);
            if (value == selectedMin) {
                return;
            }
            selectedMin = value;
            minStartValue = value;
        } else {
            value = Math.max(value, selectedMin);
            if (value == selectedMax) {
                return;
            }
            selectedMax = value;
            maxStartValue = value;
        }
        invalidate();
        if (changeListener != null) {
            changeListener.valueChanged(selectedMin, selectedMax);
        }
    }

    @Override
    void onRelease() {
        if (finalValueListener != null) {
            finalValueListener.finalValue(selectedMin, selectedMax);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        drawBar(canvas, selectedMin, selectedMax);
        Bitmap left = pressedThumb == MIN_THUMB && leftThumbHighlight != null ? leftThumbHighlight : leftThumb;
        Bitmap right = pressedThumb == MAX_THUMB && rightThumbHighlight != null ? rightThumbHighlight : rightThumb;
        // The pressed thumb is drawn last, on top.
        if (pressedThumb == MIN_THUMB) {
            drawThumb(canvas, selectedMax, right);
            drawThumb(canvas, selectedMin, left);
        } else {
            drawThumb(canvas, selectedMin, left);
            drawThumb(canvas, selectedMax, right);
        }
    }
}
