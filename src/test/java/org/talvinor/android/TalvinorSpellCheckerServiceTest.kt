package org.talvinor.android

import android.view.textservice.SuggestionsInfo
import android.view.textservice.SuggestionsInfo.RESULT_ATTR_HAS_RECOMMENDED_SUGGESTIONS
import android.view.textservice.SuggestionsInfo.RESULT_ATTR_LOOKS_LIKE_GRAMMAR_ERROR
import android.view.textservice.SuggestionsInfo.RESULT_ATTR_LOOKS_LIKE_TYPO
import android.view.textservice.TextInfo
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TalvinorSpellCheckerServiceTest {

    private val session = Robolectric.buildService(TalvinorSpellCheckerService::class.java)
        .create().get().createSession().also { it.onCreate() }

    private fun SuggestionsInfo.words() = List(suggestionsCount) { getSuggestionAt(it) }

    @Test
    fun oneWordIsInTheDictionaryATypoOrNothing() {
        assertEquals(SuggestionsInfo.RESULT_ATTR_IN_THE_DICTIONARY,
            session.onGetSuggestions(TextInfo("বাংলা"), 5).suggestionsAttributes)

        val typo = session.onGetSuggestions(TextInfo("কারন"), 5)
        assertEquals(RESULT_ATTR_LOOKS_LIKE_TYPO or RESULT_ATTR_HAS_RECOMMENDED_SUGGESTIONS, typo.suggestionsAttributes)
        assertEquals("কারণ", typo.words().first())

        assertEquals(0, session.onGetSuggestions(null, 5).suggestionsAttributes)
    }

    @Test
    fun sentencesGetOneResultEachWithTheirErrors() {
        val results = session.onGetSentenceSuggestionsMultiple(
            arrayOf(TextInfo("আজকের দীন খুব সুন্দর", 7, 1), TextInfo("আমি কারন জানি", 8, 2), TextInfo("আমি জানি")), 3,
        )
        assertEquals(3, results.size)

        val context = results[0]!!
        assertEquals(1, context.suggestionsCount)
        assertEquals(6, context.getOffsetAt(0))
        assertEquals(3, context.getLengthAt(0))
        val slip = context.getSuggestionsInfoAt(0)
        assertEquals(RESULT_ATTR_LOOKS_LIKE_GRAMMAR_ERROR or RESULT_ATTR_HAS_RECOMMENDED_SUGGESTIONS, slip.suggestionsAttributes)
        assertEquals(listOf("দিন"), slip.words())
        assertEquals(7 to 1, slip.cookie to slip.sequence)

        val typo = results[1]!!
        assertEquals(1, typo.suggestionsCount)
        assertEquals(4, typo.getOffsetAt(0))
        assertEquals(4, typo.getLengthAt(0))
        val info = typo.getSuggestionsInfoAt(0)
        assertEquals(RESULT_ATTR_LOOKS_LIKE_TYPO or RESULT_ATTR_HAS_RECOMMENDED_SUGGESTIONS, info.suggestionsAttributes)
        assertEquals("কারণ", info.words().first())
        assertEquals(8 to 2, info.cookie to info.sequence)

        assertEquals(0, results[2]!!.suggestionsCount)
    }
}
