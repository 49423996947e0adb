/*
 * Connects the Fyber Inneractive SDK to the AdNetworkWorker lifecycle. initWorker checks app_id
 * and placement_id, applies the child-directed, families-policy and GDPR settings, and then
 * initializes the SDK. preload builds a new ad spot with a fullscreen unit controller and a video
 * content controller and requests an ad. play attaches the listeners and shows the ad on the
 * current activity. Listeners are built lazily and cached in nullable fields. release() destroys
 * the SDK objects and clears those caches after dismissal or destroy.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.os.Bundle

import com.fyber.inneractive.sdk.external.InneractiveAdManager
import com.fyber.inneractive.sdk.external.InneractiveAdRequest
import com.fyber.inneractive.sdk.external.InneractiveAdSpot
import com.fyber.inneractive.sdk.external.InneractiveAdSpotManager
import com.fyber.inneractive.sdk.external.InneractiveErrorCode
import com.fyber.inneractive.sdk.external.InneractiveFullScreenAdRewardedListener
import com.fyber.inneractive.sdk.external.InneractiveFullscreenAdEventsListener
import com.fyber.inneractive.sdk.external.InneractiveFullscreenUnitController
import com.fyber.inneractive.sdk.external.InneractiveFullscreenVideoContentController
import com.fyber.inneractive.sdk.external.InneractiveUnitController
import com.fyber.inneractive.sdk.external.VideoContentListener

open class AdNetworkWorker_Fyber(private val adNetworkKey: String) : AdNetworkWorker() {

    /*    Fyber INNERACTIVE Movie ADSDK    */

    private var placementId: String? = ""

    /**
     * Cached listener instances. Null means the matching getter builds a new object on its next
     * access, and release() sets all four back to null.
     */
    private var mRequestListener: InneractiveAdSpot.RequestListener? = null
    private var mEventsListener: InneractiveFullscreenAdEventsListener? = null
    private var mRewardedListener: InneractiveFullScreenAdRewardedListener? = null
    private var mVideoContentListener: VideoContentListener? = null

    /**
     * Returns the cached listener, or builds one and stores it through also. Repeated preloads
     * therefore reuse the same object until release() runs.
     */
    private val requestListener: InneractiveAdSpot.RequestListener
        get() = mRequestListener ?: object : InneractiveAdSpot.RequestListener {
            override fun onInneractiveFailedAdRequest(
                adSpot: InneractiveAdSpot?,
                errorCode: InneractiveErrorCode?
            ) {
                LogUtil.debug("cytazo", "${logTag}: RequestListener.onInneractiveFailedAdRequest adSpotId: ${adSpot?.requestedSpotId}, errorCode: ${errorCode?.name}")
                // A failed request is sent as a retryable load failure first, and only then does
                // the worker report notifyLoadFail.
                sendLoadFail(adNetworkKey, errorMessage = errorCode?.name, isRetry = true)

                notifyLoadFail(AdNetworkError(adNetworkKey, errorMessage = errorCode?.name))
            }

            override fun onInneractiveSuccessfulAdRequest(adSpot: InneractiveAdSpot?) {
                LogUtil.debug("cytazo", "${logTag}: RequestListener.onInneractiveSuccessfulAdRequest adSpotId: ${adSpot?.requestedSpotId}")
                notifyPrepareSuccess()
            }
        }.also { mRequestListener = it }

    private val eventsListener: InneractiveFullscreenAdEventsListener
        get() = mEventsListener ?: object : InneractiveFullscreenAdEventsListener {
            override fun onAdDismissed(adSpot: InneractiveAdSpot?) {
                LogUtil.debug("cytazo", "${logTag}: InneractiveFullscreenAdEventsListener.onAdDismissed adSpotId: ${adSpot?.requestedSpotId}")
                // The close is reported before finishPlaying. release() then destroys the spot, so
                // isPrepared() returns false until the next preload.
                notifyAdClose()
                finishPlaying()
                release()
            }

            override fun onAdImpression(adSpot: InneractiveAdSpot?) {
                LogUtil.debug("cytazo", "${logTag}: InneractiveFullscreenAdEventsListener.onAdImpression adSpotId: ${adSpot?.requestedSpotId}")
                // An impression counts as the start of playback.
                notifyStartPlaying()
            }

            override fun onAdClicked(adSpot: InneractiveAdSpot?) {
                LogUtil.debug("cytazo", "${logTag}: InneractiveFullscreenAdEventsListener.onAdClicked adSpotId: ${adSpot?.requestedSpotId}")
            }

            override fun onAdEnteredErrorState(adSpot: InneractiveAdSpot?, error: InneractiveUnitController.AdDisplayError?) {
                // Display errors are only logged. No failure is reported to the base class from
                // here.
                LogUtil.debug("cytazo", "${logTag}: InneractiveFullscreenAdEventsListener.onAdEnteredErrorState adSpotId: ${adSpot?.requestedSpotId}, message: ${error?.message}")
            }

            override fun onAdWillCloseInternalBrowser(adSpot: InneractiveAdSpot?) {
                LogUtil.debug("cytazo", "${logTag}: InneractiveFullscreenAdEventsListener.onAdWillCloseInternalBrowser adSpotId: ${adSpot?.requestedSpotId}")
            }

            override fun onAdWillOpenExternalApp(adSpot: InneractiveAdSpot?) {
                LogUtil.debug("cytazo", "${logTag}: InneractiveFullscreenAdEventsListener.onAdWillOpenExternalApp adSpotId: ${adSpot?.requestedSpotId}")
            }
        }.also { mEventsListener = it }

    private val rewardedListener: InneractiveFullScreenAdRewardedListener
        get() = mRewardedListener ?: FyberRewardedListener(this).also { mRewardedListener = it }

    private val videoContentListener: VideoContentListener
        get() = mVideoContentListener ?: object : VideoContentListener {
            // Playback progress is ignored.
            override fun onProgress(progress: Int, duration: Int) {}

            override fun onCompleted() {
                LogUtil.debug("cytazo", "${logTag}: VideoContentListener.onCompleted")
                notifyFinishPlaying()
            }

            override fun onPlayerError() {
                LogUtil.debug("cytazo", "${logTag}: VideoContentListener.onPlayerError")
                notifyFailedPlaying()
            }
        }.also { mVideoContentListener = it }

    /**
     * 広告をリリースする
     */
    private fun release() {
        // The video controller is destroyed and set to null before the ad spot, so later play() or
        // isPrepared() calls see no ad. Clearing the listener caches makes the getters build new
        // instances next time.
        videoContentController?.destroy()
        videoContentController = null
        adSpot?.destroy()
        adSpot = null
        mRequestListener = null
        mEventsListener = null
        mVideoContentListener = null
        mRewardedListener = null
    }

    private var adSpot: InneractiveAdSpot? = null
    private var videoContentController: InneractiveFullscreenVideoContentController? = null

    override fun getAdNetworkKey(): String = adNetworkKey

    override fun getAdNetworkName(): String = "Fyber"

    override fun isCheckParams(adParams: Bundle?): Boolean {
        // Returns true only when the bundle is non-null and both app_id and placement_id pass
        // isAdNetworkParamsValid. Any exception thrown while reading them gives false.
        return try {
            adParams != null &&
                    isAdNetworkParamsValid(adParams.getString("app_id")) &&
                    isAdNetworkParamsValid(adParams.getString("placement_id"))
        } catch (e: Exception) {
            false
        }
    }

    override fun isProvideTestMode(): Boolean = false

    override fun initWorker() {
        LogUtil.debug("cytazo", "${logTag}: fyber init")

        // With no application context, init stops without sending any notification.
        val context = CytazoSdk.getAppContext() ?: return

        val params = getAdNetworkParams()
        val fyber_app_id = params?.getString("app_id")
        val fyber_placement_id = getAdNetworkParams()?.getString("placement_id")

        // A blank app_id or placement_id reports notifyInitFail and stops. Otherwise placementId
        // is kept for the ad request built in preload.
        if (fyber_app_id.isNullOrBlank() || fyber_placement_id.isNullOrBlank()) {
            val msg = "${logTag}: init is failed. app_id or spot_id is empty"
            LogUtil.debug("cytazo", msg)
            notifyInitFail(msg)
            return
        } else {
            this.placementId = fyber_placement_id
        }
        // GDPR関連
        val childDirected = CytazoMovieOptions.isChildDirected
        // A null child-directed option is handled the same as false.
        if (childDirected != null && childDirected) {
            // 子供向け設定の場合
            InneractiveAdManager.currentAudienceAppliesToCoppa()
        }
        // Any exception from the families-policy setting is caught and ignored, so the GDPR
        // settings and initialization still run.
        try {
            val googleFamiliesPolicy = CytazoMovieOptions.isGoogleFamiliesPolicy
            if (googleFamiliesPolicy != null && googleFamiliesPolicy) {
                // Google Families ポリシーの対象の場合
                InneractiveAdManager.currentAudienceIsAChild()
            }
        } catch (e: Exception) {
        }

        // A non-null consent value, true or false, is passed to setGdprConsent. A null value
        // clears any stored consent data instead.
        val consent = CytazoMovieOptions.hasUserConsent
        consent?.apply {
            InneractiveAdManager.setGdprConsent(this)
        }
        if (consent == null) {
            InneractiveAdManager.clearGdprConsentData()
        }

        // The result of initialization comes back through FyberInitListener, which is given this
        // worker.
        InneractiveAdManager.initialize(
            context,
            fyber_app_id,
            FyberInitListener(this)
        )
    }

    override fun isPrepared(): Boolean {
        // When there is no ad spot, the worker counts as not prepared.
        val prepared = (adSpot?.isReady ?: false)
        LogUtil.debug("cytazo", "${logTag}: try isPrepared: $prepared")
        return prepared
    }

    override fun play() {
        super.play()
        // Without a current activity nothing is shown and mIsPlaying stays unchanged, although
        // super.play() has already run.
        CytazoSdk.getCurrentActivity()?.let { activity ->
            val controller = adSpot?.selectedUnitController
            // Only a fullscreen unit controller is configured and shown. Any other controller
            // type, or a null one, is skipped.
            if (controller is InneractiveFullscreenUnitController) {
                controller.apply {
                    setEventsListener(this@AdNetworkWorker_Fyber.eventsListener)
                    if (!isInterstitial()) {
                        // The rewarded listener is attached only when isInterstitial() is false.
                        setRewardedListener(this@AdNetworkWorker_Fyber.rewardedListener)
                    }
                    // The video listener goes on the content controller created in preload. If
                    // release() has run, that controller is null and this step is skipped.
                    this@AdNetworkWorker_Fyber.videoContentController?.apply {
                        setEventsListener(this@AdNetworkWorker_Fyber.videoContentListener)
                    }
                    show(activity)
                }
                // mIsPlaying is set only after show() has been called on a fullscreen controller.
                mIsPlaying = true
            }
        }
    }

    override fun preload() {
        // While a load is in progress, a second preload returns early. This keeps the spot of the
        // pending request from being destroyed.
        if(mIsLoading) {
            LogUtil.detail("cytazo", "${logTag} : preload() already loading. skip")
            return
        }

        // The old spot and the old video controller are destroyed before new ones are created, so
        // every request starts from a fresh spot.
        adSpot?.destroy()
        adSpot = InneractiveAdSpotManager.get().createSpot()
        val controller = InneractiveFullscreenUnitController()
        videoContentController?.destroy()
        videoContentController = InneractiveFullscreenVideoContentController()
        controller.addContentController(videoContentController)

        adSpot?.apply {
            // super.preload() here is the worker's base method, not one of the ad spot's. It runs
            // only when the new spot is non-null.
            super.preload()
            addUnitController(controller)
            // placementId is set in initWorker. Until then it keeps its initial empty value.
            val request = InneractiveAdRequest(this@AdNetworkWorker_Fyber.placementId)
            setRequestListener(this@AdNetworkWorker_Fyber.requestListener)
            // The result arrives through requestListener: success calls notifyPrepareSuccess(),
            // failure calls notifyLoadFail().
            requestAd(request)
        }
    }

    override fun destroy() {
        // The base class is destroyed first, and then the SDK objects and cached listeners are
        // released.
        super.destroy()
        release()
    }

    companion object
}
