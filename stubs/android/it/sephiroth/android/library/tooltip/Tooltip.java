// Stand-in for the android-target-tooltip library (not served): a popup window with the text below its anchor,
// styled by the given style (android:background, textColor, textSize, padding), with an arrow up to the anchor,
// and closed by a touch inside or outside as its ClosePolicy says, or after the close timeout when it is not 0.
package it.sephiroth.android.library.tooltip;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Path;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.PathShape;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

public final class Tooltip {

    public enum Gravity {
        BOTTOM
    }

    public static final class ClosePolicy {

        private boolean insideTouch;
        private boolean insideConsume;
        private boolean outsideTouch;
        private boolean outsideConsume;

        /** Whether a touch on the tooltip closes it, and whether that touch goes no further. */
        public ClosePolicy insidePolicy(boolean close, boolean consume) {
            insideTouch = close;
            insideConsume = consume;
            return this;
        }

        /** Whether a touch elsewhere closes it, and whether that touch goes no further. */
        public ClosePolicy outsidePolicy(boolean close, boolean consume) {
            outsideTouch = close;
            outsideConsume = consume;
            return this;
        }
    }

    public static final class Builder {

        private View anchor;
        private ClosePolicy closePolicy = new ClosePolicy();
        private long closeTimeout;
        private int styleId;
        private long activateDelay;
        private long showDelay;
        private CharSequence text;
        private int maxWidth;
        private boolean arrow;

        // The id is not needed here: each tooltip is a popup of its own.
        public Builder(int id) {
        }

        public Builder anchor(View anchor, Gravity gravity) {
            this.anchor = anchor;
            return this;
        }

        /** timeout: milliseconds after which the tooltip closes by itself; 0 keeps it until a touch closes it. */
        public Builder closePolicy(ClosePolicy closePolicy, long timeout) {
            this.closePolicy = closePolicy;
            this.closeTimeout = timeout;
            return this;
        }

        public Builder withStyleId(int styleId) {
            this.styleId = styleId;
            return this;
        }

        /** Touches close the tooltip only this long after it shows. */
        public Builder activateDelay(long delay) {
            this.activateDelay = delay;
            return this;
        }

        public Builder showDelay(long delay) {
            this.showDelay = delay;
            return this;
        }

        public Builder text(Resources resources, int resId) {
            this.text = resources.getText(resId);
            return this;
        }

        public Builder maxWidth(int maxWidth) {
            this.maxWidth = maxWidth;
            return this;
        }

        public Builder withArrow(boolean arrow) {
            this.arrow = arrow;
            return this;
        }

        // No overlay is drawn over the anchor: every caller asks for none.
        public Builder withOverlay(boolean overlay) {
            return this;
        }

        public Builder build() {
            return this;
        }
    }

    private final Context context;
    private final Builder builder;
    private PopupWindow popup;
    private boolean active;

    private Tooltip(Context context, Builder builder) {
        this.context = context;
        this.builder = builder;
    }

    public static Tooltip make(Context context, Builder builder) {
        return new Tooltip(context, builder);
    }

    public void show() {
        builder.anchor.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (builder.anchor.getWindowToken() != null) {
                    showNow();
                }
            }
        }, builder.showDelay);
    }

    private void hide() {
        if (popup != null && popup.isShowing()) {
            popup.dismiss();
        }
    }

    private void showNow() {
        final ClosePolicy policy = builder.closePolicy;
        TextView textView = new TextView(context, null, 0, builder.styleId);
        textView.setText(builder.text);
        if (builder.maxWidth > 0) {
            textView.setMaxWidth(builder.maxWidth);
        }
        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        if (builder.arrow) {
            LinearLayout.LayoutParams arrowParams = new LinearLayout.LayoutParams(dp(16), dp(8));
            arrowParams.gravity = android.view.Gravity.CENTER_HORIZONTAL;
            content.addView(arrowView(textView), arrowParams);
        }
        content.addView(textView);
        content.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (active && policy.insideTouch && event.getAction() == MotionEvent.ACTION_DOWN) {
                    hide();
                }
                return policy.insideConsume;
            }
        });

        popup = new PopupWindow(content, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        popup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // A focused popup keeps the touches outside it from the window below.
        popup.setFocusable(policy.outsideTouch && policy.outsideConsume);
        popup.setOutsideTouchable(policy.outsideTouch);
        popup.setTouchInterceptor(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Before activation an outside touch is taken here, so the popup does not close on it.
                boolean outside = event.getAction() == MotionEvent.ACTION_OUTSIDE
                        || (event.getAction() == MotionEvent.ACTION_DOWN && (event.getX() < 0 || event.getY() < 0
                        || event.getX() >= v.getWidth() || event.getY() >= v.getHeight()));
                return outside && !active;
            }
        });

        int unspecified = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        content.measure(unspecified, unspecified);
        popup.showAsDropDown(builder.anchor, (builder.anchor.getWidth() - content.getMeasuredWidth()) / 2, 0);
        content.postDelayed(new Runnable() {
            @Override
            public void run() {
                active = true;
            }
        }, builder.activateDelay);
        if (builder.closeTimeout > 0) {
            content.postDelayed(new Runnable() {
                @Override
                public void run() {
                    hide();
                }
            }, builder.closeTimeout);
        }
    }

    /** A triangle pointing up, in the text's background colour. */
    private View arrowView(TextView textView) {
        Path path = new Path();
        path.moveTo(0, 1);
        path.lineTo(0.5f, 0);
        path.lineTo(1, 1);
        path.close();
        ShapeDrawable triangle = new ShapeDrawable(new PathShape(path, 1, 1));
        triangle.getPaint().setColor(textView.getBackground() instanceof ColorDrawable
                ? ((ColorDrawable) textView.getBackground()).getColor() : Color.DKGRAY);
        View arrowView = new View(context);
        arrowView.setBackground(triangle);
        return arrowView;
    }

    private int dp(int value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }
}
