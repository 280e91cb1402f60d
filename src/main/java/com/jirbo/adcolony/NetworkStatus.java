/*
 * Reads the active network from the system connectivity service, through the current activity, and
 * reduces it to connected or not and a one-word kind.
 */
package com.jirbo.adcolony;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

class NetworkStatus
{
    static NetworkInfo activeNetwork()
    {
        ConnectivityManager manager = (ConnectivityManager) AdColony.activity().getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager.getActiveNetworkInfo();
    }

    static boolean isConnected()
    {
        NetworkInfo info = activeNetwork();
        return info != null && info.isConnected();
    }

    /** A short word for the network in use: wifi, cell, other or none. **/
    static String status()
    {
        NetworkInfo info = activeNetwork();
        // A network that exists but isn't connected counts as none, the same as in isConnected.
        if (info == null || !info.isConnected()) return "none";
        if (info.getType() == ConnectivityManager.TYPE_WIFI) return "wifi";
        if (info.getType() == ConnectivityManager.TYPE_MOBILE) return "cell";
        return "other";
    }
}
