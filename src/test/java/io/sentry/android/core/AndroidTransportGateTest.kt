/*
 * Checks under Robolectric that AndroidTransportGate decides connectivity from the active network
 * and the ACCESS_NETWORK_STATE permission. The network helper replaces the active NetworkInfo on
 * the shadowed ConnectivityManager. Each isConnected call reads the state set just before it, so
 * the order of network calls and assertions matters.
 */
package io.sentry.android.core

import android.Manifest
import android.app.Application
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkInfo
import org.robolectric.RuntimeEnvironment
import io.sentry.NoOpLogger
import io.sentry.android.core.internal.util.ConnectivityChecker
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkInfo

@RunWith(RobolectricTestRunner::class)
class AndroidTransportGateTest {
    private val app = RuntimeEnvironment.getApplication()
    private val gate = AndroidTransportGate(app, NoOpLogger.getInstance())

    private fun network(state: NetworkInfo.DetailedState?) {
        val manager = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        shadowOf(manager).setActiveNetworkInfo(state?.let {
            // The shadow NetworkInfo is marked connected only for CONNECTED. A null state leaves
            // no active network at all.
            ShadowNetworkInfo.newInstance(it, ConnectivityManager.TYPE_WIFI, 0, true, it == NetworkInfo.DetailedState.CONNECTED)
        })
    }

    @Test
    fun gateFollowsTheNetworkAndThePermission() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE)
        network(NetworkInfo.DetailedState.CONNECTED)
        assertTrue(gate.isConnected())
        network(NetworkInfo.DetailedState.DISCONNECTED)
        assertFalse(gate.isConnected())
        network(null)
        assertFalse(gate.isConnected())
        // With the permission denied, the checker reports NO_PERMISSION even though no network is
        // active, and the gate still lets sending go ahead.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_NETWORK_STATE)
        assertEquals(ConnectivityChecker.Status.NO_PERMISSION, ConnectivityChecker.getConnectionStatus(app, NoOpLogger.getInstance()))
        assertTrue(gate.isConnected())
    }

    @Test
    fun statusTable() {
        // values() keeps declaration order, so the expected list is in enum order. Any status
        // added to the enum changes this table.
        val connected = ConnectivityChecker.Status.values().filter { gate.isConnectedState(it) }
        assertEquals(listOf(ConnectivityChecker.Status.CONNECTED, ConnectivityChecker.Status.NO_PERMISSION, ConnectivityChecker.Status.UNKNOWN), connected)
    }
}
