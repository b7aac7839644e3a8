/*
 * Passes each received broadcast on to the listener given at construction, without reading the
 * intent's content.
 */
package com.ralrolia.blinddate.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the store's "purchases updated" broadcast and tells the listener.
 */
public class IabBroadcastReceiver extends BroadcastReceiver {

    public interface IabBroadcastListener {
        void receivedBroadcast();
    }

    private final IabBroadcastListener mListener;

    public IabBroadcastReceiver(IabBroadcastListener listener) {
        mListener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // With a null listener the receiver does nothing; the context and intent are not read
        // either way.
        if (mListener != null) {
            mListener.receivedBroadcast();
        }
    }
}
