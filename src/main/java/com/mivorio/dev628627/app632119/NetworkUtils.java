/*
 * Asks the system ConnectivityManager whether the Wi-Fi network is connected.
 */
package com.mivorio.dev628627.app632119;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network state checks.
 */
final class NetworkUtils {
    private NetworkUtils() {
    }

    static boolean isWifiConnected(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Gives false when the connectivity service is unavailable or there is no Wi-Fi network
        // info.
        if (manager == null) {
            return false;
        }
        NetworkInfo wifi = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        return wifi != null && wifi.isConnected();
    }
}
