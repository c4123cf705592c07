package com.draderen.theweekndofflinealbums;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The platform's connectivity state, for code that has no Context at hand. init is called once
 * with the application's Context.
 */
final class NetworkStatus {
    private static ConnectivityManager connectivity;

    static void init(Context context) {
        connectivity = (ConnectivityManager) context.getApplicationContext()
            .getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    static boolean isConnected() {
        NetworkInfo info = connectivity == null ? null : connectivity.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
