/*
 * Adds no members, so all behaviour comes from BannerWorker_Fyber, which it extends.
 */
package jp.tjkapp.adfurikunsdk.moviereward

internal class RectangleWorker_Fyber(adNetworkKey: String)
    : BannerWorker_Fyber(adNetworkKey) {
}
