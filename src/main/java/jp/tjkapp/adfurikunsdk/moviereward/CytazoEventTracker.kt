/*
 * Keeps per-app times for init, config request and config response. Each event becomes a body with
 * a fresh id, times, the session and load ids, the ad type, the platform and an event object whose
 * ext holds the network key and fields for that event. Each send that finds a URL also records its
 * GetInfo as the latest one for the debug log sender.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import org.json.JSONObject
import java.util.UUID

/**
 * Builds the ad events and queues them for the event URL of the config the GetInfo holds. Without
 * a config there is nowhere to send, and the event is dropped.
 */
object CytazoEventTracker {
    /**
     * Keyed by appId, with null allowed as a key. A later call for the same app overwrites the
     * time stored before.
     */
    private val initTimes = HashMap<String?, Long>()
    private val requestGetinfoTimes = HashMap<String?, Long>()
    private val responseGetinfoTimes = HashMap<String?, Long>()

    fun setInitTime(appId: String?) {
        initTimes[appId] = System.currentTimeMillis()
    }

    fun setRequestGetinfoTime(appId: String?) {
        requestGetinfoTimes[appId] = System.currentTimeMillis()
    }

    fun setResponseGetinfoTime(appId: String?) {
        responseGetinfoTimes[appId] = System.currentTimeMillis()
    }

    fun sendAppInit(tag: Any? = null, info: GetInfo?) = send("app_init", info) {
        // With no stored init time, org.json's put with null leaves the field out.
        put("init_time_ms", initTimes[info?.appId])
    }

    fun sendAdLoad(tag: Any? = null, info: GetInfo?) = send("ad_load", info) {
        val request = requestGetinfoTimes[info?.appId]
        val response = responseGetinfoTimes[info?.appId]
        // For example, a request at 1000 ms and a response at 1250 ms give 250. If either time is
        // missing, the field is left out.
        if (request != null && response != null) put("getinfo_time_ms", response - request)
    }

    fun sendAdLookup(tag: Any? = null, adNetworkKey: String, info: GetInfo?) = send("ad_lookup", info, adNetworkKey)

    fun sendAdReady(tag: Any? = null, adNetworkKey: String, status: Int, loadTimeSec: Long, info: GetInfo?) =
        send("ad_ready", info, adNetworkKey) {
            put("status", status)
            put("load_time", loadTimeSec)
        }

    fun sendAdFill(tag: Any? = null, info: GetInfo?) = send("ad_fill", info)

    fun sendVideoImpression(tag: Any? = null, adNetworkKey: String, customParams: Map<String, String>?, info: GetInfo?) =
        send("impression", info, adNetworkKey) {
            customParams?.let { put("custom_params", JSONObject(it)) }
        }

    fun sendVideoError(tag: Any? = null, adNetworkKey: String, err: EventErrorInfo, info: GetInfo?, lookupId: String?) =
        send("video_error", info, adNetworkKey) {
            // A null lookupId leaves the field out, because org.json's put with null removes the
            // key.
            put("lookup_id", lookupId)
            put("error_type", err.type)
            put("error_code", err.code)
            put("error_message", err.message)
        }

    fun sendVideoClose(tag: Any? = null, adNetworkKey: String, customParams: Map<String, String>?, info: GetInfo?, lookupId: String?) =
        send("close", info, adNetworkKey) {
            put("lookup_id", lookupId)
            customParams?.let { put("custom_params", JSONObject(it)) }
        }

    fun sendSevereError(tag: Any? = null, message: String, info: GetInfo?) = send("severe_error", info) {
        put("message", message)
    }

    private fun send(type: String, info: GetInfo?, adNetworkKey: String? = null, ext: JSONObject.() -> Unit = {}) {
        // Without an event URL it returns before the latest GetInfo is updated.
        val url = info?.adInfo?.eventUrl ?: return
        CytazoEventSender.mLatestGetInfo = info
        val now = System.currentTimeMillis()
        // For app-level events adNetworkKey is null, so ext has no ad_network_key field. The
        // lambda then adds the fields for the event.
        val extJson = JSONObject().put("ad_network_key", adNetworkKey).apply(ext)
        val body = JSONObject()
            .put("id", UUID.randomUUID().toString())
            .put("sdk_time", now / 1000)
            .put("sdk_time_ms", now)
            .put("app_id", info.appId)
            .put("session_id", info.sessionId)
            .put("load_id", info.loadId)
            .put("ad_type", info.adType)
            .put("platform", CytazoSdk.platform)
            .put("platform_version", CytazoSdk.platformVersion)
            .put("event", JSONObject().put("type", type).put("ext", extJson))
        GlossomAdsEventTracker.sendEvent(url, body, false)
    }
}
