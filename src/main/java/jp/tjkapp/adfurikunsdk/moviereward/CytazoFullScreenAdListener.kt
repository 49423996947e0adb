/*
 * Callbacks a full-screen ad front raises to the app, from preparing through playing to closing,
 * passing the playing network's data with each play event.
 */
package jp.tjkapp.adfurikunsdk.moviereward

/**
 * Events of a full-screen ad front; [D] is the data it hands on for the network that plays.
 */
interface CytazoFullScreenAdListener<D> {
    fun onPrepareSuccess(isMovie: Boolean)
    fun onPrepareFailure(error: CytazoMovieError?)
    fun onStartPlaying(data: D)
    fun onFinishedPlaying(data: D)
    fun onFailedPlaying(data: D, error: CytazoMovieError?)
    fun onAdClose(data: D)
}
