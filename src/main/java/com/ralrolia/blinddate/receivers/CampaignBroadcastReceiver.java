/*
 * Forwards every received broadcast to two receivers in turn: first a new Google Analytics
 * CampaignTrackingReceiver, then a new act.TrackingReceiver.
 */
package com.ralrolia.blinddate.receivers;

import act.TrackingReceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.analytics.CampaignTrackingReceiver;

public class CampaignBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        new CampaignTrackingReceiver().onReceive(context, intent);
        new TrackingReceiver().onReceive(context, intent);
    }

}
