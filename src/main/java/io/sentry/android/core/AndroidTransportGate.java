/*
 * Tells Sentry's transport whether the device can send. Each isConnected call asks
 * ConnectivityChecker for the current status and maps it through isConnectedState.
 */
package io.sentry.android.core;

import android.content.Context;

import io.sentry.ILogger;
import io.sentry.android.core.internal.util.ConnectivityChecker;
import io.sentry.transport.ITransportGate;

public final class AndroidTransportGate implements ITransportGate {
  /**
   * Held for the gate's lifetime and passed to every connectivity query.
   */
  public final Context context;
  public final ILogger logger;

  public AndroidTransportGate(final Context context, final ILogger logger) {
    this.context = context;
    this.logger = logger;
  }

  /**
   * Returns whether the provided status is a connected state.
   *
   * @param status the status
   * @return true if connected or false otherwise
   */
  public boolean isConnectedState(final ConnectivityChecker.Status status) {
    // States that cannot be checked count as connected, so work is not held back. Every other
    // status counts as not connected.
    switch (status) {
      case CONNECTED:
      case UNKNOWN: // assume it's connected
      case NO_PERMISSION: // assume it's connected
        return true;
      default:
        return false;
    }
  }

  /**
   * Returns whether the device is connected to the network or not.
   *
   * @return true if connected or false otherwise
   */
  @Override
  public boolean isConnected() {
    // No status is cached; every check queries the connectivity state anew with the stored context
    // and logger.
    final ConnectivityChecker.Status status = ConnectivityChecker.getConnectionStatus(context, logger);
    return isConnectedState(status);
  }
}
