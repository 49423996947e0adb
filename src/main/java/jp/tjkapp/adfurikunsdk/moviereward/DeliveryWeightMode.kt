/*
 * Enum of the three delivery weight modes: RANDOM, WATERFALL and HYBRID.
 */
package jp.tjkapp.adfurikunsdk.moviereward

enum class DeliveryWeightMode { RANDOM, WATERFALL, HYBRID }
