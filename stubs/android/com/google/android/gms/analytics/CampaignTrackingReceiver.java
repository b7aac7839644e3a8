// Stand-in for Google Analytics' campaign receiver (analytics service, not rebuilt): records the install referrer
// in its preferences ("com.google.android.gms.analytics.standin", key "referrer"), nothing more.
package com.google.android.gms.analytics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class CampaignTrackingReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String referrer = intent.getStringExtra("referrer");
        if ("com.android.vending.INSTALL_REFERRER".equals(intent.getAction()) && referrer != null) {
            context.getSharedPreferences("com.google.android.gms.analytics.standin", Context.MODE_PRIVATE)
                    .edit().putString("referrer", referrer).apply();
        }
    }
}
