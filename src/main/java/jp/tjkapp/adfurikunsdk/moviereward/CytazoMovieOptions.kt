/*
 * Holds the privacy, region and sound settings that CytazoSdk's setters write, as process-wide
 * values that stay null until set.
 */
package jp.tjkapp.adfurikunsdk.moviereward

/**
 * Privacy and sound options set from the app; null means not set. Both the property and the
 * function form are called.
 */
object CytazoMovieOptions {
    var region: CytazoSdk.Region? = null

    /**
     * The JvmName on each getter keeps the generated property getter from clashing on the JVM with
     * the same-named function below.
     */
    @get:JvmName("isChildDirectedValue")
    var isChildDirected: Boolean? = null

    @get:JvmName("hasUserConsentValue")
    var hasUserConsent: Boolean? = null

    @get:JvmName("isGoogleFamiliesPolicyValue")
    var isGoogleFamiliesPolicy: Boolean? = null

    @get:JvmName("soundStatusValue")
    var soundStatus: CytazoSdk.Sound? = null

    fun isChildDirected(): Boolean? = isChildDirected

    fun getHasUserConsent(): Boolean? = hasUserConsent

    fun isGoogleFamiliesPolicy(): Boolean? = isGoogleFamiliesPolicy

    fun getSoundStatus(): CytazoSdk.Sound? = soundStatus
}
