/*
 * Turns any Fyber init status other than success into an init failure on the worker.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import com.fyber.inneractive.sdk.external.OnFyberMarketplaceInitializedListener

/**
 * Fyber SDK init result for one worker: a failed init is the worker's init failure.
 */
class FyberInitListener(private val worker: AdNetworkWorker_Fyber) : OnFyberMarketplaceInitializedListener {
    override fun onFyberMarketplaceInitialized(status: OnFyberMarketplaceInitializedListener.FyberInitStatus?) {
        LogUtil.debug("cytazo", "${worker.logTag}: onFyberMarketplaceInitialized $status")
        // A null status also counts as a failure, since only SUCCESSFULLY passes; on success
        // nothing is sent to the worker here.
        if (status != OnFyberMarketplaceInitializedListener.FyberInitStatus.SUCCESSFULLY) {
            worker.notifyInitFail("${worker.logTag}: init is failed. $status")
        }
    }
}
