/*
 * Adds no members, so all behaviour comes from BannerWorker_IronSource, which it extends.
 */
package jp.tjkapp.adfurikunsdk.moviereward

internal class RectangleWorker_IronSource(adNetworkKey: String)
    : BannerWorker_IronSource(adNetworkKey) {
}
