/*
 * startRippleAnimation and stopRippleAnimation only record the wanted state. updateAnimator turns
 * that state into a running ValueAnimator only when the view is also attached, and the attach and
 * detach callbacks run the same logic again. Because of this, starting before attach makes the
 * rings begin once the view is attached. Each animator frame invalidates the view, and onDraw
 * reads the animator's phase to place the rings.
 */
package com.ralrolia.blinddate.customcomponents.cardview.cardstack;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.animation.LinearInterpolator;
import android.widget.RelativeLayout;

import com.ralrolia.blinddate.R;
import com.ralrolia.blinddate.customcomponents.waitingdots.InvalidateViewOnUpdate;

/**
 * A RelativeLayout that, while its animation runs, draws circles growing out from its centre and
 * fading, behind its children (a "searching" sign around the centred picture).
 */
public class RippleAnimation extends RelativeLayout {

    private static final int RIPPLES = 4;
    private static final long DURATION_MS = 3000;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ValueAnimator animator;
    private boolean running;

    public RippleAnimation(Context context) {
        super(context);
        init();
    }

    public RippleAnimation(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public RippleAnimation(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // A ViewGroup skips onDraw by default; without this call the rings would never be drawn.
        setWillNotDraw(false);
        paint.setColor(ContextCompat.getColor(getContext(), R.color.component_ripple));
    }

    public void startRippleAnimation() {
        running = true;
        updateAnimator();
    }

    public void stopRippleAnimation() {
        running = false;
        updateAnimator();
        // Redraws once more so that onDraw, now finding no animator, leaves the rings off the
        // screen.
        invalidate();
    }

    public boolean isRippleAnimationRunning() {
        return running;
    }

    /**
     * The animator exists only while running and attached to a window.
     */
    private void updateAnimator() {
        boolean run = running && getWindowToken() != null;
        if (run && animator == null) {
            animator = ValueAnimator.ofFloat(0f, 1f);
            animator.setDuration(DURATION_MS);
            animator.setRepeatCount(ValueAnimator.INFINITE);
            animator.setInterpolator(new LinearInterpolator());
            animator.addUpdateListener(new InvalidateViewOnUpdate(this));
            animator.start();
        } else if (!run && animator != null) {
            animator.cancel();
            animator = null;
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        updateAnimator();
    }

    @Override
    protected void onDetachedFromWindow() {
        // running stays set here, so reattaching restarts the rings through onAttachedToWindow.
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (animator == null) {
            return;
        }
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        // The rings stop at the nearer edge, so they stay inside the view: a 200 by 100 px view
        // gives a largest radius of 50 px.
        float maxRadius = Math.min(cx, cy);
        float phase = (Float) animator.getAnimatedValue();
        int baseAlpha = paint.getAlpha();
        for (int i = 0; i < RIPPLES; i++) {
            // The circles are spread evenly over one cycle; each grows from the centre and fades.
            float f = (phase + (float) i / RIPPLES) % 1f;
            // Alpha falls linearly with size: at f 0.75, a base alpha of 200 becomes 50.
            paint.setAlpha((int) (baseAlpha * (1f - f)));
            canvas.drawCircle(cx, cy, maxRadius * f, paint);
            // Restored after each ring so the next ring and the next frame start from the colour's
            // own alpha.
            paint.setAlpha(baseAlpha);
        }
    }
}
