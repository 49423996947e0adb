/*
 * Holds ad network information per app, which CytazoEventSender attaches to log events, and pushes
 * out queued events on demand. A later set for the same app replaces the earlier map.
 */
package jp.tjkapp.adfurikunsdk.moviereward

object CytazoDebugUtility {
    private val adNetworkInformation = HashMap<String, HashMap<*, *>>()

    fun setAdNetworkInformation(appId: String, info: HashMap<*, *>) {
        adNetworkInformation[appId] = info
    }

    fun getAdNetworkInformation(appId: String): HashMap<*, *>? = adNetworkInformation[appId]

    /**
     * Sends the kept and the buffered debug logs, and every queued event, now.
     */
    fun forceSendEvent() {
        CytazoEventSender.mLatestGetInfo?.let { GlossomAdsEventTracker.sendDiscardedEvent(it) }
        CytazoDebugLogEventManager.flush()
        GlossomAdsEventTracker.onResume()
    }
}
