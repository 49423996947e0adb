/*
 * Pairs a loaded FIVE native ad with its worker; getAdMainView returns null when no ad object is
 * held.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.view.View
import com.five_corp.ad.FiveAdNative

/**
 * A loaded FIVE custom-layout ad and the worker that loaded it. The FIVE workers have no view of
 * their own: the front shows the ad's main view from here, and the ad reports its events to the
 * listeners the worker gave it.
 */
class FiveParts(val adWorker: AdNetworkWorkerCommon?, val fiveAdNative: FiveAdNative?) {
    fun getAdMainView(): View? = fiveAdNative?.getAdMainView()
}
