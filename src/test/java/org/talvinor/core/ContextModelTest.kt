/*
 * Loads a tiny model from inline JSON, with one confusable pair, prior counts and neighbour counts
 * on each side. The tests check that load refuses another version and that review flags a word
 * only on enough neighbour evidence with a decisive margin.
 */
package org.talvinor.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test

class ContextModelTest {

    private val model = ContextModel.load(
        """{"version": 1, "sets": [{"m": ["দিন", "দীন"], "c": [999, 9]}],
            "left": {"দীন": [["গরিব", 3]], "দিন": [["ভালো", 1]]}, "right": {"দীন": [["মানুষ", 3]]}}""",
    )

    @Test
    fun refusesAnotherVersion() {
        assertThrows(IllegalArgumentException::class.java) {
            ContextModel.load("""{"version": 2, "sets": [], "left": {}, "right": {}}""")
        }
    }

    @Test
    fun reviewNeedsNeighbourEvidenceAndADecisiveMargin() {
        // Margin about 1.4: the common word's prior holds against one neighbour.
        assertNull(model.review("দিন", "গরিব", ""))
        // Margin about 2.8, but one neighbour count is too little evidence.
        assertNull(model.review("দীন", "ভালো", ""))
        val (word, margin) = model.review("দিন", "গরিব", "মানুষ")!!
        assertEquals("দীন", word)
        // Matching neighbours on both sides swap the word to দীন, and reviewSequence reports index
        // 1, the middle word.
        assertEquals(3.98, margin, 0.01)
        assertEquals(listOf(1), model.reviewSequence(listOf("গরিব", "দিন", "মানুষ")).map { it.index })
    }
}
