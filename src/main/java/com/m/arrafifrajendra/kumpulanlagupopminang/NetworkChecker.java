package com.m.arrafifrajendra.kumpulanlagupopminang;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/** Tells whether the device has a connected network. */
public final class NetworkChecker {

    private NetworkChecker() {
    }

    /**
     * Asks the system's ConnectivityManager. Having no Context argument, it reaches the running
     * application through ActivityThread, which every app process has.
     */
    public static boolean isConnected() {
        try {
            // Any reflective failure is read as no network.
            Context context = (Context) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
            ConnectivityManager manager =
                    (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = manager.getActiveNetworkInfo();
            // No active network and one not yet connected both count as offline.
            return info != null && info.isConnected();
        } catch (ReflectiveOperationException e) {
            return false;
        }
    }
}
