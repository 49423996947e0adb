/*
 * Load results of the view ads: the base class keeps the worker, network key and slot, and the
 * subclasses only mark a result as banner or rectangle.
 */
package jp.tjkapp.adfurikunsdk.moviereward

/**
 * What a view ad worker loaded, handed to the front's load listener.
 */
open class CytazoNativeAdInfo(val adWorker: NativeAdWorker?, val adNetworkKey: String, val slotId: String?,
        val title: String? = null, val description: String? = null) {
    var mediaTypeStatus: String? = null

    /** FIVE's ad, whose view the front shows. */
    var parts: FiveParts? = null

    /**
     * For FIVE loads the title and description stay null, and the ad is handed on as parts.
     */
    constructor(adWorker: NativeAdWorker?, adNetworkKey: String, slotId: String?, parts: FiveParts?) :
            this(adWorker, adNetworkKey, slotId) {
        this.parts = parts
    }
}

class CytazoBannerAdInfo(adWorker: NativeAdWorker?, adNetworkKey: String, slotId: String?) :
        CytazoNativeAdInfo(adWorker, adNetworkKey, slotId)

class CytazoRectangleAdInfo(adWorker: NativeAdWorker?, adNetworkKey: String, slotId: String?, parts: FiveParts? = null) :
        CytazoNativeAdInfo(adWorker, adNetworkKey, slotId, parts)
