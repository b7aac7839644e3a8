/*
 * Holds the two-outcome callback that LocationFinder reports through, and a check of the GPS
 * provider switch.
 */
package com.ralrolia.blinddate.utils;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

/**
 * Location switch check and the callback through which LocationFinder answers.
 */
public class LocationUtil {

    public interface Listener {
        void onLocationFound(Location location);

        void onLocationNotFound();
    }

    public static boolean isGPSEnabled(Context context) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // The result is also false when the system gives no location service.
        return manager != null && manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }
}
