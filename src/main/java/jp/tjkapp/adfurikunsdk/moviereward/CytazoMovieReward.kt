/*
 * Rewarded-video front on the shared full-screen flow; isPrepared is true while a prepared worker
 * is held, and events go to the listener set here.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.app.Activity

class CytazoMovieReward(appId: String, activity: Activity) :
        CytazoFullScreenAd<MovieRewardData>(appId, activity, 1, false, "reward", ::MovieRewardData) {
    val isPrepared: Boolean
        get() = preparedWorker != null

    fun setCytazoMovieRewardListener(listener: CytazoMovieRewardListener?) {
        this.listener = listener
    }
}
