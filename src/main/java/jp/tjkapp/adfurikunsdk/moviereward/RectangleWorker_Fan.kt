package jp.tjkapp.adfurikunsdk.moviereward

// Facebook: 6016, 6040, 6041
internal open class RectangleWorker_Fan(adNetworkKey: String) : NativeAdWorker_Fan(adNetworkKey) {
}
