/*
 * Reads one ad network entry; the key is required, while the weights and params are optional.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.os.Bundle
import org.json.JSONObject

/**
 * One ad network entry of the config: its key, its weight per region code ("ja", "en"), and the
 * params its worker reads.
 */
class AdInfoDetail(json: JSONObject) {
    /**
     * getString throws when the key is missing, failing this entry and the enclosing AdInfo.
     */
    val adNetworkKey: String = json.getString("ad_network_key")
    val weight: Map<String, Int>? = json.optJSONObject("weight")?.let { w ->
        w.keys().asSequence().associateWith { w.optInt(it) }
    }
    val startImpressionTime: Long = json.optLong("start_impression_time")
    private val params: JSONObject? = json.optJSONObject("params")

    /**
     * Builds a new Bundle on each call with every value as text, for example 5 as "5"; null when
     * the entry has no params.
     */
    fun convertParamToBundle(): Bundle? = params?.let { p ->
        Bundle().apply { p.keys().forEach { putString(it, p.optString(it)) } }
    }
}
