/*
 * Tests GooglePlayBackend and its BillingHelper against BillingClient under Robolectric. It covers
 * connecting, product queries, purchase flows, pending purchases, consumption, the one-operation
 * guard and subscription offer parsing. Answers arrive on the main looper, so waitUntil advances
 * that looper's clock until a condition holds. Got records either a success value or an error
 * code, and await wraps a single call in a Got so each test reads its results in sequence. The
 * outcome of the next purchase flow is set with BillingClient.payNextFlow.
 */
package billing

import android.app.Activity
import android.os.Looper
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import common.InitConfig
import common.ResultCallback
import core.ResultNotifier
import java.time.Duration
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import shop.Order

@RunWith(RobolectricTestRunner::class)
class GooglePlayBackendTest {
    private val backend = GooglePlayBackend()
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    /**
     * done is set on both paths, so waiting on it covers success and error alike; code stays null
     * after a success.
     */
    class Got<T> : ResultCallback<T> {
        var value: T? = null
        var code: Int? = null
        var done = false
        override fun onSuccess(result: T) { value = result; done = true }
        override fun onError(code: Int, message: String?) { this.code = code; done = true }
    }

    /**
     * 100 steps of 50 ms gives 5 seconds of looper time before the test fails.
     */
    private fun waitUntil(cond: () -> Boolean) {
        repeat(100) {
            if (cond()) return
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        }
        fail("timed out")
    }

    private fun connect() {
        var code = -1
        // Response code 0 is the billing library's OK; the setup callback comes later, which is
        // why the test waits for it.
        backend.initialize(activity, InitConfig()) { code = it.responseCode }
        waitUntil { code != -1 }
        assertEquals(0, code)
    }

    private fun buy(productId: String): Got<PurchaseRecord> {
        val got = Got<PurchaseRecord>()
        // An Order with only productId set is all that launchPurchaseFlow is given here.
        backend.launchPurchaseFlow(activity, Order().apply { this.productId = productId }, got)
        waitUntil { got.done }
        return got
    }

    private fun <T> await(call: (ResultCallback<T>) -> Unit): Got<T> =
        Got<T>().also { got -> call(got); waitUntil { got.done } }

    @Test
    fun connects() {
        assertFalse(backend.isReady)
        connect()
        assertTrue(backend.isReady)
    }

    @Test
    fun queriesInAppProductsThroughBothApis() {
        connect()
        // The loop runs once with helper.disabled false and once with it true, and expects the
        // same product map and fields both times.
        for (skuApi in listOf(false, true)) {
            backend.helper.disabled = skuApi
            val products = await<HashMap<String, JSONObject>> {
                backend.queryProductDetails(setOf("gem_100", "gem_550", "no_such_gem"), it)
            }.value!!
            // An unknown id is left out of the map instead of failing the whole query.
            assertEquals(setOf("gem_100", "gem_550"), products.keys)
            val gem = products["gem_100"]!!
            assertEquals("100 Gems", gem.getString("name"))
            assertEquals("1.99", gem.getString("price"))
            // formatted_price keeps the currency sign, while price is the bare decimal string.
            assertEquals("\$1.99", gem.getString("formatted_price"))
            assertEquals("USD", gem.getString("currency_code"))
        }
    }

    @Test
    fun purchaseIsUnpaidUntilTheTestPays() {
        connect()
        // Without payNextFlow, the flow ends with USER_CANCELED as the error code.
        assertEquals(BillingClient.BillingResponseCode.USER_CANCELED, buy("gem_100").code)
        BillingClient.payNextFlow(Purchase.PurchaseState.PURCHASED)
        val record = buy("gem_550").value!!
        assertEquals("gem_550", record.productId)
        // originalJson carries this app's package name.
        assertEquals(activity.packageName, JSONObject(record.originalJson).getString("packageName"))
        assertTrue(backend.isValid(record))
        await<Void?> { backend.consumePurchase(record, it) }
    }

    @Test
    fun pendingAndUnheardPurchasesPostEvents() {
        connect()
        val events = mutableListOf<Int>()
        // ResultNotifier is a singleton, so the listener is removed again before the test ends.
        ResultNotifier.getInstance().setListener { code, _ -> events += code }
        BillingClient.payNextFlow(Purchase.PurchaseState.PENDING)
        val pending = buy("gem_100").value!!
        assertFalse(backend.isValid(pending))
        // A pending purchase still returns a record, but isValid rejects it and event 110001 is
        // posted.
        waitUntil { events == listOf(110001) }
        BillingClient.payNextFlow(Purchase.PurchaseState.PURCHASED)
        // A purchase launched on the helper directly, with no backend callback waiting, posts
        // 110002.
        backend.helper.launchPurchase(activity, BillingHelper.ItemType.ITEM_TYPE_INAPP, "gem_550", null)
        waitUntil { events == listOf(110001, 110002) }
        ResultNotifier.getInstance().setListener(null)
        // Every owned purchase is consumed, so none stays owned afterwards.
        for (record in await<List<PurchaseRecord>> { backend.queryPurchases(it) }.value!!) {
            await<Void?> { backend.consumePurchase(record, it) }
        }
    }

    @Test
    fun queriesUnconsumedPurchasesAndConsumes() {
        connect()
        fun tokens() = await<List<PurchaseRecord>> { backend.queryPurchases(it) }.value!!.map { it.purchaseToken }
        BillingClient.payNextFlow(Purchase.PurchaseState.PURCHASED)
        val record = buy("gem_100").value!!
        assertTrue(record.purchaseToken in tokens())
        // A null code means the consume succeeded.
        assertNull(await<Void?> { backend.consumePurchase(record, it) }.code)
        assertFalse(record.purchaseToken in tokens())
        // Consuming the same token a second time fails with ITEM_NOT_OWNED.
        assertEquals(BillingClient.BillingResponseCode.ITEM_NOT_OWNED, await<Void?> { backend.consumePurchase(record, it) }.code)
    }

    @Test
    fun operationGuardLastsThirtySecondsAndLateSetupIsIgnored() {
        var calls = 0
        backend.initialize(activity, InitConfig()) { calls++ }
        val helper = backend.helper
        // initialize holds the operation guard, so any other beginAsync throws while the guard is
        // fresh.
        assertThrows(IllegalStateException::class.java) { helper.beginAsync("other") }
        // Moving the start time back 30 000 ms makes the guard stale, so the next beginAsync takes
        // it over.
        helper.asyncStartTime -= 30_000
        helper.beginAsync("other")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // The setup that finishes after the takeover never calls the initialize callback.
        assertEquals(0, calls)
        // The guard now names the new operation.
        assertTrue(BillingHelper.isOperationPending(helper, "other"))
    }

    @Test
    fun subscriptionOfferChoosesTrialAndPeriod() {
        connect()
        var products: HashMap<String, JSONObject>? = null
        backend.helper.queryProducts(BillingHelper.ItemType.ITEM_TYPE_SUBSCRIPTION,
            arrayListOf("vip_monthly", "vip_intro", "vip_yearly")) { _, p -> products = p }
        waitUntil { products != null }
        // the offer with an id wins; its free finite first phase is the trial
        val monthly = products!!["vip_monthly"]!!
        assertEquals("P1W", monthly.getString("freeTrialPeriod"))
        assertEquals("P1M", monthly.getString("subscriptionPeriod"))
        assertEquals("4.99", monthly.getString("price"))
        // a paid first phase is no trial, and the period is the infinite paid phase
        val intro = products!!["vip_intro"]!!
        assertFalse(intro.has("freeTrialPeriod"))
        assertEquals("4.99", intro.getString("price"))
        // a single phase is the period
        assertEquals("P1Y", products!!["vip_yearly"]!!.getString("subscriptionPeriod"))
    }

    @Test
    fun okUpdateWithoutPurchaseIsReportedAsError() {
        var code = -1
        // A fresh helper is installed with its own listener instead of going through connect.
        backend.helper = BillingHelper(activity)
        backend.helper.listener = BillingHelper.PurchaseListener { result, info ->
            code = result.responseCode
            assertNull(info)
        }
        // The update is OK, yet the purchase list is empty.
        backend.helper.onPurchasesUpdated(BillingResult(0, "OK"), emptyList())
        waitUntil { code != -1 }
        // That update reaches the listener as code 6 with no purchase info.
        assertEquals(6, code)
    }
}
