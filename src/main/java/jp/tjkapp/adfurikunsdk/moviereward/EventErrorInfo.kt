/*
 * Immutable error record: a type, a numeric code and an optional message.
 */
package jp.tjkapp.adfurikunsdk.moviereward

class EventErrorInfo(val type: String, val code: Int, val message: String?)
