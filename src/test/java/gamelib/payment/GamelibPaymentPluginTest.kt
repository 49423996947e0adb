/*
 * Drives the payment plugin over its in-process channel: every call waits up to 10 s for its
 * reply, and events the plugin sends back are kept as method and string pairs. Before each test,
 * GameServer is started, the device gets a random ANDROID_ID and the transaction log is pointed at
 * the server; the plugin is then attached, and setup waits for the Google Play backend to be
 * ready. Purchases are set up with BillingClient.payNextFlow before the call that starts a flow,
 * and direct backend calls buy, list or consume outside the plugin. Teardown detaches the plugin
 * and waits for the transaction log to drain.
 */
package gamelib.payment

import android.app.Activity
import android.provider.Settings
import billing.BillingHelper
import billing.GooglePlayBackend
import billing.PurchaseRecord
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import common.ResultCallback
import core.ResultNotifier
import core.TransactionLog
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.InProcessMessenger
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.platform.InProcessViewRegistry
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import shop.ShopClient
import standins.GameServer

@RunWith(RobolectricTestRunner::class)
class GamelibPaymentPluginTest {
    /**
     * Each event as its method and its arguments' toString; event below reads the first match.
     */
    private val events = mutableListOf<Pair<String, String>>()
    private val messenger = InProcessMessenger { _, method, args, callback ->
        events += method to args.toString()
        callback?.success(null)
    }
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val plugin = GamelibPaymentPlugin()

    /**
     * Records how a call was answered: success sets value, error and notImplemented set code, and
     * all three set done. The cytazo tests reuse it.
     */
    class Reply : MethodChannel.Result {
        var done = false
        var value: Any? = null
        var code: String? = null
        override fun success(result: Any?) { value = result; done = true }
        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { code = errorCode; done = true }
        override fun notImplemented() { code = "notImplemented"; done = true }
    }

    @Before
    fun setUp() {
        GameServer.start()
        // A new random ANDROID_ID for each test.
        Settings.Secure.putString(activity.contentResolver, Settings.Secure.ANDROID_ID, UUID.randomUUID().toString())
        // Log sends go to GameServer's develop log path.
        TransactionLog.logUrl = GameServer.URL + "/develop/log"
        attach(plugin)
    }

    @After
    fun tearDown() {
        // Detaches first, so no new calls start while the log queue drains.
        plugin.onDetachedFromActivity()
        // the manifest's test user turned the transaction log on: let it send what it holds
        waitFor { TransactionLog.pendingQueue.isEmpty() && !TransactionLog.running }
        // Turned off only after the queue is empty and no send is running.
        TransactionLog.enabled = false
    }

    private fun attach(p: GamelibPaymentPlugin) {
        p.onAttachedToEngine(FlutterPlugin.FlutterPluginBinding(activity.applicationContext, messenger, InProcessViewRegistry()))
        p.onAttachedToActivity { activity }
        // Attaching returns only once the backend is ready, so a test can call at once.
        waitFor { backend().isReady }
    }

    /**
     * The cast holds only while the shop client's billing service is the Google Play backend.
     */
    private fun backend() = ShopClient.getInstance().billingService as GooglePlayBackend

    /**
     * Every wait in this class allows 10 s.
     */
    private fun waitFor(cond: () -> Boolean) = jp.tjkapp.adfurikunsdk.moviereward.waitFor(10_000, cond)

    /**
     * Blocks until the reply is done, so value or code is set when it returns.
     */
    private fun call(method: String, args: Any? = null) =
        Reply().also { messenger.deliver("gamelib_payment", method, args, it); waitFor { it.done } }

    /**
     * Expects the reply value to be a JSON string.
     */
    private fun json(method: String, args: Any? = null) = JSONObject(call(method, args).value as String)

    private fun event(method: String): String {
        waitFor { events.any { it.first == method } }
        // Takes the first matching event, unlike the cytazo base, which takes the last.
        return events.first { it.first == method }.second
    }

    /**
     * Authorisation passed when the reply carries no error code.
     */
    private fun authorize() = assertEquals(null, call("authorize").code)

    /** Buys on the store outside any order flow, as a purchase that arrives later does (110002). */
    private fun storeBuys(productId: String, type: BillingHelper.ItemType = BillingHelper.ItemType.ITEM_TYPE_INAPP) {
        // The next purchase flow is set to complete as purchased before the store call is made.
        BillingClient.payNextFlow(Purchase.PurchaseState.PURCHASED)
        backend().helper.launchPurchase(activity, type, productId, null)
    }

    private fun consumeAll() {
        // Null until the query answers, which the wait below relies on.
        var records: List<PurchaseRecord>? = null
        backend().queryPurchases(object : ResultCallback<List<PurchaseRecord>> {
            override fun onSuccess(result: List<PurchaseRecord>) { records = result }
            override fun onError(code: Int, message: String?) = Unit
        })
        waitFor { records != null }
        // Consumes one record at a time; an error also counts as done, so one failed consume does
        // not stall the loop.
        for (record in records!!) {
            var done = false
            backend().consumePurchase(record, object : ResultCallback<Void> {
                override fun onSuccess(result: Void?) { done = true }
                override fun onError(code: Int, message: String?) { done = true }
            })
            waitFor { done }
        }
    }

    @Test
    fun deviceAndAccountCalls() {
        // Values from the sample app's setup and GameServer.
        assertEquals("1.5.16", call("getVersion").value)
        assertEquals("sample-app", call("getAppId").value)
        assertEquals("GooglePlay", call("getStoreType").value)
        assertEquals("US", call("getCountryCode").value)
        assertEquals("USD", call("getCurrencyCode").value)
        assertEquals(false, call("isDeviceCompromised").value)
        assertEquals(false, call("isAuthorized").value)
        authorize()
        assertEquals(true, call("isAuthorized").value)
        assertNotNull(call("getUuid").value)
        assertEquals(false, call("isDeviceChanged").value)
        assertNotNull(call("sign", "text").value)
        // openStore is answered as not implemented.
        assertEquals("notImplemented", call("openStore").code)
        // Reset succeeds without a code and leaves the account unauthorised.
        assertEquals(null, call("resetAuthorization").code)
        assertEquals(false, call("isAuthorized").value)
    }

    @Test
    fun ageAndActiveDevice() {
        authorize()
        // Before any updateActiveDevice, the info request fails with 404.
        assertEquals("404", call("requestActiveDeviceInfo").code)
        assertEquals(null, call("registerAge", hashMapOf("isMinor" to true, "birthday" to null)).code)
        val device = json("updateActiveDevice")
        // The info requested afterwards equals what the update returned, and the device id is 64
        // characters long.
        assertEquals(device.toString(), json("requestActiveDeviceInfo").toString())
        assertEquals(64, device.getString("device_id").length)
    }

    @Test
    fun xuidIsRegisteredThenQueried() {
        authorize()
        assertEquals(null, call("registerXuid", "x1").code)
        // Querying with 0 and with 1 both return the registered xuid.
        assertEquals("x1", json("queryXuid", 0).getString("x_uid"))
        assertEquals("x1", json("queryXuid", 1).getString("x_uid"))
    }

    @Test
    fun migrationMovesTheAccountBack() {
        authorize()
        val uuid = call("getUuid").value
        assertEquals(null, call("registerMigrationPassword", "pw").code)
        // The code is taken before reset, and reset drops the authorisation that migration
        // restores.
        val code = call("requestMigrationCode", 0).value
        call("resetAuthorization")
        // A wrong password gets 403; the right one brings back the same uuid.
        assertEquals("403", call("requestMigration", hashMapOf("code" to code, "password" to "no")).code)
        assertEquals(null, call("requestMigration", hashMapOf("code" to code, "password" to "pw")).code)
        assertEquals(uuid, call("getUuid").value)
    }

    @Test
    fun productListHasStorePricesAndWelcome() {
        // Product list before authorisation gets 401.
        assertEquals("401", call("queryProductList").code)
        authorize()
        val list = json("queryProductList")
        // welcome is 1 before any purchase; after a paid order it reads 0.
        assertEquals(1, list.get("welcome"))
        val gem = list.getJSONArray("products").getJSONObject(0)
        assertEquals("gem_100", gem.getString("product_id"))
        assertEquals("\$1.99", gem.getString("formatted_price"))
        // An unknown product id is refused with NoProductForPurchase.
        assertEquals("NoProductForPurchase", call("queryOrder", "no_such_gem").code)
    }

    @Test
    fun paidOrderIsSubmittedAndCompleted() {
        authorize()
        // Set before queryOrder, so the order's store flow completes as paid.
        BillingClient.payNextFlow(Purchase.PurchaseState.PURCHASED)
        val order = json("queryOrder", "gem_550")
        assertEquals("submitted", order.getString("status"))
        // The completion event names the same order and purchase ids that the order returned.
        val complete = JSONObject(event("purchaseComplete"))
        assertEquals(order.getString("order_id"), complete.getString("order_id"))
        assertEquals(order.getString("purchase_id"), complete.getString("purchase_id"))
        assertEquals(550, json("queryBalance").getInt("gems"))
        assertEquals(550, json("queryHistory", hashMapOf("offset" to 0, "limit" to 5)).getJSONArray("history").getJSONObject(0).getInt("balance"))
        assertEquals(0, json("queryProductList").get("welcome"))
        // Waits for the server's log of a successful Shop.submit, then checks it recorded the
        // store type.
        waitFor { GameServer.logs.any { it.optString("api") == "Shop.submit" && it.optString("result") == "OK" } }
        assertEquals("GooglePlay", GameServer.logs.first { it.optString("api") == "Shop.submit" }.getString("store_type"))
        // Exactly one completion event for the single purchase.
        assertEquals(1, events.count { it.first == "purchaseComplete" })
    }

    @Test
    fun unpaidOrderIsReusedUntilPaid() {
        authorize()
        // Without a paid flow the order answers code "1", twice, yet only one unfinished order
        // exists, so the second call reuses it.
        assertEquals("1", call("queryOrder", "gem_100").code)
        assertEquals("1", call("queryOrder", "gem_100").code)
        var unfinished: List<shop.Order>? = null
        ShopClient.getInstance().queryUnfinishedOrders(object : ResultCallback<List<shop.Order>> {
            override fun onSuccess(result: List<shop.Order>) { unfinished = result }
            override fun onError(code: Int, message: String?) = Unit
        })
        waitFor { unfinished != null }
        assertEquals(1, unfinished!!.size)
        BillingClient.payNextFlow(Purchase.PurchaseState.PURCHASED)
        val paid = json("queryOrder", "gem_100")
        // Paying afterwards completes that same unfinished order.
        assertEquals(unfinished!![0].orderId, paid.getString("order_id"))
        BillingClient.payNextFlow(Purchase.PurchaseState.PURCHASED)
        // Once it is paid, the next purchase of the product gets a new order id.
        assertNotEquals(paid.getString("order_id"), json("queryOrder", "gem_100").getString("order_id"))
    }

    @Test
    fun pendingPurchaseRefusesNewOrders() {
        authorize()
        // The next flow stays pending.
        BillingClient.payNextFlow(Purchase.PurchaseState.PENDING)
        // The product bought as pending gets 110001; any other product is refused with 16010.
        assertEquals("110001", call("queryOrder", "gem_550").code)
        assertEquals("16010", call("queryOrder", "gem_100").code)
        // the order already made for the pending product is not refused
        assertEquals("1", call("queryOrder", "gem_550").code)
        // Consuming the pending purchase lets a new product order through again.
        consumeAll()
        assertEquals("1", call("queryOrder", "gem_100").code)
    }

    @Test
    fun purchaseArrivingLaterIsRestored() {
        authorize()
        // An order is opened first, then the store buys outside it; the restored event and the
        // completion event share that order's id.
        call("queryOrder", "gem_100")
        storeBuys("gem_100")
        val restored = JSONArray(event("purchaseTransactionRestored"))
        assertEquals("gem_100", restored.getJSONObject(0).getString("product_id"))
        assertEquals(restored.getJSONObject(0).getString("order_id"), JSONObject(event("purchaseComplete")).getString("order_id"))
        // Restore then answers true, and the balance shows the restored 100 gems.
        assertEquals(true, call("restoreUnfinishedTransactions").value)
        assertEquals(100, json("queryBalance").getInt("gems"))
    }

    @Test
    fun restoreErrorsAreEvents() {
        // Posting 110002 while unauthorised ends in a queryUnfinishedOrdersError event with status
        // 401.
        ResultNotifier.getInstance().post(110002, "Gem is purchased")
        assertEquals("401", JSONObject(event("queryUnfinishedOrdersError")).getString("status"))
        authorize()
        // A subscription bought outside an order gives a 404 restore error event, and restore
        // keeps failing with 404 until the purchase is consumed.
        storeBuys("vip_monthly", BillingHelper.ItemType.ITEM_TYPE_SUBSCRIPTION)
        assertEquals("404", JSONObject(event("purchaseTransactionRestoredError")).getString("status"))
        assertEquals("404", call("restoreUnfinishedTransactions").code)
        consumeAll()
        assertEquals(true, call("restoreUnfinishedTransactions").value)
    }

    @Test
    fun detachedPluginAnswersNothingUntilAttachedAgain() {
        authorize()
        val pending = Reply()
        // Delivered without waiting, so the detach below lands while the order is still in flight.
        messenger.deliver("gamelib_payment", "queryOrder", "gem_100", pending)
        plugin.onDetachedFromActivity()
        waitFor { pending.done }
        // The pending call is answered NoActivity, and later calls are answered notImplemented.
        assertEquals("NoActivity", pending.code)
        assertEquals("notImplemented", call("getVersion").code)
        // a second instance that never set up leaves the owner alone
        val other = GamelibPaymentPlugin()
        // The owner attaches again; a second plugin then attaches and detaches, and the owner
        // still answers.
        attach(plugin)
        other.onAttachedToEngine(FlutterPlugin.FlutterPluginBinding(activity.applicationContext, messenger, InProcessViewRegistry()))
        other.onAttachedToActivity { activity }
        other.onDetachedFromActivity()
        assertEquals(true, call("isAuthorized").value)
        // nor does it fail when it detaches after the owner has
        plugin.onDetachedFromActivity()
        other.onDetachedFromActivity()
    }
}
