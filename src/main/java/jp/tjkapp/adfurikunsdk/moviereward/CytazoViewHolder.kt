/*
 * Holds a fixed, read-only pair of width and height.
 */
package jp.tjkapp.adfurikunsdk.moviereward

class CytazoViewHolder(val width: Int, val height: Int)
