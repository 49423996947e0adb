/*
 * App callbacks for a shown native ad: start, finish with a success flag, failure and click, each
 * tagged with the app id.
 */
package jp.tjkapp.adfurikunsdk.moviereward

interface CytazoNativeAdVideoListener {
    fun onNativeAdViewClicked(appId: String?)
    fun onNativeAdViewPlayFail(appId: String?, e: CytazoMovieError?)
    fun onNativeAdViewPlayFinish(appId: String?, success: Boolean)
    fun onNativeAdViewPlayStart(appId: String?)
}
