package jp.tjkapp.adfurikunsdk.moviereward

/**
 * App callbacks for a shown rectangle: start, finish with a success flag, failure and click, each
 * tagged with the app id.
 */
interface CytazoRectangleVideoListener {
    fun onRectangleViewClicked(appId: String?)
    fun onRectangleViewPlayFail(appId: String?, error: CytazoMovieError?)
    fun onRectangleViewPlayFinish(appId: String?, isSuccess: Boolean)
    fun onRectangleViewPlayStart(appId: String?)
}
