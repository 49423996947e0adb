/*
 * Gets the config for one app id and ad type. forceUpdate starts a GET on the loader's thread,
 * parses the body into AdInfo, caches the raw body on success and then posts the result to the
 * main thread. getAdInfoCache rebuilds AdInfo from that cached body, and destroy cancels the
 * request and drops the listener so that a late result reaches no one.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.content.Context
import org.json.JSONObject
import java.util.UUID

/**
 * Fetches an app id's config from the config server, whose base URL is the manifest meta-data
 * cytazo_server_url. The last good answer is cached; results reach the listener on the main
 * thread.
 */
class GetInfo(val appId: String, val userAgent: String?, val adType: Int, val sessionId: String) {
    interface GetInfoListener {
        fun updateSuccess(adInfo: AdInfo?)
        fun updateFail(errorCode: Int, message: String?, e: Exception?)
    }

    private var listener: GetInfoListener? = null
    private var loader: GlossomAdsLoader? = null
    var adInfo: AdInfo? = null
    /**
     * A fresh random UUID on each createLoadId call; null until the first call.
     */
    var loadId: String? = null
        private set

    fun setGetInfoListener(l: GetInfoListener) {
        listener = l
    }

    fun createLoadId() {
        loadId = UUID.randomUUID().toString()
    }

    private fun cache() = CytazoSdk.appContext?.getSharedPreferences("cytazo_getinfo", Context.MODE_PRIVATE)

    /**
     * A missing entry, or a body that AdInfo or the JSON parser rejects, gives null instead of an
     * exception.
     */
    fun getAdInfoCache(): AdInfo? = try {
        cache()?.getString("adinfo_$appId", null)?.let { AdInfo(JSONObject(it)) }
    } catch (e: Exception) {
        null
    }

    fun forceUpdate() {
        val base = CytazoSdk.appContext?.let { Util.getBundle(it)?.getString("cytazo_server_url") }
        val url = "$base/config?app_id=${GlossomAdsUtils.encode(appId)}&ad_type=$adType"
        val finish = object : GlossomAdsLoader.OnLoaderFinishListener {
            override fun finishLoad(response: GlossomAdsResponse?) {
                var error: Exception? = null
                val info = try {
                    // Only a successful response is parsed. A failed one yields null with no
                    // exception, while a parse error is kept for the failure callback.
                    if (response?.isSuccess == true) AdInfo(JSONObject(response.data)) else null
                } catch (e: Exception) {
                    error = e
                    null
                }
                // The cache is written on the loader's thread, before the post, and only with a
                // body that parsed.
                if (info != null) cache()?.edit()?.putString("adinfo_$appId", response?.data)?.apply()
                // If init has not set the handler, neither callback runs.
                CytazoSdk.mainThreadHandler?.post {
                    if (info != null) {
                        adInfo = info
                        listener?.updateSuccess(info)
                    } else {
                        // With no response at all, the code is 0 and the message is null.
                        listener?.updateFail(response?.responseCode ?: 0, response?.errorMessage, error)
                    }
                }
            }
        }
        loader = GlossomAdsDataLoader(finish, url, GlossomAdsLoader.HttpMethod.GET).also {
            // When the loader cannot start, the failure path runs at once on the calling thread
            // and still reaches the listener through the main-thread post.
            if (!it.load()) finish.finishLoad(null)
        }
    }

    fun destroy() {
        loader?.cancel()
        listener = null
    }
}
