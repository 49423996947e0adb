/*
 * Shows Fyber banner and rectangle ads through an InneractiveAdSpot. initWorker reads app_id and
 * placement_id, applies the child, families and consent flags, starts the SDK and creates a spot
 * that holds a view unit controller. preload sends a request for the stored placement id. On
 * success, the request listener binds that controller to a new FrameLayout in the current activity
 * and reports success, and play then starts the viewability checker on that layout. The spot,
 * placement id and layout are shared between these steps, and destroy releases the spot and drops
 * the layout and both listeners.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.os.Bundle
import android.view.View
import android.widget.FrameLayout

import com.fyber.inneractive.sdk.external.InneractiveAdManager
import com.fyber.inneractive.sdk.external.InneractiveAdRequest
import com.fyber.inneractive.sdk.external.InneractiveAdSpot
import com.fyber.inneractive.sdk.external.InneractiveAdSpot.RequestListener
import com.fyber.inneractive.sdk.external.InneractiveAdSpotManager
import com.fyber.inneractive.sdk.external.InneractiveAdViewEventsListener
import com.fyber.inneractive.sdk.external.InneractiveAdViewUnitController
import com.fyber.inneractive.sdk.external.InneractiveErrorCode
import com.fyber.inneractive.sdk.external.InneractiveUnitController.AdDisplayError

/**
 * Fyberのバナー・長方形広告のワーカー・クラス
 */
internal open class BannerWorker_Fyber(private val adNetworkKey: String) : BannerWorker() {
    /**
     * Created once in initWorker and never replaced, so while it is null preload does nothing and
     * isPrepared returns false.
     */
    private var spot: InneractiveAdSpot? = null
    /**
     * Set only when both ids are non-blank, so it stays empty if init fails.
     */
    private var placementId = ""
    /**
     * Created only in the request success callback and returned by getNativeAdView; play reports a
     * failure while it is null.
     */
    private var frameLayout: FrameLayout? = null

    /**
     * Clearing the listener fields makes getRequestListener build a new listener the next time it
     * is read.
     */
    override fun destroy() {
        super.destroy()
        this.spot?.destroy()
        this.frameLayout = null
        this.requestListener = null
        this.eventsListener = null
    }

    override fun getAdNetworkKey(): String = adNetworkKey

    override fun getAdNetworkName(): String =
        "Fyber"
    override fun getNativeAdView(): View? =
        this.frameLayout

    override fun initWorker() {
        LogUtil.debug("cytazo", this.logTag + ": fyber init")
        // With no application context this returns without calling notifyInitFail, so no failure
        // is reported.
        val context = CytazoSdk.appContext ?: return
        var result = false
        this.adNetworkParams?.let { bundle ->
            bundle.getString("app_id")?.let { appId ->
                bundle.getString("placement_id")?.let { placementId ->
                    if (!appId.isBlank() && !placementId.isBlank()) {
                        // An id made only of spaces, for example "  ", counts as blank, so this
                        // line is skipped and the failure branch below runs.
                        this.placementId = placementId
                        // The option is a nullable Boolean, so null and false both leave the COPPA
                        // flag unset.
                        if (CytazoMovieOptions.isChildDirected == true) {
                            InneractiveAdManager.currentAudienceAppliesToCoppa()
                        }
                        // Only the families call is guarded, and any exception from it is
                        // swallowed so that initialization continues.
                        try {
                            if (CytazoMovieOptions.isGoogleFamiliesPolicy == true) {
                                InneractiveAdManager.currentAudienceIsAChild()
                            }
                        } catch (e: Exception) {
                        }
                        // A null consent clears the GDPR consent data kept by the SDK instead of
                        // leaving an earlier value in place.
                        CytazoMovieOptions.hasUserConsent?.let {
                            InneractiveAdManager.setGdprConsent(it)
                        } ?: InneractiveAdManager.clearGdprConsentData()
                        // The spot is created right after this call, without waiting for the init
                        // listener to be called back.
                        InneractiveAdManager.initialize(context, appId, FyberBannerInitListener(this))
                        this.spot = InneractiveAdSpotManager.get().createSpot()
                        // This controller is what selectedUnitController is expected to return
                        // after a successful request, so the view can be bound to it.
                        val controller = InneractiveAdViewUnitController()
                        this.spot?.addUnitController(controller)
                        result = true
                    }
                }
            }
        }
        // result stays false when the bundle is null, a key is missing, or either id is blank.
        if (!result) {
            val msg = this.logTag + ": init is failed. app_id or placement_id is empty"
            LogUtil.debug("cytazo", msg)
            notifyInitFail(msg)
        }
    }

    /**
     * placement_id must parse as an Int, so "12345" passes while "abc" or "" fails; a null bundle
     * or any exception gives false.
     */
    override fun isCheckParams(bundle: Bundle?): Boolean {
        return bundle?.let {
            try {
                // placement_idは数値であること
                isAdNetworkParamsValid(it.getString("app_id")) &&
                        it.getString("placement_id")?.toIntOrNull() != null
            } catch (e: Exception) {
                false
            }
        } ?: false
    }

    override fun isProvideTestMode(): Boolean =
        false

    override fun isPrepared(): Boolean {
        // Before initWorker has created the spot this returns false.
        val result = this.spot?.isReady ?: false
        LogUtil.debug("cytazo", this.logTag + ": try isPrepared: " + result)
        return result
    }

    /**
     * Calling it again while isPlaying is true does nothing, so only one viewability checker is
     * created.
     */
    override fun play() {
        if (this.frameLayout != null) {
            if (!isPlaying) {
                isPlaying = true
                createViewableChecker()
            }
        } else {
            notifyMovieFailed(CytazoMovieError(CytazoMovieError.MovieErrorType.PLAYER_ITEM_PLAY_FAILURE))
        }
    }

    /**
     * The listener is set on every call, but getRequestListener reuses the cached object until
     * destroy clears it.
     */
    override fun preload() {
        if (this.spot != null) {
            super.preload()
            val request = InneractiveAdRequest(this.placementId)
            this.spot?.setRequestListener(this.getRequestListener)
            this.spot?.requestAd(request)
        }
    }

    /**
     * リクエスト・リスナ
     *
     */
    private var requestListener: RequestListener? = null
    /**
     * Builds the listener on first use and caches it in requestListener.
     */
    private val getRequestListener: RequestListener?
        get() {
            if (this.requestListener == null) {
                this.requestListener = object : RequestListener {
                    override fun onInneractiveSuccessfulAdRequest(adSpot: InneractiveAdSpot?) {
                        LogUtil.debug(
                            "cytazo",
                            logTag + ": RequestListener.onInneractiveSuccessfulAdRequest adSpotId: " + adSpot?.requestedSpotId
                        )
                        // isBanner picks the banner info type, and every other case gets the
                        // rectangle type.
                        val info =
                            if (isBanner) CytazoBannerAdInfo(
                                this@BannerWorker_Fyber,
                                adNetworkKey,
                                adSpot?.requestedSpotId
                            ) else CytazoRectangleAdInfo(
                                this@BannerWorker_Fyber,
                                adNetworkKey,
                                adSpot?.requestedSpotId
                            )
                        info.mediaTypeStatus = AdNetworkWorkerCommon.MediaType.Image.name
                        // Success is reported after the view is bound. With no current activity,
                        // frameLayout stays null and a later play() fails.
                        CytazoSdk.getCurrentActivity()?.let { activity ->
                            var controller: InneractiveAdViewUnitController? = null
                            // If the selected controller is not a view controller, no layout is
                            // bound, yet success is still reported below.
                            spot?.let { adSpot ->
                                (adSpot.selectedUnitController.let { unitController ->
                                    if (unitController is InneractiveAdViewUnitController)
                                        unitController
                                    else
                                        null
                                })?.let {
                                    controller = it
                                }
                            }
                            controller?.let { unitController ->
                                getEventsListener?.let {
                                    unitController.setEventsListener(it)
                                }
                                // Every successful request makes a new layout, replacing the one
                                // from the previous request.
                                frameLayout = FrameLayout(activity)
                                unitController.bindView(frameLayout)
                            }
                        }
                        notifyLoadSuccess(info)
                    }

                    override fun onInneractiveFailedAdRequest(
                        adSpot: InneractiveAdSpot?,
                        errorCode: InneractiveErrorCode?
                    ) {
                        LogUtil.debug(
                            "cytazo",
                            logTag + ": RequestListener.onInneractiveFailedAdRequest adSpotId: " + adSpot?.requestedSpotId + ", errorCode: " + errorCode?.name
                        )
                        // Fyber supplies only an error enum, so its name is sent as the message
                        // with a code of 0.
                        sendLoadFail(adNetworkKey, 0, errorCode?.name)
                        notifyLoadFail(AdNetworkError(adNetworkKey, errorMessage = errorCode?.name))
                    }
                }

            }
            return this.requestListener
        }

    /**
     * イベント・リスナ
     *
     */
    private var eventsListener: InneractiveAdViewEventsListener? = null
    /**
     * Unlike getRequestListener there is no caching: each read builds a new listener, stores it
     * and returns it.
     */
    private val getEventsListener: InneractiveAdViewEventsListener?
        get() {
            this.eventsListener = object : InneractiveAdViewEventsListener {
                override fun onAdImpression(adSpot: InneractiveAdSpot?) {
                    LogUtil.debug(
                        "cytazo",
                        logTag + ": InneractiveAdViewEventsListener.onAdImpression adSpotId: " + adSpot?.requestedSpotId
                    )
                }

                // Clicks are the only event passed on to the SDK; the other callbacks only log.
                override fun onAdClicked(adSpot: InneractiveAdSpot?) {
                    LogUtil.debug(
                        "cytazo",
                        logTag + ": InneractiveAdViewEventsListener.onAdClicked adSpotId: " + adSpot?.requestedSpotId
                    )
                    notifyClick()
                }

                override fun onAdWillOpenExternalApp(adSpot: InneractiveAdSpot?) {
                    LogUtil.debug(
                        "cytazo",
                        logTag + ": InneractiveAdViewEventsListener.onAdWillOpenExternalApp adSpotId: " + adSpot?.requestedSpotId
                    )
                }

                override fun onAdWillCloseInternalBrowser(adSpot: InneractiveAdSpot?) {
                    LogUtil.debug(
                        "cytazo",
                        logTag + ": InneractiveAdViewEventsListener.onAdWillCloseInternalBrowser adSpotId: " + adSpot?.requestedSpotId
                    )
                }

                override fun onAdExpanded(adSpot: InneractiveAdSpot?) {
                    LogUtil.debug(
                        "cytazo",
                        logTag + ": InneractiveAdViewEventsListener.onAdExpanded adSpotId: " + adSpot?.requestedSpotId
                    )
                }

                override fun onAdResized(adSpot: InneractiveAdSpot?) {
                    LogUtil.debug(
                        "cytazo",
                        logTag + ": InneractiveAdViewEventsListener.onAdResized adSpotId: " + adSpot?.requestedSpotId
                    )
                }

                override fun onAdCollapsed(adSpot: InneractiveAdSpot?) {
                    LogUtil.debug(
                        "cytazo",
                        logTag + ": InneractiveAdViewEventsListener.onAdCollapsed adSpotId: " + adSpot?.requestedSpotId
                    )
                }

                // A display error is only logged, and no failure is reported from here.
                override fun onAdEnteredErrorState(
                    adSpot: InneractiveAdSpot?,
                    error: AdDisplayError?
                ) {
                    LogUtil.debug(
                        "cytazo",
                        logTag + ": InneractiveAdViewEventsListener.onAdEnteredErrorState adSpotId: " + adSpot?.requestedSpotId + ", message: " + error?.message
                    )
                }
            }
            return this.eventsListener
        }
}
