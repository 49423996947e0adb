/*
 * Receives the result of a banner load, tagged with the app id.
 */
package jp.tjkapp.adfurikunsdk.moviereward

interface CytazoBannerLoadListener {
    fun onBannerLoadFinish(info: CytazoBannerAdInfo?, appId: String?)
    fun onBannerLoadError(error: CytazoMovieError?, appId: String?)
}
