/*
 * Plain holder of an app id with one ad network's key and name.
 */
package jp.tjkapp.adfurikunsdk.moviereward

class AppOpenAdData(val appId: String?, val adnetworkKey: String?, val adnetworkName: String?)
