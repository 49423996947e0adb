/*
 * Adds no members and is public, unlike its siblings; behaviour comes from BannerWorker_Vungle.
 */
package jp.tjkapp.adfurikunsdk.moviereward

class RectangleWorker_Vungle(adNetworkKey: String)
    : BannerWorker_Vungle(adNetworkKey) {
}
