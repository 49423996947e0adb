/*
 * Logs the Fyber init status under the worker's log tag; unlike FyberInitListener, it never
 * reports a failure, whatever the status.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import com.fyber.inneractive.sdk.external.OnFyberMarketplaceInitializedListener

/**
 * Fyber SDK init listener of the Fyber banner and rectangle worker: logs the init result; nothing
 * waits on it.
 */
internal class FyberBannerInitListener(private val worker: AdNetworkWorkerCommon) : OnFyberMarketplaceInitializedListener {
    override fun onFyberMarketplaceInitialized(status: OnFyberMarketplaceInitializedListener.FyberInitStatus?) {
        LogUtil.debug("cytazo", "${worker.logTag}: onFyberMarketplaceInitialized $status")
    }
}
