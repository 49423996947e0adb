/*
 * Carries one network's error; the two-argument form keeps only the key and the message.
 */
package jp.tjkapp.adfurikunsdk.moviereward

/**
 * One ad network's load or play error.
 */
class AdNetworkError(
    val adNetworkKey: String?,
    val errorCode: Int? = null,
    val errorMessage: String? = null,
    val stateKey: String? = null
) {
    constructor(adNetworkKey: String?, msg: String?) : this(adNetworkKey, null, msg)
}
