// Stand-in for sentry-android-core's ConnectivityChecker: reads the network permission and the active
// network from ConnectivityManager.
package io.sentry.android.core.internal.util;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import io.sentry.ILogger;

public final class ConnectivityChecker {
    public enum Status { CONNECTED, NOT_CONNECTED, NO_PERMISSION, UNKNOWN }

    private ConnectivityChecker() {
    }

    /**
     * The logger is never used here, whereas Sentry's checker logs a missing permission or a
     * failed lookup through it.
     */
    @SuppressWarnings("deprecation")
    public static Status getConnectionStatus(Context context, ILogger logger) {
        if (context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_NETWORK_STATE)
                != PackageManager.PERMISSION_GRANTED) {
            return Status.NO_PERMISSION;
        }
        try {
            ConnectivityManager manager =
                    (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (manager == null) {
                return Status.UNKNOWN;
            }
            NetworkInfo active = manager.getActiveNetworkInfo();
            return active != null && active.isConnected() ? Status.CONNECTED : Status.NOT_CONNECTED;
        } catch (Throwable t) {
            return Status.UNKNOWN;
        }
    }
}
