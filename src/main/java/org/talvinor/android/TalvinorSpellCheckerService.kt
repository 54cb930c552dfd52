/*
 * Connects Android's text services framework to the Bangla engine. Each session answers
 * single-word requests through checkWord and sentence requests through checkSentence. checkWord
 * normalizes the word with Bangla.lookupKey and tests it against the engine. On a miss it fetches
 * suggestions and labels the word unknown or malformed by its glyph structure. checkSentence turns
 * each engine error into a character range plus a SuggestionsInfo, and both paths build their
 * flags through attributesFor.
 */
package org.talvinor.android

import android.os.Build
import android.service.textservice.SpellCheckerService
import android.view.textservice.SentenceSuggestionsInfo
import android.view.textservice.SuggestionsInfo
import android.view.textservice.TextInfo

import org.talvinor.core.Bangla
import org.talvinor.core.ErrorReason

/**
 * A [SpellCheckerService] that serves Bangla spelling checks and suggestions.
 */
class TalvinorSpellCheckerService : SpellCheckerService() {

    override fun createSession(): Session = TalvinorSession()

    private inner class TalvinorSession : Session() {

        override fun onCreate() {
            // The returned engine is discarded here; every check method calls Engine.get again
            // itself.
            Engine.get(applicationContext)
        }

        override fun onGetSuggestions(textInfo: TextInfo?, suggestionsLimit: Int): SuggestionsInfo {
            // A null TextInfo or null text gets attributes 0, which is neither in-dictionary nor a
            // typo.
            val text = textInfo?.text ?: return empty()
            return checkWord(text, suggestionsLimit)
        }

        override fun onGetSentenceSuggestionsMultiple(
            textInfos: Array<out TextInfo>?,
            suggestionsLimit: Int,
        ): Array<SentenceSuggestionsInfo?> {
            if (textInfos == null) return arrayOfNulls<SentenceSuggestionsInfo>(0)
            // Results keep the request order: one SentenceSuggestionsInfo per TextInfo.
            return Array(textInfos.size) { i -> checkSentence(textInfos[i], suggestionsLimit) }
        }

        /**
         * Produces one [SuggestionsInfo] per flagged error, mapped to its
         * character range within the sentence.
         */
        private fun checkSentence(info: TextInfo, limit: Int): SentenceSuggestionsInfo {
            val text = info.text ?: return SentenceSuggestionsInfo(
                emptyArray(), intArrayOf(), intArrayOf(),
            )
            val engine = Engine.get(applicationContext)
            val errors = engine.check(text, false)
            if (errors.isEmpty()) return SentenceSuggestionsInfo(
                emptyArray(), intArrayOf(), intArrayOf(),
            )

            val infos = ArrayList<SuggestionsInfo>(errors.size)
            val starts = IntArray(errors.size)
            val lengths = IntArray(errors.size)
            errors.forEachIndexed { i, err ->
                starts[i] = err.start
                // The range is stored as a start and a length, so an error spanning 4..9 becomes
                // start 4, length 5.
                lengths[i] = err.end - err.start
                // CONTEXT errors reuse the suggestions carried by the error itself. Other reasons
                // query the engine with the flagged word, asking for at least one suggestion even
                // when the limit is 0.
                val sugs: List<String> = when (err.reason) {
                    ErrorReason.CONTEXT -> err.suggestions.map { it.word }
                    else -> engine.suggest(err.word, maxOf(1, limit)).map { it.word }
                }
                val si = SuggestionsInfo(
                    attributesFor(err.reason, sugs.isNotEmpty()),
                    sugs.toTypedArray(),
                )
                // Copies the request's cookie and sequence so the framework can match this result
                // to its request.
                si.setCookieAndSequence(info.cookie, info.sequence)
                infos.add(si)
            }
            return SentenceSuggestionsInfo(infos.toTypedArray(), starts, lengths)
        }

        /** Checks a single word for `onGetSuggestions`. */
        private fun checkWord(word: String, limit: Int): SuggestionsInfo {
            val engine = Engine.get(applicationContext)
            val key = Bangla.lookupKey(word)
            // Input made only of joiners reduces to an empty key, so it is reported as correctly
            // spelled.
            if (key.isEmpty()) return inDictionary()
            if (engine.isCorrect(key)) return inDictionary()
            val suggestions = engine.suggest(key, maxOf(1, limit)).map { it.word }
            // Both reasons end in the same typo attribute, because attributesFor treats them
            // alike.
            val reason = if (Bangla.isWellFormed(key)) ErrorReason.UNKNOWN
                else ErrorReason.MALFORMED
            return SuggestionsInfo(attributesFor(reason, suggestions.isNotEmpty()), suggestions.toTypedArray())
        }

        private fun attributesFor(reason: ErrorReason, hasSuggestions: Boolean): Int {
            val base = when (reason) {
                // The grammar-error attribute only exists from API level 31 (S); older devices
                // report context errors as typos.
                ErrorReason.CONTEXT -> if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                    SuggestionsInfo.RESULT_ATTR_LOOKS_LIKE_GRAMMAR_ERROR
                else
                    SuggestionsInfo.RESULT_ATTR_LOOKS_LIKE_TYPO
                ErrorReason.UNKNOWN, ErrorReason.MALFORMED ->
                    SuggestionsInfo.RESULT_ATTR_LOOKS_LIKE_TYPO
            }
            // For example, UNKNOWN with suggestions gives LOOKS_LIKE_TYPO or
            // HAS_RECOMMENDED_SUGGESTIONS, while without suggestions only the typo bit is set.
            return base or if (hasSuggestions) SuggestionsInfo.RESULT_ATTR_HAS_RECOMMENDED_SUGGESTIONS else 0
        }

        /** Result for a correctly spelled word. */
        private fun inDictionary(): SuggestionsInfo =
            SuggestionsInfo(SuggestionsInfo.RESULT_ATTR_IN_THE_DICTIONARY, emptyArray())

        private fun empty(): SuggestionsInfo =
            SuggestionsInfo(0, emptyArray())
    }
}
