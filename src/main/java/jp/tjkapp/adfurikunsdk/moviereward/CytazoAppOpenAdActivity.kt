/*
 * Takes the worker left in sAdWorker, clears the slot and shows the worker's splash inside a new
 * FrameLayout. Show success, show failure and dismiss are passed back to the worker, and failure
 * or dismiss finishes the activity. With no worker or no splash handler it reports a play failure
 * when it has a worker, then finishes at once.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.app.Activity
import android.os.Bundle
import android.widget.FrameLayout
import com.mbridge.msdk.out.MBSplashShowListener
import com.mbridge.msdk.out.MBridgeIds

/**
 * Full-screen host for the Mintegral splash ad. The worker hands itself over in sAdWorker.
 */
class CytazoAppOpenAdActivity : Activity() {
    companion object {
        /**
         * Read once and cleared in onCreate, so a recreated activity finds null and finishes.
         */
        var sAdWorker: AppOpenAdWorker_Mintegral? = null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val worker = sAdWorker
        sAdWorker = null
        val splash = worker?.mbSplashHandler
        if (worker == null || splash == null) {
            worker?.notifyPlayFail(0, "no splash ad")
            finish()
            return
        }
        val container = FrameLayout(this)
        setContentView(container)
        splash.setSplashShowListener(object : MBSplashShowListener {
            override fun onShowSuccessed(ids: MBridgeIds?) {
                worker.notifyPlaySuccess()
            }

            override fun onShowFailed(ids: MBridgeIds?, message: String?) {
                worker.notifyPlayFail(0, message)
                finish()
            }

            override fun onDismiss(ids: MBridgeIds?, type: Int) {
                worker.onAdClose()
                finish()
            }
        })
        splash.show(container)
    }
}
