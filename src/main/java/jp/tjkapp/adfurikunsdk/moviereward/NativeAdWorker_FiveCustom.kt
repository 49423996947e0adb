/*
 * Connects Five native ads to the worker framework. initWorker reads app_id and slot_id from the
 * options and starts the Five SDK if it is not yet initialized. preload resets the retry count and
 * calls loadOrRetry, which waits in 3-second steps until the SDK is ready and a slot id exists,
 * then posts loadFiveAd to the main thread. loadFiveAd builds a FiveAdNative, attaches two
 * listeners that are created on first use and then cached, and starts an async load. The load
 * listener reports success or failure; the view listener forwards playback, click and impression
 * events. destroy clears the ad and both listeners.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.os.Bundle
import android.view.View

import com.five_corp.ad.CreativeType
import com.five_corp.ad.FiveAd
import com.five_corp.ad.FiveAdConfig
import com.five_corp.ad.FiveAdErrorCode
import com.five_corp.ad.FiveAdFormat
import com.five_corp.ad.FiveAdInterface
import com.five_corp.ad.FiveAdLoadListener
import com.five_corp.ad.FiveAdNative
import com.five_corp.ad.FiveAdState
import com.five_corp.ad.FiveAdViewEventListener

import java.util.EnumSet

/**
 * adNetworkKey goes into every info object and AdNetworkError this worker reports, and
 * getAdNetworkKey returns it.
 */
open class NativeAdWorker_FiveCustom(private val adNetworkKey: String) : NativeAdWorker() {

    companion object {}

    /**
     * The current ad, replaced on each loadFiveAd; null before the first load and after destroy.
     * Its state decides whether loadOrRetry starts a load, what isPrepared returns and whether a
     * load error is reported.
     */
    private var fiveAdNative: FiveAdNative? = null
    /**
     * Cached listener objects, null until their getter first runs and after destroy, so every ad
     * built between those points shares the same instance.
     */
    private var loadListener: FiveAdLoadListener? = null
    private var viewEventListener: FiveAdViewEventListener? = null

    /**
     * Set by initWorker from the slot_id option; while null or blank, loadOrRetry keeps scheduling
     * retries instead of loading.
     */
    private var slotId: String? = null

    /**
     * Returns the cached listener or builds one, and also stores it so later calls return the same
     * object.
     */
    fun getLoadListener(): FiveAdLoadListener {
        return loadListener ?: object : FiveAdLoadListener {
            override fun onFiveAdLoad(fiveAdInterface: FiveAdInterface) {
                val slotId = fiveAdInterface.getSlotId()
                LogUtil.debug(
                    "cytazo",
                    "${getAdNetworkString()}: FiveAdLoadListener.onFiveAdLoad slotId:$slotId"
                )
                // isNativeAd picks the info type: a native info carrying a media type, or a
                // rectangle info without one; both wrap a FiveParts that reads fiveAdNative when
                // the callback runs.
                val nativeInfo = if (isNativeAd()) {
                    CytazoNativeAdInfo(
                        this@NativeAdWorker_FiveCustom,
                        adNetworkKey,
                        slotId,
                        FiveParts(
                            this@NativeAdWorker_FiveCustom,
                            fiveAdNative = fiveAdNative
                        )
                    ).apply {
                        // MOVIE maps to "Movie" and IMAGE to "Image"; any other creative type, or
                        // none, falls to "Unknown".
                        val mediaTypeStatus = when (fiveAdInterface.getCreativeType()) {
                            CreativeType.MOVIE -> {
                                AdNetworkWorkerCommon.MediaType.Movie.name
                            }
                            CreativeType.IMAGE -> {
                                AdNetworkWorkerCommon.MediaType.Image.name
                            }
                            else -> {
                                AdNetworkWorkerCommon.MediaType.Unknown.name
                            }
                        }
                        this.mediaTypeStatus = mediaTypeStatus
                    }
                } else {
                    CytazoRectangleAdInfo(
                        this@NativeAdWorker_FiveCustom,
                        adNetworkKey,
                        slotId,
                        FiveParts(this@NativeAdWorker_FiveCustom, fiveAdNative = fiveAdNative)
                    )
                }
                notifyLoadSuccess(nativeInfo)
            }

            override fun onFiveAdLoadError(
                fiveAdInterface: FiveAdInterface,
                fiveAdErrorCode: FiveAdErrorCode
            ) {
                LogUtil.debug(
                    "cytazo",
                    "${getAdNetworkString()}: FiveAdLoadListener.onFiveAdLoadError"
                            + " slotId:" + fiveAdInterface.getSlotId()
                            + ", errorCode: " + fiveAdErrorCode.value
                )
                // A load error is reported only while getState() is not LOADED, so a late error
                // cannot turn an already loaded ad into a failure.
                if (fiveAdNative?.getState() != FiveAdState.LOADED) {
                    sendLoadFail(adNetworkKey, fiveAdErrorCode.value)
                    notifyLoadFail(AdNetworkError(adNetworkKey, fiveAdErrorCode.value))
                }
            }
        }.also {
            loadListener = it
        }
    }

    /**
     * Same cache-or-build pattern as getLoadListener, stored in viewEventListener.
     */
    fun getViewEventListener(): FiveAdViewEventListener {
        return viewEventListener ?: object : FiveAdViewEventListener {
            override fun onFiveAdStart(fiveAdInterface: FiveAdInterface) {
                LogUtil.debug(
                    "cytazo",
                    "${getAdNetworkString()}: FiveAdViewEventListener.onFiveAdStart"
                            + ": slotId:" + fiveAdInterface.getSlotId()
                )
                // Start and finish are dropped while isMovieEventSuppressed is true; click and
                // impression below are not gated.
                if (!isMovieEventSuppressed()) {
                    notifyMovieStart()
                }
            }

            override fun onFiveAdViewError(
                fiveAdInterface: FiveAdInterface,
                fiveAdErrorCode: FiveAdErrorCode
            ) {
                LogUtil.debug(
                    "cytazo",
                    "${getAdNetworkString()}: FiveAdViewEventListener.onFiveAdViewError"
                            + " slotId:" + fiveAdInterface.getSlotId()
                            + ", errorCode:" + fiveAdErrorCode.value
                )
                // A view error only goes to sendLoadFail; no notifyLoadFail follows, so the load
                // outcome already reported stays as it was.
                sendLoadFail(adNetworkKey, fiveAdErrorCode.value)
            }

            override fun onFiveAdViewThrough(fiveAdInterface: FiveAdInterface) {
                LogUtil.debug(
                    "cytazo",
                    "${getAdNetworkString()}: FiveAdViewEventListener.onFiveAdViewThrough"
                )
                if (!isMovieEventSuppressed()) {
                    // A full view-through is reported as a completed movie by passing true.
                    notifyMovieFinish(true)
                }
            }

            override fun onFiveAdReplay(fiveAdInterface: FiveAdInterface) {
                LogUtil.debug(
                    "cytazo",
                    "${getAdNetworkString()}: FiveAdViewEventListener.onFiveAdReplay"
                )
                // A replay only sets the replaying flag; it does not call notifyMovieStart.
                setReplaying(true)
            }

            override fun onFiveAdClick(fiveAdInterface: FiveAdInterface) {
                LogUtil.debug(
                    "cytazo",
                    "${getAdNetworkString()}: FiveAdViewEventListener.onFiveAdClick"
                )
                notifyClick()
            }

            override fun onFiveAdImpression(fiveAdInterface: FiveAdInterface) {
                LogUtil.debug(
                    "cytazo",
                    "${getAdNetworkString()}: FiveAdViewEventListener.onFiveAdImpression"
                )
                // The impression callback starts the viewable checker and sends nothing else here.
                createViewableChecker()
            }

            // Close, pause, recover, resume and stall are only logged.
            override fun onFiveAdClose(fiveAdInterface: FiveAdInterface) {
                LogUtil.debug(
                    "cytazo",
                    "${getAdNetworkString()}: FiveAdViewEventListener.onFiveAdClose"
                )
            }

            override fun onFiveAdPause(fiveAdInterface: FiveAdInterface) {
                LogUtil.debug(
                    "cytazo",
                    "${getAdNetworkString()}: FiveAdViewEventListener.onFiveAdPause"
                )
            }

            override fun onFiveAdRecover(fiveAdInterface: FiveAdInterface) {
                LogUtil.debug(
                    "cytazo",
                    "${getAdNetworkString()}: FiveAdViewEventListener.onFiveAdRecover"
                )
            }

            override fun onFiveAdResume(fiveAdInterface: FiveAdInterface) {
                LogUtil.debug(
                    "cytazo",
                    "${getAdNetworkString()}: FiveAdViewEventListener.onFiveAdResume"
                )
            }

            override fun onFiveAdStall(fiveAdInterface: FiveAdInterface) {
                LogUtil.debug(
                    "cytazo",
                    "${getAdNetworkString()}: FiveAdViewEventListener.onFiveAdStall"
                )
            }
        }.also {
            viewEventListener = it
        }
    }

    fun loadOrRetry() {
        // Until the SDK is initialized, retry every 3 seconds within the timeout
        if (!FiveAd.isInitialized()
            || slotId.isNullOrBlank()
        ) {
            // Each retry waits 3 seconds. With a 10-second timeout, counts 0 to 3 pass (0, 3000,
            // 6000 and 9000 ms are under 10000), so four retries are posted; at count 4, 12000 is
            // not under 10000 and the load fails.
            if (getRetryCount() * 3000L < getRetryTimeoutSeconds() * 1000L) {
                setRetryCount(getRetryCount() + 1)
                CytazoSdk.getMainThreadHandler()?.postDelayed({
                    // Runs through retryPreload, which clears mIsLoading but keeps the retry
                    // count, unlike preload, which resets it.
                    this@NativeAdWorker_FiveCustom.retryPreload()
                }, 3000)
                LogUtil.detail(
                    "cytazo",
                    "${getAdNetworkString()}: !isInitialized() Retry"
                )
            } else {
                LogUtil.detail(
                    "cytazo",
                    "${getAdNetworkString()}: Retry Time Out"
                )
                // The timeout failure carries no SDK error code, only the network key.
                notifyLoadFail(AdNetworkError(adNetworkKey))
            }
            return
        }

        // A missing ad counts as NOT_LOADED, so the first load goes ahead; while an ad is loading
        // or loaded, no second FiveAdNative is created.
        val fiveAdState = fiveAdNative?.getState() ?: FiveAdState.NOT_LOADED
        if (fiveAdState == FiveAdState.LOADING || fiveAdState == FiveAdState.LOADED) {
            return
        }

        try {
            CytazoSdk.getMainThreadHandler()?.post {
                loadFiveAd()
            }
        } catch (e: Exception) {
            // a failed post is ignored
        }
    }

    /**
     * Does nothing if there is no app context. Each call replaces fiveAdNative with a fresh ad for
     * slotId before super.preload runs.
     */
    private fun loadFiveAd() {
        CytazoSdk.getAppContext()?.let { context ->
            val newFiveAdNative = FiveAdNative(context, slotId)
            fiveAdNative = newFiveAdNative
            super.preload()

            newFiveAdNative.apply {
                // Both listeners are attached before loadAdAsync starts the request.
                setLoadListener(getLoadListener())
                setViewEventListener(getViewEventListener())
                loadAdAsync()
            }
        }
    }

    private fun retryPreload() {
        mIsLoading = false
        loadOrRetry()
    }

    override fun getAdNetworkKey() = adNetworkKey

    override fun getAdNetworkName() = "FiveCustom"

    /**
     * A null ad compares unequal to LOADED, so the result is false before any load and after
     * destroy.
     */
    override fun isPrepared(): Boolean {
        val isPrepared = fiveAdNative?.getState() == FiveAdState.LOADED
        LogUtil.debug(
            "cytazo",
            "${getAdNetworkString()}: try isPrepared: " + isPrepared
        )
        return isPrepared
    }

    override fun isProvideTestMode() = true

    /**
     * With no app context, nothing is read and no init failure is reported. A missing app_id or a
     * blank slot_id each end in notifyInitFail with its own message.
     */
    override fun initWorker() {
        LogUtil.debug(
            "cytazo",
            "${getAdNetworkString()}: init"
        )

        CytazoSdk.getAppContext()?.let { context ->
            getOptions()?.getString("app_id")?.let { appId ->
                slotId = getOptions()?.getString("slot_id")
                if (!slotId.isNullOrBlank()) {
                    // FiveAd.initialize runs only while FiveAd.isInitialized() is false. Once it
                    // is true, this worker's app_id and test flag are not applied.
                    if (!FiveAd.isInitialized()) {
                        val fiveAdInit = FiveAdConfig(appId).apply {
                            formats = EnumSet.of(
                                FiveAdFormat.VIDEO_REWARD,
                                FiveAdFormat.W320_H180,
                                FiveAdFormat.CUSTOM_LAYOUT
                            )

                            // Test ads are requested if either the SDK-wide or this worker's test
                            // mode is on.
                            isTest = CytazoSdk.isAdNetworkTestMode() || mIsTestMode
                        }
                        FiveAd.initialize(context, fiveAdInit)
                    }
                    // The version comes from the SDK singleton, so it is set even when initialize
                    // was skipped above.
                    mSdkVersion = "${FiveAd.getSingleton().getVersion()}"
                    LogUtil.debug(
                        "cytazo",
                        "${getAdNetworkString()}: >>>>>> sdk_version:$mSdkVersion"
                    )
                } else {
                    val error = "${getAdNetworkString()}: init is failed. slot_id is empty"
                    LogUtil.debug_e(
                        "cytazo",
                        error
                    )
                    notifyInitFail(error)
                }
            } ?: run {
                val error = "${getAdNetworkString()}: init is failed. app_id is empty"
                LogUtil.debug_e(
                    "cytazo",
                    error
                )
                notifyInitFail(error)
            }
            // The package name is set whenever a context exists, even after an init failure above.
            setPackageName(getOptions()?.getString("package_name"))
        }
    }

    /**
     * Requires a non-null bundle whose app_id and slot_id both pass isAdNetworkParamsValid; any
     * exception while reading them yields false.
     */
    override fun isCheckParams(bundle: Bundle?): Boolean {
        return try {
            (bundle != null
                    && isAdNetworkParamsValid(bundle.getString("app_id"))
                    && isAdNetworkParamsValid(bundle.getString("slot_id")))
        } catch (e: Exception) {
            false
        }
    }

    override fun changeAdSize(width: Int, height: Int) {}

    /**
     * Resetting the count to zero gives each new preload the full retry window.
     */
    override fun preload() {
        setRetryCount(0)
        loadOrRetry()
    }

    override fun play() {}

    override fun getNativeAdView(): View? = null

    /**
     * After super.destroy, the ad and both cached listeners are cleared, so the next load builds
     * new listener objects.
     */
    override fun destroy() {
        super.destroy()
        fiveAdNative = null
        loadListener = null
        viewEventListener = null
    }

}
