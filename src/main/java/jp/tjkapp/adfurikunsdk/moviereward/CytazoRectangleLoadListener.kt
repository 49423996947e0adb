package jp.tjkapp.adfurikunsdk.moviereward

/**
 * App callbacks for a rectangle load's result, each tagged with the app id.
 */
interface CytazoRectangleLoadListener {
    fun onRectangleLoadFinish(info: CytazoRectangleAdInfo?, appId: String?)
    fun onRectangleLoadError(error: CytazoMovieError?, appId: String?)
}
