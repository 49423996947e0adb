/*
 * Adds no members, so all behaviour comes from BannerWorker_Zucks, which it extends.
 */
package jp.tjkapp.adfurikunsdk.moviereward

internal class RectangleWorker_Zucks(adNetworkKey: String)
    : BannerWorker_Zucks(adNetworkKey) {
}
