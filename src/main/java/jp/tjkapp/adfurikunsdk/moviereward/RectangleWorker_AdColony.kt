package jp.tjkapp.adfurikunsdk.moviereward

// AdColony: 6002
internal class RectangleWorker_AdColony(adNetworkKey: String): BannerWorker_AdColony(adNetworkKey) {
}
