/*
 * Lets subclasses plug into one touch and draw path: onTouchEvent asks pickThumb which thumb a
 * touch takes, turns the touch x into a value with xToValue and hands it to moveThumb, then calls
 * onRelease when the finger lifts. Subclasses set minValue and maxValue and draw in onDraw with
 * drawBar and drawThumb, both of which place values through valueToX. The leftThumb bitmap's size
 * decides where the track ends and how tall the view measures. pressedThumb is shared state that
 * subclasses read to pick the highlight bitmap.
 */
package com.ralrolia.blinddate.customcomponents.rangeseekbar.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;

import com.ralrolia.blinddate.R;

/**
 * What both seek bars share: whole-number values between minValue and maxValue laid along a
 * horizontal bar, thumbs drawn from bitmaps (or plain circles until one is given), and dragging.
 * A disabled bar ignores touches.
 */
abstract class SeekbarBase extends View {

    /**
     * NO_THUMB marks that no drag is under way; it is restored on ACTION_UP and ACTION_CANCEL.
     */
    static final int NO_THUMB = 0, MIN_THUMB = 1, MAX_THUMB = 2;

    /**
     * Sizes in dp, multiplied by density to get pixels.
     */
    private static final int THUMB_DP = 20, BAR_DP = 4, DEFAULT_WIDTH_DP = 200;

    /**
     * Set by the subclass, for example from XML attributes in its constructor; valueToX and
     * xToValue map this range onto the track.
     */
    float minValue, maxValue;
    int pressedThumb = NO_THUMB;
    Bitmap leftThumb, leftThumbHighlight;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    /**
     * Pixels per dp for this display.
     */
    private final float density;

    SeekbarBase(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        density = context.getResources().getDisplayMetrics().density;
    }

    public float getMinValue() {
        return minValue;
    }

    public float getMaxValue() {
        return maxValue;
    }

    public void setLeftThumbBitmap(Bitmap bitmap) {
        leftThumb = bitmap;
        // The bitmap's height feeds onMeasure and its width feeds the track ends, so a new layout
        // pass is needed.
        requestLayout();
        invalidate();
    }

    public void setLeftThumbHighlightBitmap(Bitmap bitmap) {
        leftThumbHighlight = bitmap;
        // The highlight bitmap does not enter any size calculation, so a redraw is enough.
        invalidate();
    }

    /** The value rounded to a whole number inside minValue..maxValue. */
    int clamp(float value) {
        // For example, with bounds 18..60, a value of 17.6 becomes 18, 70 becomes 60, and 33.5
        // rounds to 34.
        return Math.round(Math.max(minValue, Math.min(maxValue, value)));
    }

    private float thumbWidth() {
        return leftThumb != null ? leftThumb.getWidth() : THUMB_DP * density;
    }

    private float thumbHeight() {
        return leftThumb != null ? leftThumb.getHeight() : THUMB_DP * density;
    }

    private float trackLeft() {
        // Inset by half a thumb, so a thumb centred on either end value stays inside the padding.
        return getPaddingLeft() + thumbWidth() / 2;
    }

    private float trackRight() {
        return getWidth() - getPaddingRight() - thumbWidth() / 2;
    }

    float valueToX(float value) {
        // Avoids dividing by zero when the range is empty or reversed; every value is then drawn
        // at the left end.
        if (maxValue <= minValue) {
            return trackLeft();
        }
        // Example: width 220 px, no padding, 20 px thumb gives a track of 10..210; with range
        // 0..100, value 50 maps to 10 + 0.5 * 200 = 110.
        return trackLeft() + (value - minValue) / (maxValue - minValue) * (trackRight() - trackLeft());
    }

    int xToValue(float x) {
        float width = trackRight() - trackLeft();
        // The track has no width before layout or when the view is narrower than the thumb plus
        // padding.
        if (width <= 0) {
            return clamp(minValue);
        }
        // The inverse of valueToX: on that 10..210 track, x = 110 gives 50, and x = 0 gives -5,
        // which clamps to 0.
        return clamp(minValue + (x - trackLeft()) / width * (maxValue - minValue));
    }

    /** Which thumb a touch at x takes. */
    abstract int pickThumb(float x);

    /** Moves the pressed thumb to value; tells the change listener when the value changed. */
    abstract void moveThumb(int thumb, int value);

    /** Tells the final value listener. */
    abstract void onRelease();

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false lets the touch go to other views.
        if (!isEnabled()) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                pressedThumb = pickThumb(event.getX());
                ViewParent parent = getParent();
                if (parent != null) {
                    // Keeps a drawer or a scrolling parent from taking the drag.
                    parent.requestDisallowInterceptTouchEvent(true);
                }
                setPressed(true);
                moveThumb(pressedThumb, xToValue(event.getX()));
                // Redraws even when moveThumb saw no value change, so the pressed look appears.
                invalidate();
                return true;
            case MotionEvent.ACTION_MOVE:
                if (pressedThumb != NO_THUMB) {
                    moveThumb(pressedThumb, xToValue(event.getX()));
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (pressedThumb != NO_THUMB) {
                    // The lift position is applied before pressedThumb is cleared and before
                    // onRelease runs, so the final value listener hears the value under the
                    // finger.
                    moveThumb(pressedThumb, xToValue(event.getX()));
                    pressedThumb = NO_THUMB;
                    setPressed(false);
                    invalidate();
                    onRelease();
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                // A cancelled gesture resets the press without calling onRelease, so the final
                // value listener is not told.
                pressedThumb = NO_THUMB;
                setPressed(false);
                invalidate();
                return true;
            default:
                return true;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // With no width limit the bar takes 200 dp; otherwise it takes the whole offered width,
        // both for an exact size and for an upper bound.
        int width = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED
                ? (int) (DEFAULT_WIDTH_DP * density) : MeasureSpec.getSize(widthMeasureSpec);
        // Content height is the thumb's height; resolveSize then fits it to the parent's
        // constraint.
        int height = (int) Math.ceil(thumbHeight()) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(width, resolveSize(height, heightMeasureSpec));
    }

    float centerY() {
        return getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
    }

    /** Draws the bar, highlighted between the two values. */
    void drawBar(Canvas canvas, float from, float to) {
        // Half of the bar's thickness also serves as the corner radius, which makes the ends fully
        // round.
        float half = BAR_DP * density / 2;
        float cy = centerY();
        rect.set(trackLeft(), cy - half, trackRight(), cy + half);
        paint.setColor(ContextCompat.getColor(getContext(), R.color.component_seekbar_bar));
        canvas.drawRoundRect(rect, half, half, paint);
        // The highlight is drawn after the plain bar, so it covers the stretch between the two
        // values.
        rect.set(valueToX(from), cy - half, valueToX(to), cy + half);
        paint.setColor(ContextCompat.getColor(getContext(), R.color.component_seekbar_highlight));
        canvas.drawRoundRect(rect, half, half, paint);
    }

    void drawThumb(Canvas canvas, float value, Bitmap bitmap) {
        float x = valueToX(value);
        float cy = centerY();
        if (bitmap != null) {
            canvas.drawBitmap(bitmap, x - bitmap.getWidth() / 2f, cy - bitmap.getHeight() / 2f, null);
        } else {
            paint.setColor(ContextCompat.getColor(getContext(), R.color.component_seekbar_thumb));
            // The fallback circle's diameter is THUMB_DP, matching the width thumbWidth assumes
            // when there is no bitmap.
            canvas.drawCircle(x, cy, THUMB_DP * density / 2, paint);
        }
    }
}
