/*
 * Callbacks an app open front gives its user: the prepare outcome by placement id, then play
 * start, play failure and close with the ad data.
 */
package jp.tjkapp.adfurikunsdk.moviereward

interface CytazoAppOpenAdListener {
    fun onPrepareSuccess(placementId: String?)
    fun onPrepareFailure(placementId: String?, error: CytazoMovieError?)
    fun onStartPlaying(appOpenAdData: AppOpenAdData)
    fun onFailedPlaying(appOpenAdData: AppOpenAdData, error: CytazoMovieError?)
    fun onAdClose(appOpenAdData: AppOpenAdData)
}
