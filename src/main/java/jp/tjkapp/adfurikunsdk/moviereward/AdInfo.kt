/*
 * Parses one app's config object into a delivery mode, an AdInfoConfig and a mutable list of
 * AdInfoDetail entries in array order. sortOnHybrid later reorders that list in place.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import org.json.JSONObject

/**
 * One app id's config as the config server sends it: the delivery mode, the frequency settings,
 * the event URL and the ad network details in the server's order.
 */
class AdInfo(json: JSONObject) {
    /**
     * A missing key gives WATERFALL; a name that is not a DeliveryWeightMode constant makes
     * valueOf throw, so the whole parse fails.
     */
    val deliveryWeightMode: DeliveryWeightMode = DeliveryWeightMode.valueOf(json.optString("delivery_mode", "WATERFALL"))
    /**
     * An absent config block becomes an empty object, so the defaults apply: frequencies of 0 and
     * a 3-second timeout.
     */
    val adInfoConfig = AdInfoConfig(json.optJSONObject("config") ?: JSONObject())
    val eventUrl: String = json.optString("event_url")
    val adInfoDetailArray = ArrayList<AdInfoDetail>()

    init {
        json.optJSONArray("ad_network_details")?.let {
            for (i in 0 until it.length()) adInfoDetailArray.add(AdInfoDetail(it.getJSONObject(i)))
        }
    }

    /**
     * Higher weight for the current region first, as in WATERFALL; details of equal weight come in
     * random order.
     */
    fun sortOnHybrid() {
        val country = Util.countryCodeFromRegion
        // The list is shuffled first, then stable-sorted: weights A 5, B 0, C 5 give A and C in
        // random order, then B. A missing map or region counts as 0.
        val sorted = adInfoDetailArray.shuffled().sortedByDescending { it.weight?.get(country) ?: 0 }
        adInfoDetailArray.clear()
        adInfoDetailArray.addAll(sorted)
    }
}

/**
 * A frequency of 0 means no cap. The network timeout is in seconds.
 */
class AdInfoConfig(json: JSONObject) {
    private val playbackFrequency = json.optInt("playback_frequency", 0)
    private val playbackFrequencyInterval = json.optInt("playback_frequency_interval", 0)
    val adnwTimeout = json.optInt("adnw_timeout", 3)

    fun getPlaybackFrequency(): Int = playbackFrequency

    fun getPlaybackFrequencyInterval(): Int = playbackFrequencyInterval
}
