// Stand-in for the Facebook SDK's entry point (sign-in service, not rebuilt): keeps the application context.
package com.facebook;

import android.content.Context;
import android.content.SharedPreferences;

public final class FacebookSdk {

    private static Context applicationContext;

    private FacebookSdk() {
    }

    public static synchronized void sdkInitialize(Context context) {
        applicationContext = context.getApplicationContext();
    }

    /** Where the signed-in token is kept; null before sdkInitialize. */
    static synchronized SharedPreferences preferences() {
        return applicationContext == null ? null
                : applicationContext.getSharedPreferences("com.facebook.standin", Context.MODE_PRIVATE);
    }
}
