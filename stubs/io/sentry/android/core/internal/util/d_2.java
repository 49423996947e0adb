// Stand-in for Sentry's Android connectivity checker (shrunk names): reads the network permission
// and the active network from ConnectivityManager.
package io.sentry.android.core.internal.util;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import io.sentry.ILogger;

public final class d_2 {
    public enum a_2 { CONNECTED, NOT_CONNECTED, NO_PERMISSION, UNKNOWN }

    private d_2() {
    }

    @SuppressWarnings("deprecation")
    public static a_2 b(Context context, ILogger logger) {
        if (context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_NETWORK_STATE)
                != PackageManager.PERMISSION_GRANTED) {
            return a_2.NO_PERMISSION;
        }
        try {
            ConnectivityManager manager =
                    (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (manager == null) {
                return a_2.UNKNOWN;
            }
            NetworkInfo active = manager.getActiveNetworkInfo();
            return active != null && active.isConnected() ? a_2.CONNECTED : a_2.NOT_CONNECTED;
        } catch (Throwable t) {
            return a_2.UNKNOWN;
        }
    }
}
