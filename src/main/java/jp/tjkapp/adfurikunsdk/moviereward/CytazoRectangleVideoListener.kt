package jp.tjkapp.adfurikunsdk.moviereward

interface CytazoRectangleVideoListener {
    fun onRectangleViewClicked(tag: String?)
    fun onRectangleViewPlayFail(tag: String?, error: CytazoMovieError?)
    fun onRectangleViewPlayFinish(tag: String?, authentication: Boolean)
    fun onRectangleViewPlayStart(tag: String?)
}
