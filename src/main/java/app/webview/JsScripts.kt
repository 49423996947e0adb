/*
 * Holds a fixed list of script sources that all() returns; it is empty here, so iterating it
 * yields nothing.
 */
package app.webview

/**
 * The scripts that PageWebViewClient injects into every page on start. None are shipped.
 */
object JsScripts {
    val scripts = Scripts(emptyList())

    class Scripts(private val sources: List<String>) {
        fun all(): Iterable<String> = sources
    }
}
