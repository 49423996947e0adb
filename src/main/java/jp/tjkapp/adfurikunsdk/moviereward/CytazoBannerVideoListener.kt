/*
 * Receives a banner's play start, its finish with a success flag, a play failure and a click, each
 * with the app id.
 */
package jp.tjkapp.adfurikunsdk.moviereward

interface CytazoBannerVideoListener {
    fun onBannerViewPlayStart(appId: String?)
    fun onBannerViewPlayFinish(appId: String?, isSuccess: Boolean)
    fun onBannerViewPlayFail(appId: String?, error: CytazoMovieError?)
    fun onBannerViewClicked(appId: String?)
}
