package com.ralrolia.blinddate.application;

import android.app.Application;
import android.util.DisplayMetrics;

import act.TrackingReceiver;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.ralrolia.blinddate.constants.BDConstants;
import com.ralrolia.blinddate.customcomponents.Foreground;
import com.ralrolia.blinddate.utils.SharedPrefUtils;

import java.net.URISyntaxException;

import io.socket.client.IO;
import io.socket.client.Socket;

/**
 * Starts what every screen relies on: the preferences, the screen size, the image loader and the
 * foreground tracking, and posts the install tracker's start-up call. Holds the one chat socket
 * of the app.
 */
public class BDApplication extends Application {

    public static BDApplication instance;

    private Socket mSocket;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;

        BDConstants.sharedPrefUtils = new SharedPrefUtils(this);

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        BDConstants.DEVICE_WIDTH = metrics.widthPixels;
        BDConstants.DEVICE_HEIGHT = metrics.heightPixels;

        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();
        ImageLoader.getInstance().init(new ImageLoaderConfiguration.Builder(this)
                .defaultDisplayImageOptions(options)
                .build());

        Foreground.init(this);
        TrackingReceiver.init(this);
    }

    /**
     * The socket of the chat server, made on first use; connecting is left to the caller.
     */
    public synchronized Socket getSocket() {
        if (mSocket == null) {
            try {
                mSocket = IO.socket(BDConstants.SOCKET_URL);
            } catch (URISyntaxException e) {
                throw new RuntimeException(e);
            }
        }
        return mSocket;
    }
}
