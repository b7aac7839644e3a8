/*
 * Animates three dots by wrapping each character of "..." in its own JumpingSpan. While the view
 * is attached, one looping ValueAnimator per dot writes that span's translationY and redraws the
 * view, and the span's draw then lifts its character by that amount. Detaching cancels the
 * animators and puts every dot back on the baseline, and the next attach builds new animators.
 */
package com.ralrolia.blinddate.customcomponents.waitingdots;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ReplacementSpan;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Shows "..." whose dots jump one after the other while the view is attached to a window, as a
 * "someone is typing" sign.
 */
public class DotsTextView extends TextView {

    private static final int DOTS = 3;
    /**
     * One full cycle of every dot's jump and rest.
     */
    private static final long PERIOD_MS = 1200;

    private final JumpingSpan[] spans = new JumpingSpan[DOTS];
    /**
     * Kept so onDetachedFromWindow can cancel them.
     */
    private final ValueAnimator[] animators = new ValueAnimator[DOTS];

    public DotsTextView(Context context) {
        super(context);
        init();
    }

    public DotsTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public DotsTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        SpannableString text = new SpannableString("...");
        for (int i = 0; i < DOTS; i++) {
            spans[i] = new JumpingSpan();
            // Span i covers exactly character i.
            text.setSpan(spans[i], i, i + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        setText(text, BufferType.SPANNABLE);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Read at attach time, so a change to the text size takes effect at the next attach.
        final float jumpHeight = getTextSize() / 4;
        for (int i = 0; i < DOTS; i++) {
            final JumpingSpan span = spans[i];
            // Each dot jumps during the first third of the period, the next one a sixth later.
            ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
            animator.setDuration(PERIOD_MS);
            animator.setRepeatCount(ValueAnimator.INFINITE);
            // With a 1200 ms period the delays are 0, 200 and 400 ms.
            animator.setStartDelay(i * PERIOD_MS / 6);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    // t runs from 0 to 3; the dot is only in the air while t < 1, the first 400
                    // ms. At an animated value of 1/6 (200 ms) t is 0.5, the sine is 1, and the
                    // dot sits jumpHeight above the baseline.
                    float t = (Float) animation.getAnimatedValue() * 3;
                    span.translationY = t < 1 ? (float) (-jumpHeight * Math.sin(Math.PI * t)) : 0;
                }
            });
            animator.addUpdateListener(new InvalidateViewOnUpdate(this));
            animator.start();
            animators[i] = animator;
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        for (int i = 0; i < DOTS; i++) {
            if (animators[i] != null) {
                animators[i].cancel();
                // Cleared so that a later attach starts fresh and a second detach does not cancel
                // the same animator again.
                animators[i] = null;
            }
            // Resets each dot to the baseline in case it was mid-jump when detached.
            spans[i].translationY = 0;
        }
        super.onDetachedFromWindow();
    }

    /**
     * Draws its character moved up by translationY.
     */
    private static class JumpingSpan extends ReplacementSpan {
        /**
         * In pixels; it is zero or negative, because negative canvas y is upward.
         */
        float translationY;

        @Override
        public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
            // Reports the plain text width, so the jump does not change the layout.
            return (int) Math.ceil(paint.measureText(text, start, end));
        }

        @Override
        public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y,
                         int bottom, Paint paint) {
            // Only the baseline moves; x and the paint stay as given.
            canvas.drawText(text, start, end, x, y + translationY, paint);
        }
    }
}
