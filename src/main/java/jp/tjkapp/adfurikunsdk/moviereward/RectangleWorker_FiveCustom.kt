/*
 * Adds no members, so all behaviour comes from NativeAdWorker_FiveCustom, which it extends.
 */
package jp.tjkapp.adfurikunsdk.moviereward

internal open class RectangleWorker_FiveCustom(adNetworkKey: String)
    : NativeAdWorker_FiveCustom(adNetworkKey) {
}
