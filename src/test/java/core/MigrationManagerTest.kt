/*
 * Runs MigrationManager against GameServer under Robolectric. It covers device id and key setup,
 * authorize, clearing storage, x uid verification, moving an account between two managers, refusal
 * codes, timeouts and TransactionLog resending. Each test starts GameServer and writes a random
 * ANDROID_ID, so every run looks like a new device. Calls are asynchronous: call wraps one in a
 * Res, and waitFor pumps the main looper in 10 ms steps while also sleeping real time, so both
 * posted work and background work can progress.
 */
package core

import android.provider.Settings
import org.robolectric.RuntimeEnvironment
import java.net.InetAddress
import java.net.ServerSocket
import java.util.UUID
import java.util.concurrent.TimeUnit
import model.MigrationToken
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import standins.GameServer

@RunWith(RobolectricTestRunner::class)
class MigrationManagerTest {
    private val context = RuntimeEnvironment.getApplication()

    class Res<T> : Callback<T> {
        var done = false
        var value: T? = null
        // code stays 0 after a success, so the tests read 0 as success.
        var code = 0
        override fun onSuccess(response: T) { value = response; done = true }
        override fun onError(code: Int, message: String?) { this.code = code; done = true }
    }

    private fun waitFor(seconds: Int = 5, cond: () -> Boolean) {
        // The deadline is in wall-clock time; the final assert turns a timeout into a test
        // failure.
        val end = System.currentTimeMillis() + seconds * 1000
        while (!cond() && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS)
            Thread.sleep(10)
        }
        assertTrue(cond())
    }

    private fun <T> call(seconds: Int = 5, block: (Res<T>) -> Unit): Res<T> =
        Res<T>().also { block(it); waitFor(seconds) { it.done } }

    private fun manager(storage: String = "core", baseUrl: String = GameServer.URL, vararg platforms: String) =
        MigrationManager(context, Config().also {
            it.appId = "app"
            it.baseUrl = baseUrl
            it.storageName = storage
            // platforms is empty unless some are passed; listing one changes what authorize does,
            // as the auto-migration test shows.
            it.platforms.addAll(platforms)
        })

    private fun authorized(storage: String = "core") =
        manager(storage).also { m -> assertEquals(0, call<Void> { m.authorize(null, it) }.code) }

    @Before
    fun setUp() {
        GameServer.start()
        // A random ANDROID_ID for each test keeps the device id distinct between tests.
        Settings.Secure.putString(context.contentResolver, Settings.Secure.ANDROID_ID, UUID.randomUUID().toString())
    }

    @Test
    fun newInstallSavesDeviceIdAndMakesKeys() {
        val m = manager()
        // The device id is saved after construction returns, so the test waits for it.
        waitFor { m.storage.deviceId != null }
        m.deviceInfo.refresh()
        assertEquals(DeviceInfo.deviceId, m.storage.deviceId)
        assertNotNull(m.deviceInfo.storedKey)
        assertTrue(m.isUsingPreferences)
        // There is no uuid before authorize.
        assertNull(m.uuid)
    }

    @Test
    fun authorizeSavesUuidAndKeysAndSignsLaterRequests() {
        val m = authorized()
        assertNotNull(m.uuid)
        assertTrue(m.isUuidSavedFlag)
        // The key that deviceInfo stores is the one saved as the primary key.
        assertEquals(m.deviceInfo.storedKey, m.storage.primaryKey)
        // After a restart the stored keys sign, and the server knows the same account.
        val again = manager()
        assertEquals(0, call<Void> { again.authorize(null, it) }.code)
        assertEquals(m.uuid, again.uuid)
        // requestMigrationCode succeeding shows that the restored key is still accepted.
        assertEquals(0, call<String> { again.requestMigrationCode(0, it) }.code)
    }

    @Test
    fun clearStorageRegeneratesKeys() {
        val m = authorized()
        val key = m.deviceInfo.storedKey
        var result: Boolean? = null
        m.clearStorageAsync { result = it }
        waitFor { result != null }
        // clearStorageAsync reports true; the uuid is then gone, a new key replaces the old one,
        // and preferences are in use again.
        assertEquals(true, result)
        assertNull(m.uuid)
        assertNotEquals(key, m.deviceInfo.storedKey)
        assertTrue(m.isUsingPreferences)
    }

    @Test
    fun xUidIsVerifiedThenFetched() {
        val m = authorized()
        assertEquals(0, call<Void> { m.verifyXUid(mapOf("x_uid" to "x1", "x_app_id" to "a1"), it) }.code)
        assertEquals("x1", m.storage.xUid)
        // Clearing the saved x uid makes fetchXUid get it from the server, which also restores
        // xAppId.
        m.storage.restoreXUid(null, null)
        assertEquals(mapOf("x_uid" to "x1", "x_app_id" to "a1"), call<Map<String, String>> { m.fetchXUid(it) }.value)
        assertEquals("a1", m.storage.xAppId)
    }

    @Test
    fun migrationMovesTheAccountToTheNewDevice() {
        val old = authorized()
        assertEquals(0, call<Void> { old.registerMigrationPassword("pw", it) }.code)
        val code = call<String> { old.requestMigrationCode(0, it) }.value!!
        // Asking again returns the same code, not a new one.
        assertEquals(code, call<String> { old.requestMigrationCode(0, it) }.value)

        val device = manager("other")
        // An unknown code gives 404; a wrong or empty password gives 403.
        assertEquals(404, call<MigrationToken> { device.verifyMigrationCode("0", "pw", it) }.code)
        assertEquals(403, call<MigrationToken> { device.verifyMigrationCode(code, "wrong", it) }.code)
        assertEquals(403, call<MigrationToken> { device.verifyMigrationCode(code, "", it) }.code)
        val token = call<MigrationToken> { device.verifyMigrationCode(code, "pw", it) }.value!!
        // The token names the old account's uuid, which the new device takes on.
        assertEquals(old.uuid, token.srcUuid)
        assertEquals(0, call<Void> { device.startMigration(token, it) }.code)
        assertEquals(old.uuid, device.uuid)
        // Using the token a second time fails with 900001.
        assertEquals(900001, call<Void> { device.startMigration(token, it) }.code)
        // The account answers the new device's key, no longer the old one's.
        assertEquals(0, call<String> { device.requestMigrationCode(1, it) }.code)
        // After the move, the old device's key is rejected with 401.
        assertEquals(401, call<String> { old.requestMigrationCode(0, it) }.code)
    }

    @Test
    fun autoMigrationFailsWhenPlayGamesIsNotSignedIn() {
        val notices = mutableListOf<Int>()
        ResultNotifier.getInstance().setListener { code, _ -> notices.add(code) }
        try {
            val m = manager("core", GameServer.URL, "GooglePlayGames")
            // With a platform listed and no sign-in, both authorize and startMigration end with
            // 900003.
            assertEquals(900003, call<Void> { m.authorize(null, it) }.code)
            assertEquals(900003, call<Void> { m.startMigration(MigrationToken("t", "u"), it) }.code)
            waitFor { 210006 in notices }
            // The notices arrive as 210001 and then 210006, in that order.
            assertEquals(listOf(210001, 210006), notices)
            // The refused authorize left the lock free.
            assertEquals(0, call<Void> { m.authorize(null, it) }.code)
        } finally {
            // ResultNotifier is shared, so the listener is cleared even if an assert fails.
            ResultNotifier.getInstance().setListener(null)
        }
    }

    @Test
    fun secondAuthorizeWhileOneRunsIsRefused() {
        val m = manager()
        val first = Res<Void>()
        m.authorize(null, first)
        // A second authorize while the first is running gets 17219 at once, and the first still
        // succeeds.
        assertEquals(17219, call<Void> { m.authorize(null, it) }.code)
        waitFor { first.done }
        assertEquals(0, first.code)
    }

    @Test
    fun noAnswerInTimeGivesCode1000() {
        // The socket is bound but never accepts or answers, so the request can only end by
        // timeout; call allows 15 seconds here instead of 5.
        ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { silent ->
            val m = manager("core", "https://127.0.0.1:${silent.localPort}")
            val res = call<MigrationToken>(15) { m.verifyThirdPartyUser("", 7, "player", "token", it) }
            // A request with no answer in time ends with code 1000.
            assertEquals(1000, res.code)
        }
    }

    @Test
    fun transactionLogPostsRemovesAndResends() {
        // enabled and logUrl are static, so the finally block resets them for the other tests.
        TransactionLog.enabled = true
        TransactionLog.logUrl = "https://127.0.0.1:1/develop/log"
        try {
            // a finished transaction whose first send gets no response is sent again
            TransactionLog.beginTran("Shop.submit", "", false)
            TransactionLog.findTran("Shop.submit").succeed("done")
            // Building a manager with a platform runs the failing auto migration, which queues its
            // own entry, so the queue holds two.
            manager("core", GameServer.URL, "GooglePlayGames")
            Thread.sleep(1000)
            assertEquals(2, TransactionLog.pendingQueue.size)
            // Pointing logUrl at GameServer lets the queue drain; 25 seconds allows time for the
            // resend.
            TransactionLog.logUrl = GameServer.URL + "/develop/log"
            waitFor(25) { TransactionLog.pendingQueue.isEmpty() && !TransactionLog.running }
            // The resent transaction arrives exactly once, with its end message intact.
            assertEquals(1, GameServer.logs.count { it.optString("api") == "Shop.submit" && it.optString("end_msg") == "done" })
            val sent = GameServer.logs.filter { it.optString("api") == "Payment.autoMigration" }
            assertEquals(1, sent.size)
            assertEquals("NG", sent[0].getString("result"))
            // The auto-migration entry records NG together with code 210006 and its message.
            assertEquals("code=210006, msg=Failed authorize.", sent[0].getString("end_msg"))
        } finally {
            TransactionLog.enabled = false
            TransactionLog.logUrl = "https://sdk-sandbox.example/develop/log"
        }
    }
}
