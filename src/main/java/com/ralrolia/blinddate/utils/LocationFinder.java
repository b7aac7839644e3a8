/*
 * Answers one LocationUtil.Listener with a single location result. The constructor starts
 * everything: it tries the cached GPS fix, then the cached network fix, and if neither exists it
 * registers each enabled provider for updates on the main looper and posts a timeout on the same
 * looper. Every path ends in answer, which lets only the first call through, removes the updates
 * and cancels the timeout.
 */
package com.ralrolia.blinddate.utils;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

/**
 * Asks for the device's location as soon as it is made and answers the listener once: with the
 * last known location when there is one, else with the first fix from the GPS or the network, or
 * with "not found" when no fix comes within TIMEOUT.
 */
public class LocationFinder implements LocationListener {

    /**
     * 30000 ms: a device with no fix waits 30 seconds before the listener hears
     * onLocationNotFound.
     */
    private static final long TIMEOUT = 30000;

    private final LocationManager manager;
    private final LocationUtil.Listener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean answered = false;

    public LocationFinder(Activity activity, LocationUtil.Listener listener) {
        this.listener = listener;
        this.manager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        // With a cached fix, the listener is called before the constructor returns, so the caller
        // must be ready for the callback while still building this object.
        try {
            Location last = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (last == null) {
                last = manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            }
            if (last != null) {
                answer(last);
                return;
            }
            // When neither provider is enabled, no updates are registered and only the timeout
            // answers, after the full TIMEOUT.
            for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
                if (manager.isProviderEnabled(provider)) {
                    manager.requestLocationUpdates(provider, 0, 0, this, Looper.getMainLooper());
                }
            }
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    answer(null);
                }
            }, TIMEOUT);
        } catch (SecurityException e) {
            answer(null);
        }
    }

    /**
     * Reached from the cached fix, the first update of either provider, the timeout or the
     * permission error; any later call returns at once.
     */
    private void answer(Location location) {
        if (answered) {
            return;
        }
        answered = true;
        manager.removeUpdates(this);
        handler.removeCallbacksAndMessages(null);
        if (location != null) {
            listener.onLocationFound(location);
        } else {
            listener.onLocationNotFound();
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        answer(location);
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
