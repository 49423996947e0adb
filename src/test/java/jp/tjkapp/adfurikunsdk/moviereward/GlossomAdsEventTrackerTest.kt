package jp.tjkapp.adfurikunsdk.moviereward

import org.json.JSONObject
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import standins.AdConfigServer
import java.io.File
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class GlossomAdsEventTrackerTest {
    @Test
    fun failedPostIsRetriedAndKeptAcrossARestart() {
        AdConfigServer.start()
        CytazoSdk.init(RuntimeEnvironment.getApplication())
        val queueFile = File(GlossomAdsFileBasedQueue.getInstance("event", null, null)!!.getFilePath())
        val id = UUID.randomUUID().toString()
        AdConfigServer.eventStatus = 500
        try {
            val event = JSONObject().put("id", id).put("event", JSONObject().put("type", "test"))
            GlossomAdsEventTracker.sendEvent("http://127.0.0.1:${AdConfigServer.PORT}/event", event, false)
            // The first try and its immediate retry fail; the next retry waits 30 s.
            waitFor { GlossomAdsEventTracker.getRetryCount() >= 2 }
            assertTrue(queueFile.readText().contains(id))
        } finally {
            AdConfigServer.eventStatus = 200
        }
        // What a restart runs: the retrying head comes back from the queue file and preferences.
        GlossomAdsEventTracker.setRetrySleepTime(0)
        GlossomAdsEventTracker.initialize()
        GlossomAdsEventTracker.onResume()
        waitFor { AdConfigServer.events().any { JSONObject(it).optString("id") == id } }
        GlossomAdsEventTracker.setRetrySleepTime(30)
        waitFor { !queueFile.readText().contains(id) }
    }
}
