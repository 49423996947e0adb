/*
 * Draws keys at random in proportion to their weights, removing each entry once it is drawn.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import kotlin.random.Random

/**
 * Weighted random draw without replacement. Entries with a weight of 0 or less are never drawn.
 */
class RandomWeightSelector {
    class Entity(val key: String, val weight: Int, val userdata: Any?)

    private val entities = ArrayList<Entity>()

    fun add(key: String, weight: Int, userdata: Any?) {
        if (weight > 0) entities.add(Entity(key, weight, userdata))
    }

    fun nextEntity(): Entity? {
        val total = entities.sumOf { it.weight }
        if (total <= 0) return null
        // Example: weights A=3 and B=1 give a total of 4. An r of 0 to 2 picks A, while an r of 3
        // falls past A to 0 and picks B. An empty selector gives null.
        var r = Random.nextInt(total)
        for (entity in entities) {
            if (r < entity.weight) {
                entities.remove(entity)
                return entity
            }
            r -= entity.weight
        }
        return null
    }
}
