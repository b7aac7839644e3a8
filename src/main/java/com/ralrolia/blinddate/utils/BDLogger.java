package com.ralrolia.blinddate.utils;

import android.util.Log;

/**
 * Writes the app's debug lines to the log.
 */
public class BDLogger {

    public static void log(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }
}
