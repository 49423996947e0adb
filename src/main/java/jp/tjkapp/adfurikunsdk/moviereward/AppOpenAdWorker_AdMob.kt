/*
 * Wraps the Google Mobile Ads AppOpenAd for the base worker. initWorker reads ad_unit_id from the
 * network params and applies child-directed and content-rating settings to the global MobileAds
 * request configuration. preload starts AppOpenAd.load with a load callback that stores the ad and
 * reports success or failure, and play shows the stored ad on the current activity with a
 * full-screen callback. The stored ad doubles as the readiness flag and is cleared on dismissal,
 * show failure, load failure and destroy. Each callback object is built once and reused until
 * destroy clears it.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.os.Bundle

import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.RequestConfiguration
import com.google.android.gms.ads.appopen.AppOpenAd

class AppOpenAdWorker_AdMob(private val adNetworkKey: String) : AppOpenAdWorker() {
    /**
     * Read in initWorker; a null or blank value is reported as a severe error, but preload still
     * requests with an empty id.
     */
    private var adUnitId: String? = null
    /**
     * Non-null only between a successful load and dismissal, show failure or destroy; isPrepared
     * reports just this.
     */
    private var appOpenAd: AppOpenAd? = null

    private var loadCallback: AppOpenAd.AppOpenAdLoadCallback? = null
    private var fullScreenCallback: FullScreenContentCallback? = null

    override fun initWorker() {
        LogUtil.debug("cytazo", "${getLogTag()}: init")
        adUnitId = getAdNetworkParams()?.getString("ad_unit_id")

        // Starts from the current global configuration so settings already on it are kept; because
        // the MobileAds request configuration is global, these tags also affect other AdMob
        // requests in the app.
        val builder = MobileAds.getRequestConfiguration().toBuilder()
        // Child-directed true gives tag 1, false gives 0, and unknown gives -1 (unspecified).
        CytazoMovieOptions.isChildDirected()?.let {
            if (it) {
                builder.setTagForChildDirectedTreatment(1)
            } else {
                builder.setTagForChildDirectedTreatment(0)
            }
        } ?: builder.setTagForChildDirectedTreatment(-1)
        // When the families policy is set and child-directed is not true, the tag follows the
        // policy, and an explicit child-directed true is never lowered. For example,
        // childDirected=false with families=true ends with tag 1 and rating G, while both null end
        // with -1 and an unspecified rating.
        CytazoMovieOptions.isGoogleFamiliesPolicy()?.let {
            if (it) {
                if (!(CytazoMovieOptions.isChildDirected() ?: false)) {
                    builder.setTagForChildDirectedTreatment(1)
                }
                builder.setMaxAdContentRating(RequestConfiguration.MAX_AD_CONTENT_RATING_G)
            } else {
                if (!(CytazoMovieOptions.isChildDirected() ?: false)) {
                    builder.setTagForChildDirectedTreatment(0)
                }
                builder.setMaxAdContentRating(RequestConfiguration.MAX_AD_CONTENT_RATING_UNSPECIFIED)
            }
        } ?: run {
            if (CytazoMovieOptions.isChildDirected() == null) {
                builder.setTagForChildDirectedTreatment(-1)
            }
            builder.setMaxAdContentRating(RequestConfiguration.MAX_AD_CONTENT_RATING_UNSPECIFIED)
        }
        MobileAds.setRequestConfiguration(builder.build())

        // Only logs and reports the problem; initialisation continues.
        if (adUnitId?.let { it.isBlank() } ?: true) {
            var message = "${getLogTag()}: init is failed. ad_unit_id is empty"
            LogUtil.debug("cytazo", message)
            CytazoEventTracker.sendSevereError(null, message, mGetInfo)
        }
    }

    override fun isPrepared(): Boolean {
        val isReady = appOpenAd?.let { true } ?: false
        LogUtil.debug("cytazo", "${getLogTag()}: try isPrepared: $isReady")
        return isReady
    }

    override fun play() {
        super.play()
        // Without a loaded ad or a current activity this returns silently after super.play.
        val appOpenAd = appOpenAd ?: return
        val activity = CytazoSdk.currentActivity ?: return
        appOpenAd.run {
            // The failure flag is reset before show so a previous failure does not suppress
            // finishPlaying on this dismissal.
            setMIsPlaying(true)
            setMIsFailedPlaying(false)
            setFullScreenContentCallback(getFullScreenCallback())
            show(activity)
        }
    }

    override fun preload() {
        // A second preload during a load is skipped. super.preload runs only once context and
        // callback are available, so an early return leaves the base preload state untouched.
        if (getMIsLoading()) {
            LogUtil.debug("cytazo", "${getLogTag()}: preload - already loading... skip")
        } else {
            val context = CytazoSdk.appContext ?: return
            val callback = getLoadCallback() ?: return
            super.preload()

            // Orientation is fixed to portrait; a null ad unit id is sent as an empty string.
            AppOpenAd.load(context, adUnitId ?: "", AdRequest.Builder().build(),
                    AppOpenAd.APP_OPEN_AD_ORIENTATION_PORTRAIT, callback)
        }
    }

    /**
     * Clearing the callbacks means the next getLoadCallback or getFullScreenCallback builds fresh
     * objects.
     */
    override fun destroy() {
        super.destroy()
        appOpenAd = null

        loadCallback = null
        fullScreenCallback = null
    }

    override fun getAdNetworkKey(): String {
        return adNetworkKey
    }

    override fun getAdNetworkName(): String {
        return "AdMob"
    }

    /**
     * Valid only when the bundle's ad_unit_id passes isAdNetworkParamsValid; a null bundle or any
     * exception gives false.
     */
    override fun isCheckParams(bundle: Bundle?): Boolean {
        return try {
            bundle?.let { isAdNetworkParamsValid(it.getString("ad_unit_id")) } ?: false
        } catch (e: Exception) {
            false
        }
    }

    override fun isProvideTestMode(): Boolean {
        return false
    }

    fun getLoadCallback(): AppOpenAd.AppOpenAdLoadCallback? {
        // Returns the cached callback when present; otherwise builds one and caches it through
        // also.
        loadCallback?.let { return it }

        return object : AppOpenAd.AppOpenAdLoadCallback() {
            override fun onAdLoaded(loadedAd: AppOpenAd) {
                LogUtil.debug("cytazo",
                        "${getLogTag()}: AppOpenAdLoadCallback.onAdLoaded")

                // The ad is stored before notifying, so a listener that checks isPrepared or plays
                // from onLoadSuccess finds it.
                appOpenAd = loadedAd
                notifyLoadSuccess()
            }

            override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                LogUtil.debug("cytazo",
                        "${getLogTag()}: AppOpenAdLoadCallback.onAdFailedToLoad code: ${loadAdError.code}")

                // The listener hears the failure first, then any previously held ad is dropped.
                notifyLoadError(loadAdError.code,
                        loadAdError.message)
                appOpenAd = null
            }
        }.also {
            loadCallback = it
        }
    }

    fun getFullScreenCallback(): FullScreenContentCallback {
        fullScreenCallback?.let { return it }

        return object : FullScreenContentCallback() {
            override fun onAdClicked() {
                LogUtil.debug("cytazo",
                        "${getLogTag()}: FullScreenContentCallback.onAdClicked")
            }

            override fun onAdDismissedFullScreenContent() {
                LogUtil.debug("cytazo",
                        "${getLogTag()}: FullScreenContentCallback.onAdDismissedFullScreenContent")

                // Cleared first so the same ad cannot be shown again. finishPlaying is skipped
                // when the show was flagged as failed, and the close is always reported.
                appOpenAd = null
                if (!getMIsFailedPlaying()) {
                    finishPlaying()
                }

                notifyAdClose()
            }

            override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                LogUtil.debug("cytazo",
                        "${getLogTag()}: FullScreenContentCallback.onAdFailedToShowFullScreenContent code: ${adError.code}")

                // A show failure drops the ad; notifyPlayFail tracks the error and posts the
                // listener call to the main thread.
                appOpenAd = null
                notifyPlayFail(adError.code, adError.message)
            }

            override fun onAdImpression() {
                LogUtil.debug("cytazo",
                        "${getLogTag()}: FullScreenContentCallback.onAdImpression")

                // The impression, not onAdShowedFullScreenContent, triggers impression tracking
                // and the start-playing report.
                notifyPlaySuccess()
            }

            override fun onAdShowedFullScreenContent() {
                LogUtil.debug("cytazo",
                        "${getLogTag()}: FullScreenContentCallback.onAdShowedFullScreenContent")
            }
        }.also {
            fullScreenCallback = it
        }
    }
}
