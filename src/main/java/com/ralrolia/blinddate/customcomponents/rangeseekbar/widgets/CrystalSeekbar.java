package com.ralrolia.blinddate.customcomponents.rangeseekbar.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.util.AttributeSet;

import com.ralrolia.blinddate.R;
import com.ralrolia.blinddate.customcomponents.rangeseekbar.interfaces.OnSeekbarChangeListener;
import com.ralrolia.blinddate.customcomponents.rangeseekbar.interfaces.OnSeekbarFinalValueListener;

/**
 * A seek bar with one thumb choosing a whole number. The bounds come from the XML attributes
 * app:min_value and app:max_value (0 and 100 when absent) or from setMinValue and setMaxValue.
 * A start value set in code takes effect with apply(), which clamps it into the bounds and tells
 * the change listener, as every move of the thumb does; the final value listener hears the value
 * when the thumb is let go.
 */
public class CrystalSeekbar extends SeekbarBase {

    private float minStartValue;
    private int selected;
    private OnSeekbarChangeListener changeListener;
    private OnSeekbarFinalValueListener finalValueListener;

    public CrystalSeekbar(Context context) {
        this(context, null);
    }

    public CrystalSeekbar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CrystalSeekbar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CrystalSeekbar);
        try {
            minValue = a.getFloat(R.styleable.CrystalSeekbar_min_value, 0);
            maxValue = a.getFloat(R.styleable.CrystalSeekbar_max_value, 100);
        } finally {
            a.recycle();
        }
        minStartValue = minValue;
        selected = clamp(minValue);
    }

    public CrystalSeekbar setMinValue(float minValue) {
        this.minValue = minValue;
        return this;
    }

    public CrystalSeekbar setMaxValue(float maxValue) {
        this.maxValue = maxValue;
        return this;
    }

    public CrystalSeekbar setMinStartValue(float minStartValue) {
        this.minStartValue = minStartValue;
        return this;
    }

    /**
     * Places the thumb at the start value, inside the bounds.
     */
    public void apply() {
        selected = clamp(minStartValue);
        invalidate();
        if (changeListener != null) {
            changeListener.valueChanged(selected);
        }
    }

    public Number getSelectedMinValue() {
        return selected;
    }

    public void setOnSeekbarChangeListener(OnSeekbarChangeListener listener) {
        changeListener = listener;
    }

    public void setOnSeekbarFinalValueListener(OnSeekbarFinalValueListener listener) {
        finalValueListener = listener;
    }

    @Override
    int pickThumb(float x) {
        return MIN_THUMB;
    }

    @Override
    void moveThumb(int thumb, int value) {
        if (value == selected) {
            return;
        }
        selected = value;
        minStartValue = value;
        invalidate();
        if (changeListener != null) {
            changeListener.valueChanged(selected);
        }
    }

    @Override
    void onRelease() {
        if (finalValueListener != null) {
            finalValueListener.finalValue(selected);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        drawBar(canvas, minValue, selected);
        drawThumb(canvas, selected, pressedThumb != NO_THUMB && leftThumbHighlight != null ? leftThumbHighlight : leftThumb);
    }
}
