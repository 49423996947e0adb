/*
 * Bridges JavaScript console errors, alerts and confirms from a WebView to a Flutter
 * MethodChannel. Errors are sent one way. Alerts and confirms wait for the Dart side's answer,
 * which ResultCallback turns into confirm or cancel on the pending JsResult.
 */
package app.webview

import android.webkit.ConsoleMessage
import android.webkit.JsResult
import android.webkit.WebChromeClient
import android.webkit.WebView
import io.flutter.plugin.common.MethodChannel

class JsChromeClient(private val methodChannel: MethodChannel) : WebChromeClient() {
    override fun onConsoleMessage(consoleMessage: ConsoleMessage?): Boolean {
        // Only ERROR-level messages are forwarded, and null message or source fields become
        // "unknown" so the map never carries nulls there.
        if (consoleMessage?.messageLevel() == ConsoleMessage.MessageLevel.ERROR) methodChannel.invokeMethod(
            "onJsError", mapOf(
                "message" to (consoleMessage.message() ?: "unknown"),
                "line" to consoleMessage.lineNumber(),
                "url" to (consoleMessage.sourceId() ?: "unknown"),
            )
        )
        return super.onConsoleMessage(consoleMessage)
    }

    override fun onJsAlert(view: WebView?, url: String?, message: String?, result: JsResult?): Boolean {
        methodChannel.invokeMethod("onJsAlert", mapOf("message" to message), ResultCallback { value ->
            if (value) result?.confirm() else result?.cancel()
        })
        // Returning true tells the WebView that this client handles the dialog, so the page waits
        // until the callback confirms or cancels.
        return true
    }

    override fun onJsConfirm(view: WebView?, url: String?, message: String?, result: JsResult?): Boolean {
        methodChannel.invokeMethod("onJsConfirm", mapOf("message" to message), ResultCallback { value ->
            if (value) result?.confirm() else result?.cancel()
        })
        return true
    }

    /**
     * Reduces every outcome of a channel call to one Boolean. Only a Boolean true from success
     * confirms, while a non-Boolean reply, an error or a missing handler all cancel, so the
     * JsResult is always settled.
     */
    class ResultCallback(private val callback: (Boolean) -> Unit) : MethodChannel.Result {
        override fun success(result: Any?) {
            callback(if (result is Boolean) result else false)
        }

        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
            callback(false)
        }

        override fun notImplemented() {
            callback(false)
        }
    }
}
