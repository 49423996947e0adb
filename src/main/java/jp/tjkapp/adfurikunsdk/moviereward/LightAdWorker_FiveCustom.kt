/*
 * Adapts one FiveAd native slot to the LightAdWorker lifecycle. initWorker reads app_id and
 * slot_id from serverParams and initializes the FiveAd singleton once. preload then calls loadAd,
 * which retries every RETRY_INTERVAL until the SDK is ready or the timeout budget is spent. It
 * then creates a FiveAdNative on the main thread and attaches two cached listeners. The load
 * listener turns a loaded ad into a native or rectangle info object. The view listener maps
 * playback events onto the start, viewThrough and replay flags and onto click and failure
 * notifications.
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
 * ファイブアド用のアダプタークラス
 *
 */

class LightAdWorker_FiveCustom(private val adNetworkKey: String) : LightAdWorker() {

    /**
     * Set inside the main-thread runnable in loadAd; isPrepared, loadAd's duplicate check and both
     * listeners read its state.
     */
    private var fiveAdNative: FiveAdNative? = null
    /**
     * Kept even when blank; loadAd re-checks it before every attempt.
     */
    private var slotId: String? = null

    private var loadListener: FiveAdLoadListener? = null
    private var viewEventListener: FiveAdViewEventListener? = null

    override fun play() {}

    /**
     * The viewable checker is stopped before the base pause and restarted only after the base
     * resume.
     */
    override fun pause() {
        stopViewableChecker()
        super.pause()
    }

    override fun resume() {
        super.resume()
        startViewableChecker()
    }

    override fun getAdNetworkKey(): String = adNetworkKey
    override fun getAdNetworkName(): String = "FiveCustom"
    /**
     * No view is returned; the ad is handed out inside FiveParts by the load listener instead.
     */
    override fun getAdView(): View? = null
    override fun isProvideTestMode(): Boolean = true

    /**
     * Both ids must be non-null and pass isAdNetworkParamsValid; any exception while reading the
     * bundle counts as invalid.
     */
    override fun isCheckParams(serverExtras: Bundle?): Boolean = try {
        serverExtras != null &&
                isAdNetworkParamsValid(serverExtras.getString("app_id")) &&
                isAdNetworkParamsValid(serverExtras.getString("slot_id"))
    } catch (e: Exception) {
        false
    }

    override fun initWorker() {
        LogUtil.debug("cytazo", "$logName: init")

        // Without an app context nothing is initialized and package_name is not read either.
        val context = CytazoSdk.getAppContext() ?: return

        serverParams?.getString("app_id")?.also { appId ->
            slotId = serverParams?.getString("slot_id")

            if (!slotId.isNullOrBlank()) {
                // アプリIDでSDKを初期化
                if (!FiveAd.isInitialized()) {
                    FiveAd.initialize(context, FiveAdConfig(appId).run {
                        formats = EnumSet.of(
                            FiveAdFormat.VIDEO_REWARD,
                            FiveAdFormat.W320_H180,
                            FiveAdFormat.CUSTOM_LAYOUT
                        )

                        // Test mode is forced on when the whole SDK is in ad-network test mode;
                        // otherwise the worker's own mIsTestMode decides.
                        isTest = if (CytazoSdk.isAdNetworkTestMode()) {
                            true
                        } else {
                            mIsTestMode
                        }
                        this
                    })

                    mSdkVersion = FiveAd.getSingleton().version.toString()
                    LogUtil.debug("cytazo", "$logName: >>>>>> sdk_version:$mSdkVersion")
                }

            } else {
                LogUtil.debug_e("cytazo", "$logName: init is failed. slot_id is empty")
            }

        } ?: LogUtil.debug_e("cytazo", "$logName: init is failed. app_id is empty")

        // Read whether or not initialization succeeded.
        packageName = serverParams?.getString("package_name")
    }

    override fun preload() {
        // Resetting the counter gives each preload the full timeout budget before retries give up.
        mRetryCount = 0
        loadAd()
    }

    override fun isPrepared(): Boolean {
        // False while fiveAdNative is still null, i.e. before the posted runnable in loadAd has
        // run.
        val isLoaded = fiveAdNative?.state == FiveAdState.LOADED
        LogUtil.debug("cytazo", "$logName: try isPrepared: $isLoaded")

        return isLoaded
    }

    override fun changeAdSize(width: Int, height: Int) {}

    fun loadAd() {
        // With no current activity the call returns silently: no retry is scheduled and no failure
        // is reported.
        CytazoSdk.currentActivity ?: return

        // SDKの初期化状況を見る
        if (FiveAd.isInitialized() && !slotId.isNullOrBlank()) {
            // 読み込み中または読み込み済みなら何もしない
            val state = fiveAdNative?.state ?: FiveAdState.NOT_LOADED
            // Prevents a second request from replacing an ad that is in flight or ready.
            if (state == FiveAdState.LOADING || state == FiveAdState.LOADED) {
                return
            }

            try {
                // If there is no main-thread handler, nothing is posted and no failure is
                // reported. The catch below only covers exceptions raised while posting, not
                // inside the runnable.
                CytazoSdk.getMainThreadHandler()?.post {
                    val context = CytazoSdk.getAppContext() ?: return@post
                    FiveAdNative(context, slotId).apply {
                        // Assigned before loadAdAsync so that the listeners and isPrepared see
                        // this instance.
                        fiveAdNative = this
                        setLoadListener(getLoadListener())
                        setViewEventListener(getViewEventListener())
                        loadAdAsync()
                    }
                }
                return
            } catch (e: Exception) {
                notifyLoadFail(AdNetworkError(adNetworkKey))
            }

        } else {
            // 初期化されていなければリトライを行う
            if (mRetryCount * RETRY_INTERVAL >= timeout * 1000L) {
                notifyLoadFail(AdNetworkError(adNetworkKey))
                LogUtil.detail("cytazo", "$logName: Retry Time Out")
                return
            }

            mRetryCount += 1
            CytazoSdk.getMainThreadHandler()?.postDelayed({
                // mIsLoading is cleared before the re-entrant loadAd call.
                mIsLoading = false
                loadAd()
            }, RETRY_INTERVAL)
            LogUtil.detail("cytazo", "$logName: !isInitialized() Retry")
        }
    }

    /**
     * Built on first use and cached in loadListener, so every FiveAdNative created by this worker
     * shares one object until destroy clears it.
     */
    fun getLoadListener(): FiveAdLoadListener = loadListener ?: object : FiveAdLoadListener {
        override fun onFiveAdLoad(fiveAdInterface: FiveAdInterface) {
            val slotId: String = fiveAdInterface.slotId
            LogUtil.debug("cytazo", "$logName: FiveAdLoadListener.onFiveAdLoad slotId:$slotId")

            // isNativeAd picks the result type. Both types wrap the worker and the current
            // fiveAdNative in FiveParts and go to notifyLoadSuccess.
            if (isNativeAd) {
                CytazoNativeAdInfo(
                    null,
                    adNetworkKey,
                    slotId,
                    FiveParts(adWorker = this@LightAdWorker_FiveCustom, fiveAdNative = fiveAdNative)
                ).apply {
                    // MOVIE and IMAGE map to Movie and Image; any other creative type maps to
                    // Unknown.
                    mediaTypeStatus = when (fiveAdInterface.creativeType) {
                        CreativeType.MOVIE -> AdNetworkWorkerCommon.MediaType.Movie.name
                        CreativeType.IMAGE -> AdNetworkWorkerCommon.MediaType.Image.name
                        else -> AdNetworkWorkerCommon.MediaType.Unknown.name
                    }
                }.also(::notifyLoadSuccess)
            } else {
                CytazoRectangleAdInfo(
                    null,
                    adNetworkKey,
                    slotId,
                    FiveParts(adWorker = this@LightAdWorker_FiveCustom, fiveAdNative = fiveAdNative)
                ).also(::notifyLoadSuccess)
            }
        }

        override fun onFiveAdLoadError(
            fiveAdInterface: FiveAdInterface,
            fiveAdErrorCode: FiveAdErrorCode
        ) {
            LogUtil.debug("cytazo", "$logName: FiveAdLoadListener.onFiveAdLoadError slotId:${fiveAdInterface.slotId}, errorCode: ${fiveAdErrorCode.value}")

            // An error that arrives after the ad reached LOADED is logged but not reported as a
            // load failure.
            if (fiveAdNative?.state != FiveAdState.LOADED) {
                notifyLoadFail(AdNetworkError(adNetworkKey, fiveAdErrorCode.value))
            }
        }
    }.also {
        loadListener = it
    }

    /**
     * Cached like the load listener; it is set on each new FiveAdNative in loadAd.
     */
    fun getViewEventListener(): FiveAdViewEventListener = viewEventListener ?: object : FiveAdViewEventListener {
        // 動画のクリック
        override fun onFiveAdClick(fiveAdInterface: FiveAdInterface) {
            LogUtil.debug("cytazo", "$logName: FiveAdViewEventListener.onFiveAdClick")
            notifyClick()
        }

        // 表示された
        override fun onFiveAdImpression(fiveAdInterface: FiveAdInterface) {
            LogUtil.debug("cytazo", "$logName: FiveAdViewEventListener.onFiveAdImpression")
            // The viewable checker is created only on impression, not on load.
            createViewableChecker()
        }

        // 動画の再生
        override fun onFiveAdReplay(fiveAdInterface: FiveAdInterface) {
            LogUtil.debug("cytazo", "$logName: FiveAdViewEventListener.onFiveAdReplay")
            replay = true
        }

        // 動画スタートした
        override fun onFiveAdStart(fiveAdInterface: FiveAdInterface) {
            LogUtil.debug("cytazo", "$logName: FiveAdViewEventListener.onFiveAdStart: slotId:${fiveAdInterface.slotId}")

            // notifyStart fires only while start is false, so a replayed start does not report
            // again.
            if (!start) {
                notifyStart()
            }
        }

        // エラーが発生
        override fun onFiveAdViewError(fiveAdInterface: FiveAdInterface, fiveAdErrorCode: FiveAdErrorCode) {
            LogUtil.debug("cytazo", "$logName: FiveAdViewEventListener.onFiveAdViewError slotId:${fiveAdInterface.slotId}, errorCode:${fiveAdErrorCode.value}")
            // Playback errors are reported through the load-failure path with the FiveAd error
            // code.
            notifyLoadFail(AdNetworkError(adNetworkKey, fiveAdErrorCode.value))
        }

        // 最後まで再生された
        override fun onFiveAdViewThrough(fiveAdInterface: FiveAdInterface) {
            LogUtil.debug("cytazo", "$logName: FiveAdViewEventListener.onFiveAdViewThrough")
            // A view-through is recorded only if start is already set.
            if (start) {
                viewThrough = true
            }
        }

        // 動画が閉じた
        override fun onFiveAdClose(fiveAdInterface: FiveAdInterface) {
            LogUtil.debug("cytazo", "$logName: FiveAdViewEventListener.onFiveAdClose")
        }

        // 動画が停止
        override fun onFiveAdPause(fiveAdInterface: FiveAdInterface) {
            LogUtil.debug("cytazo", "$logName: FiveAdViewEventListener.onFiveAdPause")
        }

        // 動画が復帰した
        override fun onFiveAdRecover(fiveAdInterface: FiveAdInterface) {
            LogUtil.debug("cytazo", "$logName: FiveAdViewEventListener.onFiveAdRecover")
        }

        // 動画の再開
        override fun onFiveAdResume(fiveAdInterface: FiveAdInterface) {
            LogUtil.debug("cytazo", "$logName: FiveAdViewEventListener.onFiveAdResume")
        }

        // 動画が途中で止まった
        override fun onFiveAdStall(fiveAdInterface: FiveAdInterface) {
            LogUtil.debug("cytazo", "$logName: FiveAdViewEventListener.onFiveAdStall")
        }
    }.also {
        viewEventListener = it
    }

    override fun destroy() {
        // Clearing the cached listeners makes the next getLoadListener and getViewEventListener
        // calls build fresh objects.
        super.destroy()
        fiveAdNative = null
        loadListener = null
        viewEventListener = null
    }

    companion object {
        private const val RETRY_INTERVAL = 3000L
    }
}
