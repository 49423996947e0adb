/*
 * Holds an app id and one ad network's key and name, all nullable.
 */
package jp.tjkapp.adfurikunsdk.moviereward

class InterData(val appId: String?, val adnetworkKey: String?, val adnetworkName: String?)
