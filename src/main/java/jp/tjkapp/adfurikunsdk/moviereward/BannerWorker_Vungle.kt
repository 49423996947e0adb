/*
 * Adapts the Vungle SDK to the BannerWorker contract for banner and rectangle slots. initWorker
 * checks application_id and placement_reference_id, sends age and consent flags to Vungle, and
 * starts SDK initialization once. preload resets a retry counter and calls loadBanner, which waits
 * in 3-second steps until the SDK is initialized and no load is running, then loads a banner or
 * MREC. The banner view fetched on load is what isPrepared, play and getNativeAdView read, and
 * destroy releases it.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.os.Bundle
import android.view.View
import com.vungle.warren.AdConfig
import com.vungle.warren.BannerAdConfig
import com.vungle.warren.Banners
import com.vungle.warren.InitCallback
import com.vungle.warren.LoadAdCallback
import com.vungle.warren.PlayAdCallback
import com.vungle.warren.Vungle
import com.vungle.warren.VungleBanner
import com.vungle.warren.error.VungleException

open class BannerWorker_Vungle(private val mAdNetworkKey: String) : BannerWorker() {

    /**
     * Set only in the load callback, so non-null means a loaded ad view exists; the previous view
     * is destroyed before it is replaced.
     */
    private var banner: VungleBanner? = null

    private var adConfig: AdConfig? = null
    private var placementReferenceId: String? = null

    companion object {}

    override fun destroy() {
        super.destroy()

        banner?.destroyAd()
    }

    override fun initWorker() {
        LogUtil.debug("cytazo", "${logPrefix()}: init")

        // Without an application context nothing is set up and no init failure is reported.
        CytazoSdk.getAppContext()?.let {

            val application_id = adNetworkParams()?.getString("application_id")

            if (application_id == null) {
                val sb = "${logPrefix()}: init is failed. application_id is empty"
                LogUtil.debug("cytazo", sb)
                notifyInitFail(sb)
                return
            }

            placementReferenceId = adNetworkParams()?.getString("placement_reference_id")

            // application_id only has to be non-null, while the placement id must also be
            // non-blank.
            if (placementReferenceId.isNullOrBlank()) {
                val sb = "${logPrefix()}: init is failed. placement_id is empty"
                LogUtil.debug("cytazo", sb)
                notifyInitFail(sb)
                return
            }

            // 年齢制限設定
            try {
                // A true child-directed flag always wins; otherwise a non-null families-policy
                // flag replaces it. Example: child-directed false with families policy true sends
                // COPPA true, and both null send nothing. NoSuchMethodError is swallowed, so an
                // SDK build without these calls still goes on to initialize.
                var isChildDirected: Boolean? = CytazoMovieOptions.isChildDirected
                val isGoogleFamiliesPolicy = CytazoMovieOptions.isGoogleFamiliesPolicy
                if (isGoogleFamiliesPolicy != null) {
                    if (isChildDirected != true) {
                        isChildDirected = isGoogleFamiliesPolicy
                    }
                }
                if (isChildDirected != null) {
                    Vungle.updateUserCoppaStatus(isChildDirected)
                }

                val hasUserConsent = CytazoMovieOptions.hasUserConsent
                if (hasUserConsent != null)
                // Consent is sent only when the option is set, with true mapped to OPTED_IN and
                // false to OPTED_OUT.
                Vungle.updateConsentStatus(
                    if (hasUserConsent == true) Vungle.Consent.OPTED_IN
                    else Vungle.Consent.OPTED_OUT, "3.19.1")
            } catch (e: NoSuchMethodError) {
            }

            // Initialization runs only while the SDK is uninitialized. The stored state becomes
            // INITIALIZING here and returns to NOTHING on any of the three callbacks, errors
            // included.
            if (!Vungle.isInitialized()) {
                FileUtil.saveAdnwState(appId(), getAdNetworkKey(), FileUtil.AdnwState.INITIALIZING)
                Vungle.init(application_id, it, object : InitCallback {

                    override fun onAutoCacheAdAvailable(placementId: String?) {
                        FileUtil.saveAdnwState(appId(), getAdNetworkKey(), FileUtil.AdnwState.NOTHING)
                        LogUtil.debug("cytazo", "${logPrefix()}: InitCallback.onAutoCacheAdAvailable")
                    }

                    override fun onError(e: VungleException?) {
                        FileUtil.saveAdnwState(appId(), getAdNetworkKey(), FileUtil.AdnwState.NOTHING)
                        LogUtil.debug_e(
                            "cytazo",
                            "${logPrefix()}: InitCallback.onError, reason: ${e?.localizedMessage}"
                        )
                    }

                    override fun onSuccess() {
                        FileUtil.saveAdnwState(appId(), getAdNetworkKey(), FileUtil.AdnwState.NOTHING)
                        LogUtil.debug("cytazo", "${logPrefix()}: InitCallback.onSuccess")

                        // Built only after a successful init, with immediate back-button handling
                        // off and immersive mode on.
                        adConfig = AdConfig()
                        adConfig?.run {
                            setBackButtonImmediatelyEnabled(false)
                            setImmersiveMode(true)
                        }
                    }
                })
            }
        }
    }

    override fun isPrepared(): Boolean {
        val isPrepared = banner != null

        LogUtil.debug("cytazo", "${logPrefix()}: try isPrepared: $isPrepared")

        return isPrepared
    }

    private fun loadBanner() {
        // Until the SDK is initialized and no load is in flight, the call reschedules itself on
        // the main thread every 3000 ms and clears mIsLoading before each retry. It gives up once
        // retryCount times 3000 reaches the timeout in milliseconds. With a 15-second timeout,
        // counts 0 to 4 retry, and the attempt at count 5 logs Retry Time Out.
        if (!Vungle.isInitialized() || mIsLoading) {
            if (retryCount() * 3000L >= retryTimeoutSeconds() * 1000L) {
                LogUtil.detail("cytazo", "${logPrefix()}: Retry Time Out")
            } else {
                setRetryCount(retryCount() + 1)
                CytazoSdk.runOnMainThread({
                    mIsLoading = false
                    loadBanner()
                }, 3000)

                LogUtil.detail("cytazo", "${logPrefix()}: !isInitialized() Retry")
            }

            return
        }

        // A null placement id, which means init failed, makes this return without loading or
        // notifying.
        placementReferenceId?.let {
            super.preload()
            mIsLoading = true

            // MREC for rectangle slots, the standard banner otherwise; the same config is reused
            // for getBanner.
            val bannerAdConfig = BannerAdConfig(if (isRectangle())
                AdConfig.AdSize.VUNGLE_MREC else AdConfig.AdSize.BANNER)

            Banners.loadBanner(it, bannerAdConfig, object : LoadAdCallback {

                override fun onAdLoad(placementReferenceId: String?) {
                    mIsLoading = false

                    banner?.destroyAd()
                    // Of the play callbacks, only clicks reach the SDK via notifyClick; the others
                    // log or do nothing.
                    banner = Banners.getBanner(it, bannerAdConfig, object : PlayAdCallback {
                        override fun onAdEnd(placementReferenceId: String?) {
                        }

                        override fun onAdEnd(placementReferenceId: String?, completed: Boolean, isCTAClicked: Boolean) {
                        }

                        override fun onAdStart(placementReferenceId: String?) {
                        }

                        override fun onAdRewarded(placementReferenceId: String?) {
                        }

                        override fun onError(placementReferenceId: String?, exception: VungleException?) {
                        }

                        override fun onAdViewed(placementReferenceId: String?) {
                        }

                        override fun onAdClick(placementReferenceId: String?) {
                            LogUtil.debug("cytazo", "${logPrefix()}: PlayAdCallback.onAdClick")
                            notifyClick()
                        }

                        override fun onAdLeftApplication(placementReferenceId: String?) {
                            LogUtil.debug("cytazo", "${logPrefix()}: PlayAdCallback.onAdLeftApplication")
                        }

                        override fun creativeId(creativeId: String?) {
                            LogUtil.debug("cytazo", "${logPrefix()}: PlayAdCallback.creativeId, creativeId:${creativeId}")
                        }
                    })

                    // The ad info is keyed by the placement id captured when loading began, not by
                    // the callback argument.
                    var adfInfo: CytazoNativeAdInfo
                    if (isRectangle())
                        adfInfo = CytazoRectangleAdInfo(this@BannerWorker_Vungle, getAdNetworkKey(), it)
                    else
                        adfInfo = CytazoBannerAdInfo(this@BannerWorker_Vungle, getAdNetworkKey(), it)
                    adfInfo.mediaTypeStatus = AdNetworkWorkerCommon.MediaType.Image.name
                    notifyLoadSuccess(adfInfo)

                    LogUtil.debug("cytazo", "${logPrefix()}: LoadAdCallback.onAdLoad placementReferenceId:${placementReferenceId}")

                }

                override fun onError(placementReferenceId: String?, e: VungleException?) {
                    mIsLoading = false

                    LogUtil.debug_e("cytazo", "${logPrefix()}: LoadAdCallback.onError placementReferenceId:${placementReferenceId}")
                    LogUtil.debug_e("cytazo", e.toString())

                    // A null exception is reported with code 0.
                    onLoadError(getAdNetworkKey(), e?.getExceptionCode() ?: 0, e?.localizedMessage)
                }
            })
        }
    }

    override fun play() {
        if (banner != null) {
            // Rendering happens once per played flag, so later calls do nothing. Calling before a
            // load reports PLAYER_ITEM_PLAY_FAILURE.
            if (!isPlayed()) {
                setPlayed(true)
                banner?.renderAd()
                createViewableChecker()
            }
        } else {
            notifyMovieFailed(CytazoMovieError(CytazoMovieError.MovieErrorType.PLAYER_ITEM_PLAY_FAILURE))
        }
    }

    override fun preload() {
        // Resetting the counter gives each preload a fresh retry window.
        setRetryCount(0)
        loadBanner()
    }

    override fun isCheckParams(params: Bundle?): Boolean {
        // Both ids must pass isAdNetworkParamsValid, and any exception while reading the bundle
        // counts as invalid.
        return try {
            params != null
                    && isAdNetworkParamsValid(params.getString("application_id"))
                    && isAdNetworkParamsValid(params.getString("placement_reference_id"))
        } catch (ignored: Exception) {
            false
        }
    }

    override fun isProvideTestMode(): Boolean {
        return false
    }

    override fun getAdNetworkKey(): String {
        return mAdNetworkKey
    }

    override fun getAdNetworkName(): String {
        return "Vungle"
    }

    override fun getNativeAdView(): View? {
        return banner
    }
}
