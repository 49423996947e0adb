/*
 * Drives the cytazo plugin over its in-process channel for several ad networks and checks the
 * network key that each reward, interstitial, banner and rectangle event carries. Every ad takes a
 * fresh number from the shared counter, and the call and event helpers read that counter, so each
 * ad only ever sees its own events in the base class's list. Banner and rectangle views are
 * created through the registry before their load call, then played and clicked. A direct
 * IronSource worker check and a no-fill fallback check close the file.
 */
package cytazo

import android.view.View
import android.view.ViewGroup
import com.adcolony.sdk.AdColonyAdSize
import com.adcolony.sdk.AdColonyAdView
import com.ironsource.mediationsdk.ISBannerSize
import com.ironsource.mediationsdk.demandOnly.ISDemandOnlyBannerLayout
import jp.tjkapp.adfurikunsdk.moviereward.AdInfoDetail
import jp.tjkapp.adfurikunsdk.moviereward.BannerWorker_IronSource
import jp.tjkapp.adfurikunsdk.moviereward.CytazoSdk
import jp.tjkapp.adfurikunsdk.moviereward.NativeAdWorker
import jp.tjkapp.adfurikunsdk.moviereward.runFor
import jp.tjkapp.adfurikunsdk.moviereward.waitFor
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** AdColony, Zucks, IronSource and Fyber through the cytazo plugin (and Mintegral full-screen). */
@RunWith(RobolectricTestRunner::class)
class AdColonyZucksIronSourceFyberTest : CytazoPluginTestBase() {
    /**
     * The last number handed out. Both test loops and load increment it before use, so no two ads
     * in a test share a number and an event lookup never picks up an earlier ad's event.
     */
    private var number = 0

    /**
     * Sends "method#type" with the app id, the current number and an 8000 ms timeout. It reads
     * number at call time, so it has to come after the increment for the ad it targets.
     */
    private fun call(method: String, type: String, appId: String) = call("$method#$type", args(appId, number, "timeout" to 8000))

    /**
     * Waits for, and returns, the last event of that method sent under the current number.
     */
    private fun event(method: String) = event(method, number)

    /** A new platform view of [type] loading [appId]; its events go by [number]. */
    private fun load(type: String, appId: String): View {
        // Incremented before create, so the view and the load call below carry the same new
        // number.
        number++
        val view = registry.create("jp.co.glossom.adfurikunflutter/$type", activity, number,
                args(appId, number, "plugin_version" to "1.0.0")).view
        // The load is sent only once the view exists under this number, so its events have a view
        // to go with.
        call("load", type, appId)
        return view
    }

    /** Reward and interstitial of each network through the plugin, as Dart calls them. */
    @Test
    fun eachNetworkPlaysRewardAndInterstitialWithItsKey() {
        // Each pair is an app id and the network key that all of its events must carry.
        for ((appId, key) in listOf("fs_adcolony" to "6002", "fs_zucks" to "6150", "fs_ironsource" to "6110",
                "fs_fyber" to "6140", "fs_mintegral" to "6120")) {
            for (type in listOf("reward", "interstitial")) {
                // A new number for each type, so the reward's events are not read back while the
                // interstitial is checked.
                number++
                call("init", type, appId)
                call("load", type, appId)
                // Play is sent only after prepare success, because the ad has to be loaded first.
                event("onPrepareSuccess")
                call("play", type, appId)
                // All three playback events of this ad must name the same key, e.g. "6002" three
                // times for fs_adcolony.
                assertEquals(listOf(key, key, key), listOf("onStartPlaying", "onFinishedPlaying", "onAdClose").map { event(it)["ad_network_key"] })
            }
        }
    }

    @Test
    fun eachNetworkLoadsPlaysAndReportsClicks() {
        for ((appId, key) in listOf("views_adcolony" to "6002", "views_zucks" to "6150", "views_ironsource" to "6110", "views_fyber" to "6140")) {
            // Each pair is a view type and its event prefix, e.g. "onBanner" gives
            // "onBannerLoadFinish".
            for ((type, prefix) in listOf("banner" to "onBanner", "rectangle" to "onRectangle")) {
                val view = load(type, appId)
                // The app id is the assertion message, so a failure names the config that failed.
                assertEquals(appId, key, event("${prefix}LoadFinish")["ad_network_key"])
                call("play", type, appId)
                event("${prefix}ViewPlayStart")
                // the network's view inside the front's container, sized for the slot
                val ad = ((view as ViewGroup).getChildAt(0) as ViewGroup).getChildAt(0)
                val banner = type == "banner"
                // Only AdColony and IronSource views have their size checked; any other view
                // passes through without a check.
                when (ad) {
                    is AdColonyAdView -> assertEquals(if (banner) AdColonyAdSize.BANNER else AdColonyAdSize.MEDIUM_RECTANGLE, ad.adSize)
                    is ISDemandOnlyBannerLayout -> {
                        assertEquals(if (banner) ISBannerSize.BANNER else ISBannerSize.RECTANGLE, ad.size)
                        // demand-only callbacks for another instance are not this banner's
                        ad.listener.onBannerAdClicked("other-instance")
                        // 300 ms lets a wrongly forwarded click reach the event list before the
                        // clicks are counted.
                        runFor(300)
                        assertEquals(0, methods(number).count { it == "${prefix}ViewClicked" })
                    }
                }
                ((ad as? ViewGroup)?.getChildAt(0) ?: ad).performClick()
                event("${prefix}ViewClicked")
            }
        }
    }

    @Test
    fun ironSourceBannerLoadingAgainIsNotPreparedUntilItLoads() {
        // The worker is built directly rather than through the plugin, so the SDK is initialised
        // here first.
        CytazoSdk.init(activity)
        val worker = BannerWorker_IronSource("6110")
        // The detail supplies both app_key and instance_id, which IronSource needs.
        worker.init(AdInfoDetail(JSONObject("""{"ad_network_key": "6110", "params": {"app_key": "is-key", "instance_id": "is-instance"}}""")),
                null, "views_ironsource", null, NativeAdWorker.Slot.BANNER)
        worker.preload()
        waitFor { worker.isPrepared() }
        // A second preload has to drop readiness at once and set it again only when that load
        // completes.
        worker.preload()
        assertFalse(worker.isPrepared())
        waitFor { worker.isPrepared() }
    }

    /**
     * Each network's no-fill hands on to the next detail; a detail that breaks the network's param
     * rules (AdColony without zone_id, a blank Zucks frame_id, IronSource without instance_id, a
     * non-numeric Fyber placement_id) is skipped without an error.
     */
    @Test
    fun noFillFallsThroughAndBadParamsAreSkipped() {
        // One load per type on a config whose details either have no fill or break a param rule.
        // Only the four no-fill keys appear in the error list, in the order tried, so skipped
        // details add no entries.
        for ((type, prefix) in listOf("banner" to "onBanner", "rectangle" to "onRectangle")) {
            load(type, "views_skip_nofill")
            val errors = event("${prefix}LoadError")["ad_network_error_list"] as List<*>
            assertEquals(listOf("6002", "6150", "6110", "6140"), errors.map { (it as Map<*, *>)["ad_network_key"] })
        }
    }
}
