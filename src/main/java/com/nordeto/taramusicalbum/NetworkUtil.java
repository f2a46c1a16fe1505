package com.nordeto.taramusicalbum;

import android.app.ActivityThread;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network checks for the audio cache, which has no context of its own: the application's is used.
 */
final class NetworkUtil {

    private NetworkUtil() {
    }

    /**
     * True when the device has a connected network.
     */
    static boolean isOnline() {
        final ConnectivityManager connectivity = (ConnectivityManager) ActivityThread.currentApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo network = connectivity.getActiveNetworkInfo();
        return network != null && network.isConnected();
    }
}
