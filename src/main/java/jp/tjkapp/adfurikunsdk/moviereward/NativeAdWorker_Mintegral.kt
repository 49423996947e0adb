/*
 * Connects the Mintegral native advanced ad SDK to the NativeAdWorker lifecycle. initWorker reads
 * four network parameters, sets privacy flags, starts the SDK and builds a handler wired to a
 * lazily created listener. preload asks that handler to load, and the listener turns SDK events
 * into notify calls; a load success also stores the nativeAdInfo that isPrepared needs. play picks
 * the mute state and centers the view, setup and changeAdSize refit the view to a 1.28
 * width-to-height box, and destroy releases the handler. initWorker must succeed first, since
 * every later call works through the handler it creates.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import com.mbridge.msdk.out.MBMultiStateEnum
import com.mbridge.msdk.out.MBNativeAdvancedHandler
import com.mbridge.msdk.out.MBridgeIds
import com.mbridge.msdk.out.MBridgeSDKFactory
import com.mbridge.msdk.out.NativeAdvancedAdListener
import com.mbridge.msdk.out.SDKInitStatusListener

internal class NativeAdWorker_Mintegral(adNetworkKey: String) : NativeAdWorker() {
    /**
     * Set only by initWorker, and only when there is a current activity and all four parameters
     * are non-blank; while null, preload, pause, resume and the sizing calls do nothing.
     */
    private var nativeAdHandler: MBNativeAdvancedHandler? = null
    private var adListener: NativeAdvancedAdListener? = null
    /**
     * Set only by a load success with non-null ids and cleared by destroy; isPrepared needs it to
     * be non-null.
     */
    private var nativeAdInfo: CytazoNativeAdInfo? = null

    private val adNetworkKey = adNetworkKey

    override fun getAdNetworkName(): String {
        return AD_NETWORK_NAME
    }

    override fun getAdNetworkKey(): String {
        return adNetworkKey
    }

    override fun isProvideTestMode(): Boolean {
        return false
    }

    override fun destroy() {
        super.destroy()

        // Releasing before nulling frees the SDK handler; afterwards every handler-based call
        // becomes a no-op until initWorker runs again.
        nativeAdHandler?.release()

        nativeAdHandler = null
        adListener = null
        nativeAdInfo = null
    }

    override fun initWorker() {
        LogUtil.debug("cytazo", getLogTag() + ": init")

        // Without a current activity nothing happens at all: no failure is notified and the
        // handler stays null.
        val activity = CytazoSdk.getCurrentActivity()
        if (activity != null) {
            val appKey = getAdNetworkParams()?.getString("app_key") ?: ""
            val appId = getAdNetworkParams()?.getString("app_id") ?: ""
            // A missing key has already become "" through the elvis fallback, so both absent and
            // whitespace-only values fail here.
            if (appKey.isBlank() || appId.isBlank()
            ) {
                val msg = getLogTag() + ": init is failed. app_key is empty or app_id is empty"
                LogUtil.debug("cytazo", msg)
                notifyInitFail(msg)
            } else {
                val placementId = getAdNetworkParams()?.getString("placement_id")
                    ?: ""
                val unitId = getAdNetworkParams()?.getString("unit_id") ?: ""
                if (placementId.isBlank() || unitId.isBlank()) {
                    var msg =
                        getLogTag() + ": init is failed. placement_id is empty or unit_id is empty"
                    LogUtil.debug("cytazo", msg)
                    notifyInitFail(msg)
                } else {
                    val sdk = MBridgeSDKFactory.getMBridgeSDK()
                    val map = sdk.getMBConfigurationMap(appId, appKey)
                    // A null configuration map skips the privacy settings and SDK init, but the
                    // handler is still built below.
                    if (map != null) {
                        // Set COPPA status for Mintegral SDK
                        val childDirected = CytazoMovieOptions.isChildDirected

                        // A null option leaves the SDK's COPPA status untouched rather than
                        // forcing a value.
                        if (childDirected != null) {
                            sdk.setCoppaStatus(activity, childDirected)
                        }

                        // Set GDPR Consent for Mintegral SDK
                        val hasUserConsent = CytazoMovieOptions.hasUserConsent
                        if (hasUserConsent != null) {
                            sdk.setConsentStatus(
                                activity,
                                if (hasUserConsent) 1 else 0
                            )
                        }
                        // The init result is only logged; neither callback notifies the worker or
                        // blocks handler creation.
                        sdk.init(map, activity.applicationContext, object : SDKInitStatusListener {
                            override fun onInitFail(msg: String?) {
                                LogUtil.debug(
                                    "cytazo",
                                    getLogTag() + ": SDKInitStatusListener.onInitFail message: " + msg
                                )
                            }

                            override fun onInitSuccess() {
                                LogUtil.debug(
                                    "cytazo",
                                    getLogTag() + ": SDKInitStatusListener.onInitSuccess"
                                )
                            }
                        })
                    }
                    nativeAdHandler = MBNativeAdvancedHandler(activity, placementId, unitId)
                    nativeAdHandler?.setAdListener(getAdListener())
                    // The default 320x180 dp area has a ratio of about 1.78, wider than 1.28, so
                    // the width shrinks: at 2x density, 640x360 px becomes 460x360.
                    val nativeAdViewWidth = Util.convertDpToPx(activity, DEFAULT_WIDTH_DP)
                    val nativeAdViewHeight = Util.convertDpToPx(activity, DEFAULT_HEIGHT_DP)
                    val adSize = calculateAdSize(nativeAdViewWidth, nativeAdViewHeight)
                    nativeAdHandler?.setNativeViewSize(adSize[0], adSize[1])
                    nativeAdHandler?.setCloseButtonState(MBMultiStateEnum.negative)

                    // Start with sound off (play() switches to 2 when sound is enabled)
                    nativeAdHandler?.setPlayMuteState(1)

                    nativeAdHandler?.autoLoopPlay(3)
                }
            }
        }
    }

    override fun pause() {
        super.pause()

        nativeAdHandler?.onPause()
    }

    override fun preload() {
        // Without a handler the base preload is skipped too, so no load state is recorded for a
        // worker that never initialized.
        if (nativeAdHandler != null) {
            super.preload()

            nativeAdHandler?.load()
        }
    }

    override fun resume() {
        super.resume()

        nativeAdHandler?.onResume()
    }

    override fun play() {
        super.play()

        // Statuses other than ENABLE and DISABLE leave the mute state as set by initWorker or a
        // previous play.
        if (CytazoMovieOptions.soundStatus == CytazoSdk.Sound.ENABLE) {
            nativeAdHandler?.setPlayMuteState(2)
        } else if (CytazoMovieOptions.soundStatus == CytazoSdk.Sound.DISABLE) {
            nativeAdHandler?.setPlayMuteState(1)
        }

        nativeAdHandler?.onResume()

        // fix layout
        (getNativeAdView()?.layoutParams as? FrameLayout.LayoutParams)?.apply {
            gravity = Gravity.CENTER
            getNativeAdView()?.layoutParams = this
        }
    }

    override fun isCheckParams(adNetworkParams: Bundle?): Boolean {
        // A null bundle, or any exception while reading, yields false; all four keys must pass the
        // validity check.
        return adNetworkParams?.let { params ->
            try {
                val appKey = params.getString("app_key")
                val appId = params.getString("app_id")
                val placementId = params.getString("placement_id")
                val unitId = params.getString("unit_id")

                isAdNetworkParamsValid(appKey)
                        && isAdNetworkParamsValid(appId)
                        && isAdNetworkParamsValid(placementId)
                        && isAdNetworkParamsValid(unitId)
            } catch (e: Exception) {
                false
            }
        } ?: false
    }

    override fun isPrepared(): Boolean {
        // Both parts are needed: the SDK must have produced a view group and a load success must
        // have stored nativeAdInfo.
        val isPrepared = nativeAdHandler?.adViewGroup != null && nativeAdInfo != null

        LogUtil.debug("cytazo", getLogTag() + ": try isPrepared: " + isPrepared)

        return isPrepared
    }

    override fun setup(width: Int, height: Int) {
        // setup and changeAdSize apply the same fitting, so a resize gives the same result as the
        // first layout.
        applyAdSize(width, height)
    }

    override fun changeAdSize(width: Int, height: Int) {
        applyAdSize(width, height)
    }

    override fun getNativeAdView(): View? {
        return nativeAdHandler?.let { it.adViewGroup }
    }

    /**
     * Returns [width, height] of the largest 1.28:1 box inside the given area. Example: 1000x500
     * has ratio 2, so width is 1000/2*1.28=640 and height stays 500; 400x400 has ratio 1, so width
     * stays 400 and height is 400/1.28=312.
     */
    private fun calculateAdSize(width: Int, height: Int): IntArray {
        val adSize = IntArray(2)

        val adWidthHeightRate = 1.28f

        val videoWidth = width.toFloat()
        val videoHeight = height.toFloat()
        val videoWidthHeightRate = videoWidth / videoHeight

        // 動画プレイヤーがMintegral広告より横長の場合
        if (videoWidthHeightRate > adWidthHeightRate) {
            // Simplifies to height*1.28, because videoWidth divided by the ratio equals the
            // height.
            adSize[0] = (videoWidth / videoWidthHeightRate * adWidthHeightRate).toInt()
            adSize[1] = height
        } else {
            adSize[0] = width
            // Simplifies to width/1.28; results are truncated by toInt, never rounded.
            adSize[1] = (videoHeight / adWidthHeightRate * videoWidthHeightRate).toInt()
        }

        return adSize
    }

    private fun applyAdSize(width: Int, height: Int) {
        val adSize = calculateAdSize(width, height)
        // New params replace any existing ones, so sizes and gravity set earlier are not kept;
        // nothing happens while the handler or its view group is null.
        val layoutParams = FrameLayout.LayoutParams(adSize[0], adSize[1])
        layoutParams.gravity = Gravity.CENTER
        nativeAdHandler?.adViewGroup?.layoutParams = layoutParams
    }

    private fun getAdListener(): NativeAdvancedAdListener? {
        // Created once and reused, so the same listener instance serves every handler built in
        // initWorker.
        if (adListener == null) {
            adListener = object : NativeAdvancedAdListener {
                override fun closeFullScreen(mBridgeIds: MBridgeIds?) {
                    LogUtil.debug(
                        "cytazo",
                        getLogTag()
                                + ": NativeAdvancedAdListener.closeFullScreen"
                                + " placementId: " + mBridgeIds?.getPlacementId()
                                + ", unitId: " + mBridgeIds?.getUnitId()
                    )
                }

                override fun onClick(mBridgeIds: MBridgeIds?) {
                    LogUtil.debug(
                        "cytazo",
                        getLogTag()
                                + ": NativeAdvancedAdListener.onClick"
                                + " placementId: " + mBridgeIds?.getPlacementId()
                                + ", unitId: " + mBridgeIds?.getUnitId()
                    )
                    // Only clicks are forwarded; close, leave-app and full-screen events are
                    // logged and not passed on.
                    notifyClick()
                }

                override fun onClose(mBridgeIds: MBridgeIds?) {
                    LogUtil.debug(
                        "cytazo",
                        getLogTag()
                                + ": NativeAdvancedAdListener.onClose"
                                + " placementId: " + mBridgeIds?.getPlacementId()
                                + ", unitId: " + mBridgeIds?.getUnitId()
                    )
                }

                override fun onLeaveApp(mBridgeIds: MBridgeIds?) {
                    LogUtil.debug(
                        "cytazo",
                        getLogTag()
                                + ": NativeAdvancedAdListener.onLeaveApp"
                                + " placementId: " + mBridgeIds?.getPlacementId()
                                + ", unitId: " + mBridgeIds?.getUnitId()
                    )
                }

                override fun onLoadFailed(mBridgeIds: MBridgeIds?, msg: String?) {
                    LogUtil.debug(
                        "cytazo",
                        getLogTag()
                                + ": NativeAdvancedAdListener.onLoadFailed"
                                + " placementId: " + mBridgeIds?.getPlacementId()
                                + ", unitId: " + mBridgeIds?.getUnitId()
                                + ", message: " + msg
                    )
                    // The same SDK message is reported twice, once through sendLoadFail and once
                    // in the AdNetworkError given to notifyLoadFail.
                    sendLoadFail(adNetworkKey, errorMessage = msg)
                    notifyLoadFail(AdNetworkError(adNetworkKey, errorMessage = msg))
                }

                override fun onLoadSuccessed(mBridgeIds: MBridgeIds?) {
                    LogUtil.debug(
                        "cytazo",
                        getLogTag()
                                + ": NativeAdvancedAdListener.onLoadSuccessed"
                                + " placementId: " + mBridgeIds?.getPlacementId()
                                + ", unitId: " + mBridgeIds?.getUnitId()
                    )
                    // With null ids no success is notified and nativeAdInfo stays unset, so
                    // isPrepared keeps returning false.
                    mBridgeIds?.let {
                        val nativeAdInfo =
                            CytazoNativeAdInfo(this@NativeAdWorker_Mintegral, adNetworkKey, it.getPlacementId())
                        notifyLoadSuccess(nativeAdInfo)
                        // The info is stored only after notifyLoadSuccess has run, so code reached
                        // from that notification still sees the previous value.
                        this@NativeAdWorker_Mintegral.nativeAdInfo = nativeAdInfo
                    }
                }

                override fun onLogImpression(mBridgeIds: MBridgeIds?) {
                    LogUtil.debug(
                        "cytazo",
                        getLogTag()
                                + ": NativeAdvancedAdListener.onLogImpression"
                                + " placementId: " + mBridgeIds?.getPlacementId()
                                + ", unitId: " + mBridgeIds?.getUnitId()
                    )
                    // The SDK impression log is what reports the start of playback to the worker.
                    notifyMovieStart()
                }

                override fun showFullScreen(mBridgeIds: MBridgeIds?) {
                    LogUtil.debug(
                        "cytazo",
                        getLogTag()
                                + ": NativeAdvancedAdListener.showFullScreen"
                                + " placementId: " + mBridgeIds?.getPlacementId()
                                + ", unitId: " + mBridgeIds?.getUnitId()
                    )
                }
            }
        }
        return adListener
    }

    companion object {
        private const val AD_NETWORK_NAME: String = "Mintegral"
        /**
         * Together these give the 320x180 dp area used to size the native view at init, before
         * setup or changeAdSize supply real dimensions.
         */
        private const val DEFAULT_WIDTH_DP: Int = 320
        private const val DEFAULT_HEIGHT_DP: Int = 180
    }
}
