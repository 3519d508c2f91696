/*
 * Both checks ask ConnectivityManager about the active network through the application context, so
 * they need no caller context. isAvailable needs a connected network, and isDownloadAllowed also
 * requires that network to be unmetered.
 */
package com.brameto.lagutasyarosmalaoffline;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network state as the download cache needs it.
 */
final class NetworkChecker {

    private NetworkChecker() {
    }

    static boolean isAvailable() {
        ConnectivityManager manager = (ConnectivityManager) AndromoApplication.getAppContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing service and no active network both count as offline.
        NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }

    /**
     * Downloads run only on a connection that is not metered.
     */
    static boolean isDownloadAllowed() {
        ConnectivityManager manager = (ConnectivityManager) AndromoApplication.getAppContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        return isAvailable() && !manager.isActiveNetworkMetered();
    }
}
