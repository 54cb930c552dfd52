package org.talvinor.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class BanglaTest {

    @Test
    fun normalizeAndLookupKeyGiveOneSpelling() {
        assertEquals("\u09DC", Bangla.normalize("\u09A1\u09BC"))
        assertEquals("\u09DF", Bangla.normalize("\u09AF\u09BC"))
        assertEquals("কো", Bangla.normalize("ক\u09C7\u200C\u09BE"))
        assertEquals("কৌ", Bangla.normalize("ক\u09C7\u200C\u09D7"))
        assertEquals("আম", Bangla.normalize("অ\u09BEম"))
        assertEquals("ক্ষ", Bangla.normalize("ক\u09CD\u09CDষ"))
        // Joiners stay in the normal form and leave the key.
        assertEquals("ক\u200Dষ", Bangla.normalize("ক\u200Dষ"))
        assertEquals("কষ", Bangla.lookupKey("ক\u200Dষ\u200C"))
    }

    @Test
    fun tokenizeSplitsOnDigitsDandasAndSymbolsAndTrimsHasantsAndJoiners() {
        val tokens = Bangla.tokenize("১২৩ আমি।তুমি ৳৫ ্কথা্ \u200Dবই\u200C ্\u200C")
        assertEquals(
            listOf(Bangla.Token("আমি", 4, 7), Bangla.Token("তুমি", 8, 12), Bangla.Token("কথা", 17, 20), Bangla.Token("বই", 23, 25)),
            tokens,
        )
    }

    @Test
    fun isWellFormedFollowsTheClusterRules() {
        for (word in listOf("ক্ষ", "কং", "ক\u200Cা", "\u09CEক", "অংশ")) assertTrue(word, Bangla.isWellFormed(word))
        // A leading sign or joiner, sign after sign, sign after a vowel, a modifier after a hasant,
        // a hasant after a vowel sign, and a trailing hasant.
        for (word in listOf("াক", "\u200Dক", "কাা", "অি", "ক্ং", "কা্ষ", "ক্")) assertFalse(word, Bangla.isWellFormed(word))
    }
}
