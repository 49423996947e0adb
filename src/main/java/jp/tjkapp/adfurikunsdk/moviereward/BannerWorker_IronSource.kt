/*
 * Shows IronSource banner and rectangle ads through its demand-only API. All workers share one
 * ISDemandOnlyBannerLayout, held weakly in the companion, and instanceCounter gives each
 * initialized worker a session id so that only the most recently initialized worker tears the
 * shared banner down. initWorker needs a current activity and an app_key; it starts the SDK for
 * three ad units and passes on metadata and consent. preload destroys the banner for this instance
 * id, creates a new layout whose listener ignores callbacks for other instance ids, and loads it.
 * A load callback for this id reports success and sets isLoaded, which play and isPrepared require
 * along with a live layout.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.os.Bundle
import android.view.View

import com.ironsource.mediationsdk.ISBannerSize
import com.ironsource.mediationsdk.IronSource
import com.ironsource.mediationsdk.demandOnly.ISDemandOnlyBannerLayout
import com.ironsource.mediationsdk.demandOnly.ISDemandOnlyBannerListener
import com.ironsource.mediationsdk.logger.IronSourceError

import java.lang.ref.WeakReference

/**
 * IronSourceのバナー・長方形広告のワーカー・クラス
 */
internal open class BannerWorker_IronSource(private val adNetworkKey: String) : BannerWorker() {
    /**
     * Read in initWorker; while it is null or blank, every banner callback is ignored.
     */
    private var instanceId: String? = null
    /**
     * Reset in preload and set to true only after a matching load callback.
     */
    private var isLoaded: Boolean = false
    /**
     * For example, worker A inits and gets 1, then worker B gets 2; after that only B's destroy
     * removes the shared banner.
     */
    private var sessionId: Long = 0

    override fun destroy() {
        super.destroy()
        // 共有のバナーは最後に初期化したワーカーのみが破棄する
        if (Companion.instanceCounter == this.sessionId) {
            // get() returns null if the layout has already been collected; the reference is
            // cleared in either case.
            layoutRef.get()?.let {
                it.removeBannerListener()
                IronSource.destroyISDemandOnlyBanner(this.instanceId)
            }
            layoutRef = WeakReference(null)
        }
    }

    override fun getAdNetworkKey(): String = adNetworkKey

    override fun getAdNetworkName(): String =
        "IronSource"
    override fun getNativeAdView(): View? =
        layoutRef.get()

    override fun initWorker() {
        LogUtil.debug("cytazo", this.logTag + ": init")
        // With no current activity this returns without reporting an init failure.
        val activity = CytazoSdk.getCurrentActivity() ?: return
        // Only a missing app_key gives a null result and the failure branch; the value itself is
        // not checked for blankness here.
        val result = this.adNetworkParams?.getString("app_key")?.let {
            // The counter is raised only for workers that reach this point, so workers with no
            // app_key do not take a session id.
            Companion.instanceCounter++
            sessionId = Companion.instanceCounter
            instanceId =
                this.adNetworkParams?.getString("instance_id")
            IronSource.initISDemandOnly(
                activity.applicationContext,
                it,
                IronSource.AD_UNIT.REWARDED_VIDEO,
                IronSource.AD_UNIT.INTERSTITIAL,
                IronSource.AD_UNIT.BANNER
            )
            CytazoMovieOptions.isChildDirected?.let { isChildDirected ->
                IronSource.setMetaData(
                    "is_child_directed",
                    isChildDirected.toString()
                )
            }
            // The families flag sets the device-id opt-out, and it is also sent as the
            // child-directed value unless isChildDirected is true.
            CytazoMovieOptions.isGoogleFamiliesPolicy?.let { isGoogleFamiliesPolicy ->
                IronSource.setMetaData(
                    "is_deviceid_optout",
                    isGoogleFamiliesPolicy.toString()
                )
                if (CytazoMovieOptions.isChildDirected != true) {
                    IronSource.setMetaData(
                        "is_child_directed",
                        isGoogleFamiliesPolicy.toString()
                    )
                }
            }
            CytazoMovieOptions.hasUserConsent?.let { hasUserConsent ->
                IronSource.setConsent(hasUserConsent)
            }
            LogUtil.debug("cytazo", this.logTag + ": init success")
            true
        }
        result ?: run {
            val msg = this.logTag + ": init is failed. app_key is empty"
            LogUtil.debug_e("cytazo", msg)
            notifyInitFail(msg)
        }
    }

    /**
     * Both app_key and instance_id must pass isAdNetworkParamsValid; a null bundle or any
     * exception leaves the result false.
     */
    override fun isCheckParams(bundle: Bundle?): Boolean {
        var check = false
        if (bundle != null) {
            try {
                check = isAdNetworkParamsValid(bundle.getString("app_key")) && isAdNetworkParamsValid(
                    bundle.getString(
                        "instance_id"
                    )
                )
            } catch (e: Exception) {
            }
        }
        return check
    }

    override fun isProvideTestMode(): Boolean =
        false

    override fun isPrepared(): Boolean {
        // Because the layout is held weakly, this can turn false after a load if the layout has
        // been collected.
        val result = layoutRef.get() != null && this.isLoaded
        LogUtil.debug("cytazo", this.logTag + ": try isPrepared: " + result)
        return result
    }

    override fun play() {
        if (layoutRef.get() != null && this.isLoaded) {
            if (!isPlaying) {
                isPlaying = true
                createViewableChecker()
            }
        } else {
            notifyMovieFailed(CytazoMovieError(CytazoMovieError.MovieErrorType.PLAYER_ITEM_PLAY_FAILURE))
        }
    }

    override fun preload() {
        if (mIsLoading) {
            LogUtil.debug("cytazo", this.logTag + ": preload - already loading... skip")
            return
        }
        val activity = CytazoSdk.getCurrentActivity() ?: return
        super.preload()
        mIsLoading = true
        // Destroys any existing banner for this instance id and clears the shared reference before
        // a new layout is created.
        IronSource.destroyISDemandOnlyBanner(instanceId)
        layoutRef = WeakReference(null)
        isLoaded = false
        IronSource.createBannerForDemandOnly(
            activity,
            if (isRectangle) ISBannerSize.RECTANGLE else ISBannerSize.BANNER
        ).apply {
            setBannerDemandOnlyListener(object : ISDemandOnlyBannerListener {
                override fun onBannerAdLoaded(instanceId: String?) {
                    // Callbacks carry the instance id, so events for other instances, or any event
                    // when this worker has no id, are ignored.
                    if (!this@BannerWorker_IronSource.instanceId.isNullOrBlank() && instanceId == this@BannerWorker_IronSource.instanceId) {
                        LogUtil.debug(
                            "cytazo",
                            this@BannerWorker_IronSource.logTag + ": ISDemandOnlyBannerListener.onBannerAdLoaded instanceId: " + instanceId
                        )
                        val info =
                            if (isRectangle) CytazoRectangleAdInfo(
                                this@BannerWorker_IronSource,
                                adNetworkKey,
                                this@BannerWorker_IronSource.instanceId
                            ) else CytazoBannerAdInfo(
                                this@BannerWorker_IronSource,
                                adNetworkKey,
                                this@BannerWorker_IronSource.instanceId
                            )
                        notifyLoadSuccess(info)
                        isLoaded = true
                    }
                }

                override fun onBannerAdLoadFailed(
                    instanceId: String?,
                    error: IronSourceError?
                ) {
                    if (!this@BannerWorker_IronSource.instanceId.isNullOrBlank() && instanceId == this@BannerWorker_IronSource.instanceId) {
                        LogUtil.debug(
                            "cytazo",
                            this@BannerWorker_IronSource.logTag + ": ISDemandOnlyBannerListener.onBannerAdLoadFailed instanceId: " + instanceId + ", errorCode: " + error?.getErrorCode() + ", errorMessage: " + error?.getErrorMessage()
                        )
                        // A null error is sent as code 0 with an empty message.
                        sendLoadFail(
                            adNetworkKey,
                            error?.getErrorCode() ?: 0,
                            error?.getErrorMessage() ?: ""
                        )
                        notifyLoadFail(
                            AdNetworkError(
                                adNetworkKey,
                                error?.getErrorCode() ?: 0,
                                error?.getErrorMessage() ?: ""
                            )
                        )
                    }
                }

                override fun onBannerAdShown(instanceId: String?) {
                    if (!this@BannerWorker_IronSource.instanceId.isNullOrBlank() && instanceId == this@BannerWorker_IronSource.instanceId) {
                        LogUtil.debug(
                            "cytazo",
                            this@BannerWorker_IronSource.logTag + ": ISDemandOnlyBannerListener.onBannerAdShown instanceId: " + instanceId
                        )
                    }
                }

                override fun onBannerAdClicked(instanceId: String?) {
                    if (!this@BannerWorker_IronSource.instanceId.isNullOrBlank() && instanceId == this@BannerWorker_IronSource.instanceId) {
                        LogUtil.debug(
                            "cytazo",
                            this@BannerWorker_IronSource.logTag + ": ISDemandOnlyBannerListener.onBannerAdClicked instanceId: " + instanceId
                        )
                        notifyClick()
                    }
                }

                override fun onBannerAdLeftApplication(instanceId: String?) {
                    if (!this@BannerWorker_IronSource.instanceId.isNullOrBlank() && instanceId == this@BannerWorker_IronSource.instanceId) {
                        LogUtil.debug(
                            "cytazo",
                            this@BannerWorker_IronSource.logTag + ": ISDemandOnlyBannerListener.onBannerAdLeftApplication instanceId: " + instanceId
                        )
                    }
                }
            })
            // Inside apply, this is the new layout, which becomes the shared banner for every
            // worker.
            layoutRef = WeakReference(this)
        }
        // Loads into the layout that was just stored above, for this worker's instance id.
        IronSource.loadISDemandOnlyBanner(activity, layoutRef.get(), instanceId)
    }

    companion object {
        /**
         * Shared by every worker in the process and only ever increased, so the newest initialized
         * worker holds the highest session id.
         */
        private var instanceCounter: Long = 0
        /**
         * Held weakly, so the layout can be collected once nothing else refers to it, and
         * getNativeAdView then returns null.
         */
        private var layoutRef: WeakReference<ISDemandOnlyBannerLayout> = WeakReference(null)
    }
}
