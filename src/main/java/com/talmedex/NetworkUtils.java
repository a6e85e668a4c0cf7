/*
 * Reports whether the device has a connected active network, through a single enum instance.
 */
package com.talmedex;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public enum NetworkUtils {
    INSTANCE;

    /**
     * True when the active network is connected; false when there is none.
     */
    public boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Null here means no network is active, which yields false.
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
