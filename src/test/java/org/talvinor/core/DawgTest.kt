/*
 * Loads the dictionary shipped in the app assets and checks that tierOf tells core words, derived
 * words and non-words apart. It also checks that load refuses a corrupted magic or version byte.
 */
package org.talvinor.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import java.io.File

class DawgTest {

    private val bytes = File("src/main/assets/talvinor.dawg").readBytes()

    @Test
    fun shippedDictionaryKnowsWordsByTier() {
        val dawg = Dawg.load(bytes)
        assertEquals(Dawg.TIER_CORE, dawg.tierOf("বাংলা"))
        assertEquals(Dawg.TIER_DERIVED, dawg.tierOf("বাংলার"))
        // A prefix of words is no word, nor is a letter outside the alphabet.
        assertEquals(Dawg.TIER_NONE, dawg.tierOf("বাং"))
        assertEquals(Dawg.TIER_NONE, dawg.tierOf("বাংলাx"))
    }

    @Test
    fun refusesABadMagicAndAnotherVersion() {
        // Zeroing byte 0 must fail the magic check, and setting byte 4 to 2 must fail the version
        // check.
        assertThrows(IllegalArgumentException::class.java) { Dawg.load(bytes.copyOf().also { it[0] = 0 }) }
        assertThrows(IllegalArgumentException::class.java) { Dawg.load(bytes.copyOf().also { it[4] = 2 }) }
    }
}
