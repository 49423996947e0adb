/*
 * Adds no members, so all behaviour comes from BannerWorker_Mintegral, which it extends.
 */
package jp.tjkapp.adfurikunsdk.moviereward

internal class RectangleWorker_Mintegral(adNetworkKey: String)
    : BannerWorker_Mintegral(adNetworkKey) {
}
