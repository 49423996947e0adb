/*
 * Adds no members, so all behaviour comes from BannerWorker_Pangle, which it extends.
 */
package jp.tjkapp.adfurikunsdk.moviereward

internal class RectangleWorker_Pangle(adNetworkKey: String)
    : BannerWorker_Pangle(adNetworkKey) {
}
