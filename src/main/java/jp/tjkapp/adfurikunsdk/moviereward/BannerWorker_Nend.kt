/*
 * Adapts nend's NendAdView to the BannerWorker lifecycle. initWorker validates api_key and
 * adspot_id, then builds the view with the spot id parsed as an Int, sizes it 300x250 or 320x50
 * dp, and attaches a lazily created listener. preload goes through loadNendAd, which needs a
 * current activity. loadNendAd clears mIsLoading before calling loadAd, and the listener's
 * onReceiveAd sets it to true, so the flag marks a received ad and isPrepared reads it that way.
 * pause and resume are forwarded to the view.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.os.Bundle
import android.view.View
import android.view.ViewGroup

import net.nend.android.NendAdInformationListener
import net.nend.android.NendAdView

open class BannerWorker_Nend(private val adNetworkKey: String): BannerWorker() {
    /**
     * Null until initWorker succeeds; destroy sets it back to null.
     */
    private var nendAdView: NendAdView? = null
    private var nendAdInformationListener: NendAdInformationListener? = null


    override fun destroy() {
        super.destroy()
        // Only the view reference is cleared; the listener field keeps its instance.
        nendAdView?.let {
            nendAdView = null
        }
    }

    override fun getAdNetworkKey() = adNetworkKey

    override fun getAdNetworkName() = "Nend"

    override fun getNativeAdView(): View? {
        return nendAdView
    }

    override fun initWorker() {
        LogUtil.debug("cytazo", "${getLogTag()}: init")

        CytazoSdk.appContext?.let { context ->
            val apiKey = getMParams()?.getString("api_key")
            val spotId = getMParams()?.getString("adspot_id")
            // A missing key and a blank key both fail, and the view is never built.
            if (apiKey == null || apiKey.isBlank() || spotId == null || spotId.isBlank()) {
                "${getLogTag()}: init is failed. api_key or spot_id is empty".let {
                    LogUtil.debug("cytazo", it)
                    notifyInitFail(it)
                }
                return
            }

            // toInt throws if adspot_id is not a whole number; isCheckParams screens for this with
            // toIntOrNull, but initWorker does not.
            nendAdView = NendAdView(context, spotId.toInt(), apiKey).also {
                // サイズはdp単位
                val width = if (isRectangle()) {300} else {320}
                val height = if (isRectangle()) {250} else {50}
                it.layoutParams = ViewGroup.LayoutParams(
                    Util.convertDpToPx(context, width),
                    Util.convertDpToPx(context, height)
                )
                it.setListener(getNendAdInformationListener())
            }
        }
    }

    fun loadNendAd() {
        // With no current activity nothing happens: no load starts and no failure is reported.
        CytazoSdk.currentActivity?.let {
            // mIsLoading is cleared after super.preload because true means an ad was received, so
            // a new load must start from false.
            super.preload()

            // 読み込み中フラグのリセット
            setMIsLoading(false)

            // 広告読み込みの開始
            nendAdView?.loadAd()
        }
    }

    override fun isPrepared(): Boolean {
        // True only between onReceiveAd and the next loadNendAd; a failed load leaves the flag
        // false.
        val isPrepared = (nendAdView != null) && getMIsLoading()
        LogUtil.debug("cytazo", "${getLogTag()}: try isPrepared: $isPrepared")
        return isPrepared
    }

    override fun isProvideTestMode(): Boolean {
        return false
    }

    /**
     * api_key must pass isAdNetworkParamsValid and adspot_id must parse as an Int, so "12345"
     * passes while "abc" or a missing key fails; a null Bundle or an exception also gives false.
     */
    override fun isCheckParams(settings: Bundle?): Boolean {
        return try {
            settings?.run {
                when {
                    !isAdNetworkParamsValid(getString("api_key")) -> false
                    getString("adspot_id")?.toIntOrNull() == null -> false
                    else -> true
                }
            } ?: false
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Base pause runs first, then the view is paused; resume below follows the same order.
     */
    override fun pause() {
        super.pause()

        nendAdView?.pause()
        LogUtil.detail("cytazo", "${getLogTag()}: pause")
    }

    override fun play() {
        if (nendAdView != null) {
            if (!isPlaying()) {
                setPlaying(true)
                createViewableChecker()
            }
        } else {
            notifyMovieFailed(CytazoMovieError(CytazoMovieError.MovieErrorType.PLAYER_ITEM_PLAY_FAILURE))
        }
    }

    override fun preload() {
        loadNendAd()
    }

    override fun resume() {
        super.resume()

        nendAdView?.resume()
        LogUtil.detail("cytazo", "${getLogTag()}: resume")
    }

    fun getNendAdInformationListener(): NendAdInformationListener? {
        if (nendAdInformationListener == null) {
            nendAdInformationListener = object : NendAdInformationListener {
                override fun onReceiveAd(nendAdView: NendAdView) {
                    LogUtil.debug("cytazo", "${getLogTag()}: NendAdInformationListener.onReceiveAd")

                    // The type follows isBanner, so anything that is not a banner is reported as a
                    // rectangle, and an empty string takes the place the Mintegral worker fills
                    // with placementId.
                    val adInfo = if (isBanner()) {
                        CytazoBannerAdInfo(this@BannerWorker_Nend, adNetworkKey, "")
                    } else {
                        CytazoRectangleAdInfo(this@BannerWorker_Nend, adNetworkKey, "")
                    }
                    adInfo.let {
                        // mediaTypeStatus is set before notifyLoadSuccess so receivers see Image.
                        it.mediaTypeStatus = AdNetworkWorkerCommon.MediaType.Image.name
                        notifyLoadSuccess(it)
                    }

                    // 読み込み完了
                    setMIsLoading(true)
                }

                override fun onFailedToReceiveAd(nendAdView: NendAdView) {
                    // The nend error message is both sent and passed to listeners; mIsLoading
                    // stays false, as loadNendAd left it.
                    val nendError = nendAdView.nendError

                    // 読み込み失敗
                    sendLoadFail(adNetworkKey, errorMessage = nendError.message)
                    notifyLoadFail(AdNetworkError(adNetworkKey, errorMessage = nendError.message))

                    LogUtil.debug("cytazo", "${getLogTag()}: NendAdInformationListener.onFailedToReceiveAd errorMessage=${nendError.message}")
                }

                override fun onClick(nendAdView: NendAdView) {
                    LogUtil.debug("cytazo", "${getLogTag()}: NendAdInformationListener.onClick")
                    notifyClick()
                }

                override fun onDismissScreen(nendAdView: NendAdView) {
                    LogUtil.debug("cytazo", "${getLogTag()}: NendAdInformationListener.onDismissScreen")
                }

                override fun onInformationButtonClick(nendAdView: NendAdView) {
                    LogUtil.debug("cytazo", "${getLogTag()}: NendAdInformationListener.onInformationButtonClick")
                }
            }
        }

        return nendAdInformationListener
    }

    companion object
}
