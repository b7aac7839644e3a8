/*
 * Draws the bar in three layers: a translucent track across the padded width, a fill up to the
 * progress fraction, and, when striped, slanted stripes clipped to the fill. updateColors derives
 * all three paints from the brand colour, so changing the brand recolours every layer. Stripe
 * motion comes from a ValueAnimator that exists only while the bar is striped, animated and
 * attached. Each frame invalidates the view, and onDraw turns the animated value into a horizontal
 * shift. Height comes from a dp default scaled by the size factor.
 */
package com.ralrolia.blinddate.customcomponents.customprogressbar;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

import com.ralrolia.blinddate.R;
import com.ralrolia.blinddate.customcomponents.customprogressbar.elements.BootstrapBrand;
import com.ralrolia.blinddate.customcomponents.customprogressbar.elements.BootstrapBrandView;
import com.ralrolia.blinddate.customcomponents.customprogressbar.elements.BootstrapSizeView;
import com.ralrolia.blinddate.customcomponents.customprogressbar.elements.ColorUtils;
import com.ralrolia.blinddate.customcomponents.customprogressbar.elements.DefaultBootstrapSize;
import com.ralrolia.blinddate.customcomponents.customprogressbar.elements.RoundableView;
import com.ralrolia.blinddate.customcomponents.waitingdots.InvalidateViewOnUpdate;

/**
 * A horizontal progress bar in a brand colour: a faint track and a fill up to the progress (0 to
 * 100, values outside are clamped). When striped, the fill carries diagonal stripes, which move
 * while animated. XML: app:bootstrapBrand (pink, blue), app:striped, app:animated,
 * app:roundedCorners.
 */
public class StripedProgressBar extends View implements BootstrapBrandView, RoundableView, BootstrapSizeView {

    /**
     * This is the bar height before the size factor; onMeasure adds vertical padding on top of it.
     */
    private static final int DEFAULT_HEIGHT_DP = 12;
    private static final long STRIPE_CYCLE_MS = 1000;
    private static final int TRACK_ALPHA = 60;
    private static final float STRIPE_DARKEN = 0.2f;

    private BootstrapBrand bootstrapBrand = BootstrapBrand.PINK;
    private boolean striped, animated, rounded;
    /**
     * This multiplies the default height: SM, MD and LG give 0.8, 1.0 and 1.4.
     */
    private float bootstrapSize = DefaultBootstrapSize.MD.scaleFactor();
    private int progress;

    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint stripePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private final RectF rect = new RectF();
    private ValueAnimator stripeAnimator;

    public StripedProgressBar(Context context) {
        this(context, null);
    }

    public StripedProgressBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public StripedProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.StripedProgressBar);
        try {
            // The attribute's integer is used as an index into the enum's declaration order, with
            // 0 (PINK) as the default.
            bootstrapBrand = BootstrapBrand.values()[a.getInt(R.styleable.StripedProgressBar_bootstrapBrand, 0)];
            striped = a.getBoolean(R.styleable.StripedProgressBar_striped, false);
            animated = a.getBoolean(R.styleable.StripedProgressBar_animated, false);
            rounded = a.getBoolean(R.styleable.StripedProgressBar_roundedCorners, false);
        } finally {
            a.recycle();
        }
        // The paints have no brand colour until this runs, so it must follow reading the brand
        // above.
        updateColors();
    }

    public void setProgress(int progress) {
        // For example, 130 is stored as 100 and -5 as 0, so onDraw never draws the fill past the
        // track.
        this.progress = Math.max(0, Math.min(100, progress));
        invalidate();
    }

    public void setStriped(boolean striped) {
        this.striped = striped;
        // Turning striped or animated on while attached starts the stripes at once; turning either
        // off stops them.
        updateAnimation();
        invalidate();
    }

    public void setAnimated(boolean animated) {
        this.animated = animated;
        updateAnimation();
        invalidate();
    }

    @Override
    public void setBootstrapBrand(@NonNull BootstrapBrand bootstrapBrand) {
        this.bootstrapBrand = bootstrapBrand;
        updateColors();
        invalidate();
    }

    @NonNull
    @Override
    public BootstrapBrand getBootstrapBrand() {
        return bootstrapBrand;
    }

    @Override
    public boolean isRounded() {
        return rounded;
    }

    @Override
    public void setRounded(boolean rounded) {
        this.rounded = rounded;
        invalidate();
    }

    @Override
    public void setBootstrapSize(DefaultBootstrapSize size) {
        setBootstrapSize(size.scaleFactor());
    }

    @Override
    public void setBootstrapSize(float size) {
        this.bootstrapSize = size;
        // The size changes the measured height, so a new layout is needed, not just a redraw.
        requestLayout();
    }

    @Override
    public float getBootstrapSize() {
        return bootstrapSize;
    }

    private void updateColors() {
        Context context = getContext();
        fillPaint.setColor(bootstrapBrand.defaultFill(context));
        trackPaint.setColor(ColorUtils.increaseOpacity(context, bootstrapBrand.getColor(), TRACK_ALPHA));
        stripePaint.setColor(ColorUtils.decreaseRgbChannels(context, bootstrapBrand.getColor(), STRIPE_DARKEN));
    }

    /**
     * The stripes move only while the bar is striped, animated and attached to a window.
     */
    private void updateAnimation() {
        // The window-token test keeps an animator from running for a view that is not attached.
        boolean run = striped && animated && getWindowToken() != null;
        if (run && stripeAnimator == null) {
            stripeAnimator = ValueAnimator.ofFloat(0f, 1f);
            stripeAnimator.setDuration(STRIPE_CYCLE_MS);
            stripeAnimator.setRepeatCount(ValueAnimator.INFINITE);
            stripeAnimator.setInterpolator(new LinearInterpolator());
            stripeAnimator.addUpdateListener(new InvalidateViewOnUpdate(this));
            stripeAnimator.start();
        } else if (!run && stripeAnimator != null) {
            stripeAnimator.cancel();
            stripeAnimator = null;
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        updateAnimation();
    }

    @Override
    protected void onDetachedFromWindow() {
        // striped and animated stay set, so onAttachedToWindow restarts the stripes when the view
        // is attached again.
        if (stripeAnimator != null) {
            stripeAnimator.cancel();
            stripeAnimator = null;
        }
        super.onDetachedFromWindow();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // At density 2 and size MD the bar is 24 px plus padding. resolveSize then lets an exact
        // parent height, or a smaller at-most limit, win over it.
        int height = (int) (DEFAULT_HEIGHT_DP * getResources().getDisplayMetrics().density * bootstrapSize)
                + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float left = getPaddingLeft();
        float top = getPaddingTop();
        float right = getWidth() - getPaddingRight();
        float bottom = getHeight() - getPaddingBottom();
        float h = bottom - top;
        // Nothing is drawn when padding leaves no room.
        if (right <= left || h <= 0) {
            return;
        }
        // Half the height as radius gives fully round ends.
        float radius = rounded ? h / 2 : 0;
        rect.set(left, top, right, bottom);
        canvas.drawRoundRect(rect, radius, radius, trackPaint);

        // With 300 px of room at progress 40, the fill ends 120 px past the left padding.
        float end = left + (right - left) * progress / 100f;
        // At progress 0 there is no fill, so no stripes are drawn either.
        if (end <= left) {
            return;
        }
        rect.set(left, top, end, bottom);
        canvas.drawRoundRect(rect, radius, radius, fillPaint);

        if (striped) {
            // Stripes h wide every 2h, slanted at 45 degrees, shifted by the animation.
            float shift = stripeAnimator != null ? (Float) stripeAnimator.getAnimatedValue() * 2 * h : 0;
            canvas.save();
            path.reset();
            // Clipping to the fill's rounded shape keeps the stripes off the track and inside
            // rounded ends.
            path.addRoundRect(rect, radius, radius, Path.Direction.CW);
            canvas.clipPath(path);
            path.reset();
            // Starting one period left of the bar covers the gap the shift opens at the left edge.
            // With h 24 and shift 10, the first stripe begins 38 px left of the padding.
            for (float x = left - 2 * h + shift; x < end; x += 2 * h) {
                // Each stripe is a parallelogram h wide, leaning right by h from its bottom edge
                // to its top edge.
                path.moveTo(x, bottom);
                path.lineTo(x + h, top);
                path.lineTo(x + 2 * h, top);
                path.lineTo(x + h, bottom);
                path.close();
            }
            canvas.drawPath(path, stripePaint);
            // Removes the clip so later drawing on this canvas is not confined to the fill.
            canvas.restore();
        }
    }
}
