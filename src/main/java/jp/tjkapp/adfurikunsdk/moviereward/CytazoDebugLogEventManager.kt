/*
 * Each line is a JSON object holding the app id, the time and the message, appended to one shared
 * array. flush hands the whole array to CytazoEventSender when a GetInfo has been seen, and
 * otherwise to the discarded-event queue, then starts a new array.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID

/**
 * Buffers the SDK's debug log lines (the last 100) until flush sends them as an
 * application_log, or keeps them as a discarded event while no config is known.
 */
object CytazoDebugLogEventManager {
    private var logs = JSONArray()

    @Synchronized
    fun addDebugLogEvent(appId: String?, message: String) {
        logs.put(JSONObject().put("app_id", appId).put("time_ms", System.currentTimeMillis()).put("message", message))
        // At the 101st entry index 0 is removed, which leaves the newest 100.
        if (logs.length() > 100) logs.remove(0)
    }

    @Synchronized
    fun flush() {
        if (logs.length() == 0) return
        val id = UUID.randomUUID().toString()
        val now = System.currentTimeMillis()
        if (CytazoEventSender.mLatestGetInfo != null) {
            CytazoEventSender.sendEvent(logs, id, now)
        } else {
            GlossomAdsEventTracker.addDiscardedEvent(
                JSONObject().put("id", id).put("sdk_time_ms", now).put("application_log", logs).toString()
            )
        }
        logs = JSONArray()
    }
}
