package org.talvinor.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.File

class SpellCheckerTest {

    private val checker = SpellChecker(
        Dawg.load(File("src/main/assets/talvinor.dawg").readBytes()),
        ContextModel.load(File("src/main/assets/context.json").readText()),
    )

    private fun best(word: String): Pair<String, Double> {
        val found = checker.suggest(word)
        assertEquals(found.sortedBy { it.cost }, found)
        return found.first().let { it.word to it.cost }
    }

    @Test
    fun eachSuggestionPassFindsItsWordCheapestFirst() {
        // Symbol rewrite খ → ক্ষ.
        assertEquals("ক্ষমা" to 0.4, best("খমা"))
        // Symbol rewrite য়ি → ই, typed with a precomposed ya.
        assertEquals("যাই" to 0.4, best("যা\u09DF\u09BF"))
        // Conjunct rewrites: a reph, a ya-phala, a dropped hasanta with its consonant.
        assertEquals("ধর্ম" to 0.55, best("ধম"))
        assertEquals("বিদ্যা" to 0.55, best("বিদা"))
        assertEquals("কর্ম" to 0.55, best("কর্ম্ম"))
        // Weighted edit: a homophone, a dropped vowel sign, an adjacent swap.
        assertEquals("কারণ" to 0.25, best("কারন"))
        assertEquals("বাংলা" to 0.7, best("বাংল"))
        assertEquals("বাংলা" to 0.9, best("বাংাল"))
        // A near pair: র where the dictionary has the nukta letter ড়.
        assertEquals("প\u09DCা" to 0.5, best("পরা"))
        // The input itself is never offered, even when it is a word.
        val forWord = checker.suggest("দিন").map { it.word }
        assertFalse("দিন" in forWord)
        assertTrue("দীন" in forWord)
    }

    @Test
    fun checkGivesReasonsAtOffsetsIntoTheOriginalText() {
        // The decomposed nukta letter is longer than its key; offsets still index the text.
        val errors = checker.check("পড\u09BCি, ১২ কারন। কাা")
        assertEquals(listOf(Triple("কারন", 9, 13), Triple("কাা", 15, 18)), errors.map { Triple(it.word, it.start, it.end) })
        assertEquals(listOf(ErrorReason.UNKNOWN, ErrorReason.MALFORMED), errors.map { it.reason })
        assertEquals("কারণ", errors[0].suggestions.first().word)
        assertTrue(checker.check("কারন", withSuggestions = false).single().suggestions.isEmpty())
    }

    @Test
    fun userWordsAreNeitherMisspeltNorContextSlips() {
        assertEquals(ErrorReason.CONTEXT, checker.check("আজকের দীন খুব").single().reason)
        checker.addUserWord("দীন")
        checker.addUserWord("কা\u200Cরন")
        assertTrue(checker.isCorrect("কারন"))
        assertEquals(emptyList<SpellError>(), checker.check("আজকের দীন খুব, কারন"))
    }
}
