/*
 * Interstitial front on the shared full-screen flow; it counts as prepared while a prepared worker
 * is held, and events go to the listener set here.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.app.Activity

class CytazoInter(appId: String, activity: Activity) :
        CytazoFullScreenAd<InterData>(appId, activity, 2, true, "interstitial", ::InterData) {
    fun isPrepared(): Boolean = preparedWorker != null

    fun setCytazoInterListener(listener: CytazoInterListener?) {
        this.listener = listener
    }
}
