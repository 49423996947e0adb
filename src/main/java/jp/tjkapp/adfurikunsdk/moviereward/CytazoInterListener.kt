/*
 * Interstitial listener: the shared full-screen events plus click and start of showing.
 */
package jp.tjkapp.adfurikunsdk.moviereward

interface CytazoInterListener : CytazoFullScreenAdListener<InterData> {
    fun onClick(data: InterData)
    fun onStartShowing(data: InterData)
}
