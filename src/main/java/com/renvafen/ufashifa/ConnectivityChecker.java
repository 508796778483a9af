/*
 * Finds the ConnectivityManager through the current Application, so it needs no Context, and
 * returns true only when an active network exists and reports itself connected.
 */
package com.renvafen.ufashifa;

import android.app.ActivityThread;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device has a connected network, for callers that hold no Context: it asks the
 * ConnectivityManager of the running application.
 */
public final class ConnectivityChecker {
    public static boolean isConnected() {
        ConnectivityManager manager = (ConnectivityManager)ActivityThread.currentApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager.getActiveNetworkInfo();

        return network != null && network.isConnected();
    }
}
