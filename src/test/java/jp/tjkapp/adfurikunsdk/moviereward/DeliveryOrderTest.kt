/*
 * Checks three ways an ad order is built from ad network details: waterfall sorting by weight,
 * hybrid sorting that shuffles ties, and weighted random draws. info builds an AdInfo from triples
 * of key, weight and start impression time. It sets both language weights to the same value so the
 * order does not depend on locale.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DeliveryOrderTest {
    private fun info(vararg details: Triple<String, Int, Long>) = AdInfo(JSONObject().put("ad_network_details", JSONArray(details.map {
        JSONObject().put("ad_network_key", it.first).put("weight", JSONObject().put("ja", it.second).put("en", it.second))
            .put("start_impression_time", it.third)
    })))

    @Test
    fun waterfallPutsHigherWeightFirstAndEarlierStartOnTies() {
        val details = info(Triple("a", 1, 0), Triple("c", 2, 5), Triple("b", 3, 0), Triple("d", 2, 1)).adInfoDetailArray
        // The weights are 3, 2, 2 and 1. So b comes first, then the tied d and c ordered by start
        // time 1 before 5, and then a.
        assertEquals(listOf("b", "d", "c", "a"), Util.convertSameAdNetworkWeight(details).map { it.adNetworkKey })
    }

    @Test
    fun hybridPutsHigherWeightFirstAndShufflesTies() {
        val firsts = HashSet<String>()
        // b and c have equal weights, so each should lead at least once. A fair shuffle fails this
        // over 30 runs with a chance of 2 in 2^30.
        repeat(30) {
            val info = info(Triple("a", 1, 0), Triple("b", 5, 0), Triple("c", 5, 0))
            info.sortOnHybrid()
            val keys = info.adInfoDetailArray.map { it.adNetworkKey }
            assertEquals(setOf("b", "c"), keys.take(2).toSet())
            assertEquals("a", keys[2])
            firsts.add(keys[0])
        }
        assertEquals(setOf("b", "c"), firsts)
    }

    @Test
    fun randomDrawsByWeightAndDropsZeroWeights() {
        var heavyFirst = 0
        repeat(50) {
            val selector = RandomWeightSelector()
            selector.add("light", 1, "light")
            selector.add("heavy", 99, "heavy")
            selector.add("off", 0, "off")
            // nextEntity returns null once every entry with a positive weight has been drawn,
            // which ends the sequence. Each such entry is drawn once.
            val drawn = generateSequence { selector.nextEntity()?.userdata }.toList()
            assertEquals(setOf("light", "heavy"), drawn.toSet())
            assertEquals(2, drawn.size)
            if (drawn[0] == "heavy") heavyFirst++
        }
        // heavy holds 99 of the 100 total weight, so it should come first in almost all 50 runs.
        // The bound of 40 leaves room for chance.
        assertTrue(heavyFirst > 40)
    }
}
