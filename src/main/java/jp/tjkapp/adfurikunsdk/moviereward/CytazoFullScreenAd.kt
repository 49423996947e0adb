/*
 * Connects the shared flow to AdNetworkWorker. startWorker gives each worker one shared listener
 * and inits it, after which the flow preloads. That listener sends load results back to the flow
 * and play events to the user listener as data that newData builds from appId and the worker's
 * network key and name. Play failure and close first free the flow's play gate and then notify the
 * user.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.app.Activity

/**
 * Front of the full-screen ads, reward and interstitial, on the shared flow. Its workers come
 * from [AdNetworkWorker.createWorker] and learn from [isInterstitial] which front they serve;
 * [newData] builds the data its listener gets for the worker that plays.
 */
abstract class CytazoFullScreenAd<D>(appId: String, private val activity: Activity, adType: Int,
        private val isInterstitial: Boolean, logName: String, private val newData: (String?, String?, String?) -> D) :
        CytazoAdFlow<AdNetworkWorker>(appId, activity, adType, logName) {
    /**
     * Can be null, in which case prepare and play events are dropped.
     */
    protected var listener: CytazoFullScreenAdListener<D>? = null

    private val workerListener = object : AdNetworkWorker.WorkerListener {
        override fun onLoadSuccess(adNetworkKey: String?) = this@CytazoFullScreenAd.onLoadSuccess(adNetworkKey)

        override fun onLoadFail(error: AdNetworkError?) = this@CytazoFullScreenAd.onLoadFail(error)

        override fun onStartPlaying(worker: AdNetworkWorker) {
            listener?.onStartPlaying(data(worker))
        }

        override fun onFinishedPlaying(worker: AdNetworkWorker) {
            listener?.onFinishedPlaying(data(worker))
        }

        override fun onFailedPlaying(worker: AdNetworkWorker, movieError: CytazoMovieError?) {
            onPlayFailed()
            listener?.onFailedPlaying(data(worker), movieError)
        }

        override fun onAdClose(worker: AdNetworkWorker) {
            onPlayClosed()
            listener?.onAdClose(data(worker))
        }
    }

    /**
     * Built fresh for each event from the worker that raised it.
     */
    private fun data(worker: AdNetworkWorker) = newData(appId, worker.getAdNetworkKey(), worker.getAdNetworkName())

    override fun createWorker(adNetworkKey: String): AdNetworkWorker? = AdNetworkWorker.createWorker(adNetworkKey)

    override fun startWorker(target: AdNetworkWorker, detail: AdInfoDetail) {
        target.workerListener = workerListener
        target.init(detail, getInfo, appId, userAgent, isInterstitial)
    }

    override fun onPrepareSuccess() {
        listener?.onPrepareSuccess(true)
    }

    override fun onPrepareFailure(error: CytazoMovieError) {
        listener?.onPrepareFailure(error)
    }

    /**
     * Plays with the activity given at construction, not with one passed at play time.
     */
    fun play(customParams: HashMap<String, String>?) = playPrepared(activity, customParams)

    fun onDestroy() = destroy()
}
