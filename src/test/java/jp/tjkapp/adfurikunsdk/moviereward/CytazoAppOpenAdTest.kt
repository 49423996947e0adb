/*
 * Drives CytazoAppOpenAd end to end under Robolectric against a local AdConfigServer, whose app
 * IDs select configurations for normal fill, fallback, no fill, frequency caps and intervals. Each
 * test builds an ad through ad(), which starts the server and records every listener callback as a
 * short string in calls. The helpers then pump the main looper until a new callback or a close
 * arrives. Assertions compare the recorded callback sequence, and some also check the events or
 * config requests the server received.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.app.Activity
import com.bytedance.sdk.openadsdk.api.init.PAGSdk
import com.mbridge.msdk.out.MBridgeSDKFactory
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import standins.AdConfigServer

@RunWith(RobolectricTestRunner::class)
class CytazoAppOpenAdTest {
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val calls = ArrayList<String>()
    /**
     * Keeps the error from the latest onPrepareFailure so tests can read the per-network errors.
     */
    private var error: CytazoMovieError? = null

    private fun ad(appId: String): CytazoAppOpenAd {
        AdConfigServer.start()
        return CytazoAppOpenAd(appId, activity).apply {
            setCytazoAppOpenAdListener(object : CytazoAppOpenAdListener {
                override fun onPrepareSuccess(placementId: String?) {
                    calls.add("success")
                }

                override fun onPrepareFailure(placementId: String?, error: CytazoMovieError?) {
                    calls.add("failure ${error?.errorType}")
                    this@CytazoAppOpenAdTest.error = error
                }

                override fun onStartPlaying(appOpenAdData: AppOpenAdData) {
                    calls.add("start ${appOpenAdData.adnetworkKey}")
                }

                override fun onFailedPlaying(appOpenAdData: AppOpenAdData, error: CytazoMovieError?) {
                    calls.add("failed ${appOpenAdData.adnetworkKey}")
                }

                override fun onAdClose(appOpenAdData: AppOpenAdData) {
                    calls.add("close ${appOpenAdData.adnetworkKey}")
                }
            })
        }
    }

    /**
     * The default n is worked out at each call, so it waits for one callback beyond those already
     * recorded. With calls empty, it waits for the first one.
     */
    private fun CytazoAppOpenAd.loadAndWait(n: Int = calls.size + 1) = apply {
        load(3000)
        waitFor { calls.size >= n }
    }

    private fun CytazoAppOpenAd.playAndWait() = apply {
        play(activity)
        // Waits on the last recorded callback, so a play that never closes ends in the waitFor
        // timeout.
        waitFor { calls.last().startsWith("close") }
    }

    @Test
    fun initializePreparesEachNetwork() {
        // Both init markers are cleared first, so the wait only passes on values set by this
        // initialize call and not by an earlier test.
        PAGSdk.lastConfig = null
        MBridgeSDKFactory.getMBridgeSDK().initConfig = null
        ad("appopen").initialize()
        waitFor { PAGSdk.lastConfig != null && MBridgeSDKFactory.getMBridgeSDK().initConfig != null }
    }

    @Test
    fun loadPrepares() {
        val ad = ad("appopen").loadAndWait()
        assertEquals(listOf("success"), calls)
        assertTrue(ad.isPrepared)
    }

    @Test
    fun noFillFallsBackToTheNextNetwork() {
        ad("appopen_fallback").loadAndWait().playAndWait()
        // The first network in this configuration gives no fill, so the ad that is prepared and
        // played comes from the next one.
        assertEquals(listOf("success", "start 6090", "close 6090"), calls)
    }

    @Test
    fun everyNetworkFailingGivesNoAdWithEachError() {
        ad("appopen_nofill").loadAndWait()
        assertEquals(listOf("failure NO_AD"), calls)
        // The error holds one entry per network tried, in the order they were tried.
        assertEquals(listOf("6160", "6090"), error!!.adNetworkErrorList.map { it.adNetworkKey })
    }

    @Test
    fun loadWhileLoadingGivesLoading() {
        val ad = ad("appopen")
        // The first load is still running when the second starts. The second is refused with
        // LOADING at once, and only then does the first report success, which is why loadAndWait
        // waits for two callbacks.
        ad.load(3000)
        ad.loadAndWait(2)
        assertEquals(listOf("failure LOADING", "success"), calls)
    }

    @Test
    fun loadPastTheTimeoutGivesNoAd() {
        val ad = ad("appopen")
        // A timeout of 1 runs out before any network can answer. runFor(300) then checks that no
        // late success follows the NO_AD failure.
        ad.load(1)
        waitFor { calls.isNotEmpty() }
        runFor(300)
        assertEquals(listOf("failure NO_AD"), calls)
        assertFalse(ad.isPrepared)
    }

    @Test
    fun playStartsThenClosesAndTheServerSeesTheEvents() {
        val before = AdConfigServer.events().size
        ad("appopen").loadAndWait().playAndWait()
        assertEquals(listOf("success", "start 6160", "close 6160"), calls)
        val wanted = listOf("app_init", "ad_load", "ad_lookup", "ad_ready", "impression", "close")
        // Events reach the server asynchronously, so the test polls until every wanted type has
        // appeared after the starting count. Order and extra events don't matter.
        waitFor {
            val types = AdConfigServer.events().drop(before).map { JSONObject(it).optJSONObject("event")?.optString("type") }
            types.containsAll(wanted)
        }
    }

    @Test
    fun mintegralShowsInItsActivity() {
        ad("appopen_mintegral").loadAndWait().play(activity)
        waitFor { shadowOf(activity).peekNextStartedActivity() != null }
        // Robolectric does not launch started activities by itself, so the test builds the
        // requested activity from the captured intent to let the ad show and close.
        Robolectric.buildActivity(CytazoAppOpenAdActivity::class.java, shadowOf(activity).nextStartedActivity).setup()
        waitFor { calls.last().startsWith("close") }
        assertEquals(listOf("success", "start 6120", "close 6120"), calls)
    }

    @Test
    fun frequencyCapGivesItsError() {
        // After one play the cap in this configuration is reached, so the next load fails with the
        // frequency error.
        ad("appopen_frequency").loadAndWait().playAndWait().loadAndWait()
        assertEquals("failure PLAYBACK_FREQUENCY_FAILURE", calls.last())
    }

    @Test
    fun intervalGateRefusesUntilTheIntervalIsReached() {
        val ad = ad("appopen_interval").loadAndWait().playAndWait()
        // Three reloads after one play: the first two fall inside the interval and are refused,
        // and the third is allowed.
        repeat(3) { ad.loadAndWait() }
        val expected = listOf("failure PLAYBACK_FREQUENCY_INTERVAL_FAILURE", "failure PLAYBACK_FREQUENCY_INTERVAL_FAILURE", "success")
        assertEquals(expected, calls.takeLast(3))
    }

    @Test
    fun crashFlagForcesAFreshFetch() {
        val ad = ad("appopen").loadAndWait()
        val fetched = { AdConfigServer.configRequests().count { it == "appopen" } }
        val count = fetched()
        ad.loadAndWait()
        // A second load reuses the config already fetched and makes no new request.
        assertEquals(count, fetched())
        // Saving the crash flag for this app ID makes the next load fetch the config again, which
        // gives exactly one more request.
        FileUtil.saveAdfCrashFlg("appopen")
        ad.loadAndWait()
        assertEquals(count + 1, fetched())
        assertEquals(listOf("success", "success", "success"), calls)
    }

    @Test
    fun destroyDropsThePreparedAd() {
        val ad = ad("appopen").loadAndWait()
        ad.destroy()
        assertFalse(ad.isPrepared)
        // runFor gives any stray callback time to arrive. Only the earlier success may be
        // recorded.
        ad.play(activity)
        runFor(200)
        assertEquals(listOf("success"), calls)
    }
}
