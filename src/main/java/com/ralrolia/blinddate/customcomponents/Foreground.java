/*
 * Follows the activity lifecycle to keep a single foreground flag and to report its changes to
 * registered listeners. A resume sets the flag at once, cancels any pending check, and tells
 * listeners only if the app was in the background. A pause only posts a delayed check on the main
 * thread; that check clears the flag and tells listeners, but only if no resume came in between.
 */
package com.ralrolia.blinddate.customcomponents;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Tells whether the app has a resumed activity (foreground) or none (background), and tells its
 * listeners when that changes. A pause counts as going to the background only if no activity
 * resumes within CHECK_DELAY, so moving between the app's own screens is not reported.
 * The application registers it once with init.
 */
public class Foreground implements Application.ActivityLifecycleCallbacks {

    /**
     * This is in milliseconds, as postDelayed takes it.
     */
    private static final long CHECK_DELAY = 500;

    public interface Listener {
        void onBecameForeground();

        void onBecameBackground();
    }

    private static Foreground instance;

    /**
     * paused starts true and foreground starts false, so the first resume counts as coming to the
     * foreground and notifies listeners.
     */
    private boolean foreground = false, paused = true;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Copy-on-write lets a listener add or remove listeners while the others are being notified
     * without disturbing the loop.
     */
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();
    private Runnable check;

    public static Foreground init(Application application) {
        if (instance == null) {
            instance = new Foreground();
            application.registerActivityLifecycleCallbacks(instance);
        }
        return instance;
    }

    /**
     * Falls back to init with the context's application, so a caller that runs before start-up
     * still gets a registered instance.
     */
    public static Foreground get(Context context) {
        if (instance == null) {
            init((Application) context.getApplicationContext());
        }
        return instance;
    }

    public boolean isBackground() {
        return !foreground;
    }

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        paused = false;
        boolean wasBackground = !foreground;
        foreground = true;
        if (check != null) {
            handler.removeCallbacks(check);
        }
        if (wasBackground) {
            for (Listener listener : listeners) {
                listener.onBecameForeground();
            }
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        paused = true;
        if (check != null) {
            handler.removeCallbacks(check);
        }
        // Only the latest check is kept in the check field, so the removeCallbacks calls here and
        // in onActivityResumed can cancel it. The check re-reads both flags when it runs.
        handler.postDelayed(check = new Runnable() {
            @Override
            public void run() {
                // Testing foreground as well keeps two pauses in a row from reporting background
                // twice.
                if (foreground && paused) {
                    foreground = false;
                    for (Listener listener : listeners) {
                        listener.onBecameBackground();
                    }
                }
            }
        }, CHECK_DELAY);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
