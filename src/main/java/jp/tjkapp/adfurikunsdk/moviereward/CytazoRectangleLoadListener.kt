package jp.tjkapp.adfurikunsdk.moviereward

interface CytazoRectangleLoadListener {
    fun onRectangleLoadFinish(info: CytazoRectangleAdInfo?, tag: String?)
    fun onRectangleLoadError(error: CytazoMovieError?, tag: String?)
}
