/*
 * App callbacks for a native load's result, each tagged with the app id.
 */
package jp.tjkapp.adfurikunsdk.moviereward

interface CytazoNativeAdLoadListener {
    fun onNativeAdLoadFinish(adInfo: CytazoNativeAdInfo?, appId: String?)
    fun onNativeAdLoadError(e: CytazoMovieError?, appId: String?)
}
