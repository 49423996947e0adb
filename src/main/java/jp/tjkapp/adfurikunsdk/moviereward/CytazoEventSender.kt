/*
 * Builds a body with an id, the time in seconds and in milliseconds, the app id, the log array and
 * any stored ad network information, then posts it to the latest config's event URL. With no
 * GetInfo recorded it returns without sending.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import org.json.JSONArray
import org.json.JSONObject

/**
 * Sends the buffered debug log to the event URL of the latest config.
 */
object CytazoEventSender {
    @Volatile
    var mLatestGetInfo: GetInfo? = null

    fun sendEvent(applicationLogs: JSONArray, id: String, sdkTimeMs: Long) {
        val info = mLatestGetInfo ?: return
        val body = JSONObject()
            .put("id", id)
            .put("sdk_time", sdkTimeMs / 1000)
            .put("sdk_time_ms", sdkTimeMs)
            .put("app_id", info.appId)
            .put("application_log", applicationLogs)
        CytazoDebugUtility.getAdNetworkInformation(info.appId)?.let { body.put("ad_network_information", JSONObject(it)) }
        GlossomAdsEventTracker.sendEvent(info.adInfo?.eventUrl, body, false)
    }
}
