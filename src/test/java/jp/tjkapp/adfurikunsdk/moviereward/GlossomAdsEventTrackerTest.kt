/*
 * Robolectric tests of the event tracker and its file-backed queues against a local
 * AdConfigServer. Each test makes posts fail by setting the server's event status to 500, and
 * finds its own events among those the server received by a random UUID id. One test checks that a
 * failed event stays in its queue file through an immediate send and a simulated restart, and is
 * then delivered and removed. Another checks that a failed event with a retry interval is resent
 * from the retry queue, marked as a resend. The last checks that a saved queue file is read before
 * a new add.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.os.Handler
import android.os.Looper
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standins.AdConfigServer
import java.io.File
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class GlossomAdsEventTrackerTest {
    private val url = "http://127.0.0.1:${AdConfigServer.PORT}/event"

    /**
     * True once any recorded request body carries this id and passes test; the default test
     * accepts every match.
     */
    private fun sent(id: String, test: (JSONObject) -> Boolean = { true }) =
        AdConfigServer.events().map { JSONObject(it) }.any { it.optString("id") == id && test(it) }

    /** Queues an event with [id] while the server answers 500 until [failed]; gives queue [name]'s file. */
    private fun sendFailing(id: String, name: String, retryInterval: Long, failed: (File) -> Boolean): File {
        AdConfigServer.start()
        CytazoSdk.init(RuntimeEnvironment.getApplication())
        val file = File(GlossomAdsFileBasedQueue.getInstance(name, null, null)!!.getFilePath())
        AdConfigServer.eventStatus = 500
        try {
            val event = JSONObject().put("id", id).put("event", JSONObject().put("type", "test"))
            GlossomAdsEventTracker.sendEvent(url, event, false, retry_interval = retryInterval)
            waitFor { failed(file) }
        } finally {
            // Restored even when the wait fails, so later tests do not start against a failing
            // server.
            AdConfigServer.eventStatus = 200
        }
        return file
    }

    @Test
    fun failedPostIsRetriedAndKeptAcrossARestart() {
        val id = UUID.randomUUID().toString()
        // The first try and its immediate retry fail; the next retry waits 30 s.
        val queueFile = sendFailing(id, "event", 0) { GlossomAdsEventTracker.getRetryCount() >= 2 }
        assertTrue(queueFile.readText().contains(id))
        // An immediate send goes beside the queue and leaves the retrying head queued.
        GlossomAdsEventTracker.sendEvent(url, JSONObject().put("id", "now-$id"), true)
        waitFor { sent("now-$id") }
        // Gives the queue 300 ms to act before checking that the head is still in the file.
        runFor(300)
        assertTrue(queueFile.readText().contains(id))
        // What a restart runs: the retrying head comes back from the queue file and preferences.
        GlossomAdsEventTracker.setRetrySleepTime(0)
        GlossomAdsEventTracker.initialize()
        GlossomAdsEventTracker.onResume()
        waitFor { sent(id) }
        GlossomAdsEventTracker.setRetrySleepTime(30)
        // Removal from the file follows the successful send, so it is awaited separately.
        waitFor { !queueFile.readText().contains(id) }
    }

    @Test
    fun failedPostWithARetryIntervalIsResentFromTheRetryQueue() {
        val id = UUID.randomUUID().toString()
        sendFailing(id, "retry_event", 1000) { it.exists() && it.readText().contains(id) }
        // When due it is sent again, with an info event that counts the resend.
        waitFor { sent(id) { it.getJSONObject("event").optJSONObject("ext")?.optString("information_type") == "resend_event" } }
    }

    @Test
    fun savedQueueIsLoadedBeforeAnAdd() {
        val context = RuntimeEnvironment.getApplication()
        File(context.cacheDir, "saved.q").writeText("""{"a":1}#CYTAZO_EVENT_QUEUE""")
        val queue = GlossomAdsFileBasedQueue.getInstance("saved", context, Handler(Looper.getMainLooper()))!!
        queue.add(JSONObject().put("b", 2))
        // Runs what the queue posted to the main looper before the queue is read.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("""{"a":1}""", """{"b":2}"""), queue.map { it.toString() })
    }
}
