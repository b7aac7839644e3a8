/*
 * Animator update listener that redraws a view on every animation frame, holding the view only
 * weakly.
 */
package com.ralrolia.blinddate.customcomponents.waitingdots;

import android.animation.ValueAnimator;
import android.view.View;

import java.lang.ref.WeakReference;

public class InvalidateViewOnUpdate implements ValueAnimator.AnimatorUpdateListener {
    private final WeakReference<View> viewRef;

    public InvalidateViewOnUpdate(View view) {
        this.viewRef = new WeakReference<>(view);
    }

    public void onAnimationUpdate(ValueAnimator valueAnimator) {
        // The weak reference lets the view be collected while the animator still runs; once it is
        // cleared, updates do nothing.
        View view = this.viewRef.get();
        if(view != null) {
            view.invalidate();
        }

    }
}
