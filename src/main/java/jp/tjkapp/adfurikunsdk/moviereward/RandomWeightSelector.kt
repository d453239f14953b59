package jp.tjkapp.adfurikunsdk.moviereward

import java.util.Random

/**
 * Draws entries one after another with a chance proportional to their weight.
 */
class RandomWeightSelector {
    class Entity(val key: String, val weight: Int, val userdata: Any?)

    private val entities = ArrayList<Entity>()
    private val random = Random()

    val entityCount: Int
        get() = entities.size

    fun add(key: String, weight: Int, userdata: Any?) {
        entities.add(Entity(key, weight, userdata))
    }

    /**
     * All entries in drawn order. Entries of weight 0 or less are never drawn and come last.
     */
    fun sortedList(): List<Entity>? {
        val rest = entities.filterTo(ArrayList()) { it.weight > 0 }
        val result = ArrayList<Entity>()
        while (rest.isNotEmpty()) {
            var r = random.nextInt(rest.sumOf { it.weight })
            val picked = rest.first { r -= it.weight; r < 0 }
            rest.remove(picked)
            result.add(picked)
        }
        entities.filterTo(result) { it.weight <= 0 }
        return result
    }
}
