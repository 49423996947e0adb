/*
 * Wraps one rewarded-video ad and reports its lifecycle to Dart over the MethodChannel, tagging
 * each event with this instance's number and appId. createReward() must run first, while the
 * plugin has an activity; it destroys any earlier ad and attaches the lazily built listener.
 * loadWithTimeout(), sendPreparedState() and play() then act on that ad, and do nothing or report
 * false while none exists. dispose() destroys the ad and drops the listener.
 */
package cytazo

import io.flutter.plugin.common.MethodChannel
import jp.tjkapp.adfurikunsdk.moviereward.CytazoMovieError
import jp.tjkapp.adfurikunsdk.moviereward.CytazoMovieReward
import jp.tjkapp.adfurikunsdk.moviereward.CytazoMovieRewardListener
import jp.tjkapp.adfurikunsdk.moviereward.MovieRewardData

class MovieRewardAd(var number: Int, val appId: String, val channel: MethodChannel) {

    private var reward: CytazoMovieReward? = null
    /**
     * Built on first read, so after dispose() clears it the next createReward() attaches a fresh
     * listener object.
     */
    var rewardListener: CytazoMovieRewardListener? = null
        private set
        get() { if (field == null) field = object : CytazoMovieRewardListener {
            // A null network key is sent as an empty string, as in the other playback events.
            override fun onAdClose(data: MovieRewardData) {
                channel.invokeMethod("onAdClose",
                    CytazoUtils.instance.buildEventMap(number, appId, data.adnetworkKey ?: ""))
            }
            override fun onFailedPlaying(data: MovieRewardData, error: CytazoMovieError?) {
                channel.invokeMethod("onFailedPlaying",
                    CytazoUtils.instance.buildEventMap(number, appId, data.adnetworkKey ?: "", null, null,
                        null, error?.adNetworkErrorList))
            }
            override fun onFinishedPlaying(data: MovieRewardData) {
                channel.invokeMethod("onFinishedPlaying",
                    CytazoUtils.instance.buildEventMap(number, appId, data.adnetworkKey ?: ""))
            }
            override fun onStartPlaying(data: MovieRewardData) {
                channel.invokeMethod("onStartPlaying",
                    CytazoUtils.instance.buildEventMap(number, appId, data.adnetworkKey ?: ""))
            }
            // With no error object, errorCode is sent as 0 and the network error list as null.
            override fun onPrepareFailure(error: CytazoMovieError?) {
                channel.invokeMethod("onPrepareFailure",
                    CytazoUtils.instance.buildEventMap(number, appId, null, null, null,
                        error?.errorCode ?: 0, error?.adNetworkErrorList))
            }
            override fun onPrepareSuccess(isMovie: Boolean) {
                channel.invokeMethod("onPrepareSuccess",
                    CytazoUtils.instance.buildEventMap(number, appId))
            }
        } // field

        return field
    } // rewardListener

    fun dispose() {
        reward?.onDestroy()
        reward = null
        // Only a later createReward() gives this wrapper an ad again; until then the other calls
        // do nothing.
        rewardListener = null
    } // dispose()

    fun createReward() {
        // With no activity nothing changes, and any existing ad stays in place.
        CytazoFlutterPlugin.activity?.let { activity ->
            reward?.onDestroy()
            reward = CytazoMovieReward(appId, activity).also { reward ->
                reward.setCytazoMovieRewardListener(rewardListener)
            }
        }
    } // createReward()

    fun loadWithTimeout(timeout: Int) {
        // A timeout of zero or less means a plain load. Nothing happens until createReward() has
        // created a reward.
        if (timeout > 0) {
            reward?.loadWithTimeout(timeout)
        } else {
            reward?.load()
        }
    } // loadWithTimeout()

    fun sendPreparedState(result: MethodChannel.Result) {
        // Answers false when no ad has been created yet.
        result.success(reward?.isPrepared ?: false)
    } // sendPreparedState()

    fun play(customParams: HashMap<String, String>?) {
        reward?.play(customParams)
    } // play()

} // class MovieRewardAd()
