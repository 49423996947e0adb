/*
 * Holds an app id with one ad network's key and name, all nullable.
 */
package jp.tjkapp.adfurikunsdk.moviereward

class MovieRewardData(val appId: String?, val adnetworkKey: String?, val adnetworkName: String?)
