/*
 * Calls the spell checker service's session directly, with no framework binding: the session comes
 * from a created service, and its onCreate is run by hand before any request. Single words are
 * judged by their attribute flags and first suggestion. Sentence batches are judged by each
 * error's offset and length within its sentence, its flags and first suggestion, and the cookie
 * and sequence carried over from its TextInfo.
 */
package org.talvinor.android

import android.Manifest
import android.content.Intent
import android.service.textservice.SpellCheckerService
import android.view.textservice.SentenceSuggestionsInfo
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
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class TalvinorSpellCheckerServiceTest {

    private val session = Robolectric.buildService(TalvinorSpellCheckerService::class.java)
        .create().get().createSession().also { it.onCreate() }

    private fun SuggestionsInfo.words() = List(suggestionsCount) { getSuggestionAt(it) }

    @Test
    fun manifestDeclaresTheSpellChecker() {
        val context = RuntimeEnvironment.getApplication()
        // single() fails unless exactly one declared service answers the spell checker interface.
        val service = context.packageManager.queryIntentServices(Intent(SpellCheckerService.SERVICE_INTERFACE), 0).single().serviceInfo
        assertEquals(TalvinorSpellCheckerService::class.java.name, service.name)
        assertEquals(Manifest.permission.BIND_TEXT_SERVICE, service.permission)
    }

    @Test
    fun oneWordIsInTheDictionaryATypoOrNothing() {
        assertEquals(SuggestionsInfo.RESULT_ATTR_IN_THE_DICTIONARY,
            session.onGetSuggestions(TextInfo("বাংলা"), 5).suggestionsAttributes)

        val typo = session.onGetSuggestions(TextInfo("কারন"), 5)
        assertEquals(RESULT_ATTR_LOOKS_LIKE_TYPO or RESULT_ATTR_HAS_RECOMMENDED_SUGGESTIONS, typo.suggestionsAttributes)
        assertEquals("কারণ", typo.words().first())

        // A null TextInfo yields a result with zero attributes rather than an exception.
        assertEquals(0, session.onGetSuggestions(null, 5).suggestionsAttributes)
    }

    private fun assertOneError(
        result: SentenceSuggestionsInfo, offset: Int, length: Int, kind: Int, suggestion: String, cookie: Int, sequence: Int,
    ) {
        // This asserts exactly one error span, at the given offset and length.
        assertEquals(listOf(offset to length), List(result.suggestionsCount) { result.getOffsetAt(it) to result.getLengthAt(it) })
        val info = result.getSuggestionsInfoAt(0)
        assertEquals(kind or RESULT_ATTR_HAS_RECOMMENDED_SUGGESTIONS, info.suggestionsAttributes)
        assertEquals(suggestion, info.words().first())
        assertEquals(cookie to sequence, info.cookie to info.sequence)
    }

    @Test
    fun sentencesGetOneResultEachWithTheirErrors() {
        val results = session.onGetSentenceSuggestionsMultiple(
            arrayOf(TextInfo("আজকের দীন খুব সুন্দর", 7, 1), TextInfo("আমি কারন জানি", 8, 2), TextInfo("আমি জানি")), 3,
        )
        // There is one result per sentence, including the sentence with no errors.
        assertEquals(3, results.size)

        // দীন starts at 6 and is 3 long, because আজকের has five characters and a space follows it.
        assertOneError(results[0]!!, 6, 3, RESULT_ATTR_LOOKS_LIKE_GRAMMAR_ERROR, "দিন", 7, 1)
        // কারন starts at 4 and is 4 long, because আমি has three characters and a space follows it.
        assertOneError(results[1]!!, 4, 4, RESULT_ATTR_LOOKS_LIKE_TYPO, "কারণ", 8, 2)
        assertEquals(0, results[2]!!.suggestionsCount)
    }
}
