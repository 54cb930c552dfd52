package org.talvinor.core

import org.json.JSONArray
import org.json.JSONObject
import kotlin.math.ln

/**
 * The contextual error model: flags words that are valid on their own yet do
 * not fit *this* sentence, and names a sibling that does.
 *
 * It is loaded from JSON (see [load]): a phonetic-sibling index (which words
 * sound alike), a unigram frequency table, and a predecessor / successor
 * co-occurrence table. [reviewSequence] scores each word against its
 * alternatives in the sentence's context and reports only the decisive wins.
 */
class ContextModel private constructor(
    /** phonetic key → Bangla words that key together (incl. near-homophones). */
    private val sets: Map<String, List<String>>,
    /** unigram counts for the words that appear as siblings anywhere. */
    private val frequency: Map<String, Int>,
    /** left[word][predecessor] = co-occurrence count. */
    private val left: Map<String, Map<String, Int>>,
    /** right[word][successor] = co-occurrence count. */
    private val right: Map<String, Map<String, Int>>,
) {
    /** One contextual suspicion the model wants to report. */
    data class Finding(
        val index: Int,
        val word: String,
        val margin: Double  // support margin for the top candidate
    )

    /** Number of sibling sets (for diagnostics). */
    val size: Int get() = sets.size

    /** The other members of [word]'s sibling set (what it could be mistyped as). */
    private fun siblingsOf(word: String): List<String> {
        // Both steps are needed: folding can map a word onto a set's key without the word being a
        // member, and such a word gets no alternatives.
        val group = sets[phoneticKey(word)] ?: return emptyList()
        if (word !in group) return emptyList()
        return group.filter { it != word }
    }

    private fun neighbour(store: Map<String, Map<String, Int>>, word: String, context: String): Int =
        store[word]?.get(context) ?: 0

    /**
     * A smoothed support score: a unigram prior plus neighbour co-occurrence,
     * each smoothed so unseen context never collapses the estimate to zero.
     */
    private fun score(word: String, prev: String, next: String): Double {
        // An unseen neighbour adds ln(0.25) ≈ -1.39. Example: a typed word with count 999 and no
        // neighbour counts scores 0.25·ln 1000 − 2.77 ≈ −1.05. An alternative with count 99 and a
        // left count of 3 scores 1.15 + ln 3.25 − 1.39 ≈ 0.94. The margin of about 1.99 is below
        // MIN_MARGIN.
        return PRIOR_WEIGHT * ln((frequency[word] ?: 0) + 1.0) +
            ln(neighbour(left, word, prev) + SMOOTHING) +
            ln(neighbour(right, word, next) + SMOOTHING)
    }

    /**
     * The best contextual correction of [word] in its neighbours, or null if
     * none decisively wins. [prev]/[next] may be empty at the sentence edges.
     */
    fun review(word: String, prev: String, next: String): Pair<String, Double>? {
        val alternatives = siblingsOf(word)
        if (alternatives.isEmpty()) return null

        val base = score(word, prev, next)
        var best: String? = null
        var bestMargin = Double.NEGATIVE_INFINITY
        for (alt in alternatives) {
            // Require real neighbour evidence for the alternative; never trust
            // a margin that only the ubiquitous word's own prior produces.
            if (neighbour(left, alt, prev) + neighbour(right, alt, next) < MIN_EVIDENCE) continue
            val margin = score(alt, prev, next) - base
            if (margin < MIN_MARGIN) continue
            // Because the comparison is strict, the earliest alternative in set order wins a tie.
            if (best == null || margin > bestMargin) {
                bestMargin = margin
                best = alt
            }
        }
        return best?.let { it to bestMargin }
    }

    /** All decisive contextual findings across [words], by position. */
    fun reviewSequence(words: List<String>): List<Finding> {
        val findings = ArrayList<Finding>()
        for (i in words.indices) {
            val prev = if (i > 0) words[i - 1] else ""
            val next = if (i + 1 < words.size) words[i + 1] else ""
            // Each position uses the typed neighbours, so a finding never changes the context seen
            // at a later position.
            val hit = review(words[i], prev, next) ?: continue
            // Finding.word holds the suggested alternative, not the typed word.
            findings.add(Finding(i, hit.first, hit.second))
        }
        return findings
    }

    companion object {
        // Tunable decision parameters; raising MIN_MARGIN trades recall for precision.
        private const val MIN_EVIDENCE = 2       // neighbour count floor for an alternative
        private const val MIN_MARGIN = 2.5       // support gap to overrule the typed word
        private const val PRIOR_WEIGHT = 0.25    // unigram prior weight (stops rare words winning)
        private const val SMOOTHING = 0.25

        /** Collapses sibilants / vowel-length / near-identical forms onto one key. */
        private val FOLD = mapOf(
            'শ' to 'স', 'ষ' to 'স',           // sibilants
            'ণ' to 'ন',
            'ী' to 'ি', 'ূ' to 'ু',            // vowel-sign length
            'ঈ' to 'ই', 'ঊ' to 'উ',            // vowel length
            'য' to 'জ', 'ঙ' to 'ং',            // palatal / velar-anusvara
        )

        /** The phonetic key shared by sibling words — the indexing function. */
        fun phoneticKey(word: String): String {
            val sb = StringBuilder(word.length)
            for (ch in word) sb.append(FOLD[ch] ?: ch)
            return sb.toString()
        }

        /**
         * Loads a model from its JSON form. Throws on a malformed or foreign file.
         */
        fun load(json: String): ContextModel {
            val root = JSONObject(json)
            require(root.getInt("version") == 1) { "context model version unsupported" }

            val sets = HashMap<String, List<String>>()
            val frequency = HashMap<String, Int>()
            val setArr = root.getJSONArray("sets")
            for (i in 0 until setArr.length()) {
                val obj = setArr.getJSONObject(i)
                val members = obj.getJSONArray("m")
                val counts = obj.getJSONArray("c")
                val list = ArrayList<String>(members.length())
                for (j in 0 until members.length()) {
                    val w = members.getString(j)
                    list.add(w)
                    // A word listed in several sets keeps the count from the last set read. A
                    // missing count becomes 0, which gives a prior of ln 1 = 0.
                    frequency[w] = counts.optInt(j, 0)
                }
                // The set is keyed by its first member's fold. A later set with the same key
                // replaces an earlier one. Members that fold to a different key can be suggested
                // but are never looked up.
                if (list.isNotEmpty()) sets[phoneticKey(list[0])] = list
            }

            return ContextModel(
                sets,
                frequency,
                readContexts(root, "left"),
                readContexts(root, "right"),
            )
        }

        private fun readContexts(root: JSONObject, key: String): Map<String, Map<String, Int>> {
            val out = HashMap<String, Map<String, Int>>()
            val obj = root.getJSONObject(key)
            for (word in obj.keys()) {
                val pairs = obj.getJSONArray(word)
                val inner = HashMap<String, Int>(pairs.length() * 2)
                for (k in 0 until pairs.length()) {
                    val pair = pairs.getJSONArray(k)
                    // A repeated context word overwrites its earlier count.
                    inner[pair.getString(0)] = pair.getInt(1)
                }
                out[word] = inner
            }
            return out
        }
    }
}
