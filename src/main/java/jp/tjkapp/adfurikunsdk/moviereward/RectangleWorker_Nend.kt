/*
 * Adds no members, so all behaviour comes from BannerWorker_Nend, which it extends.
 */
package jp.tjkapp.adfurikunsdk.moviereward

internal class RectangleWorker_Nend(adNetworkKey: String)
    : BannerWorker_Nend(adNetworkKey) {
}
