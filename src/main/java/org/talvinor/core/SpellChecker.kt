package org.talvinor.core

import kotlin.math.min

/**
 * Spellchecker = dictionary + symbol-aware quick-fix + context model.
 *
 * [check] walks the input, flags dictionary misses, and decides a [ErrorReason]:
 * MALFORMED when the lookup key is not well-formed, UNKNOWN otherwise, and
 * CONTEXT for tokens the context model flags.
 *
 * [suggest] collects candidates from three passes:
 *   1. symbol rewrites — cost 0.4;
 *   2. conjunct rewrites around a hasanta / reph / phala — cost 0.55;
 *   3. fuzzy weighted-edit — cost up to ceilingFor(len).
 * Candidates of tier 0 and the input itself are never suggested.
 */
class SpellChecker(
    private val dawg: Dawg,
    private val contextModel: ContextModel? = null,
    private val maxSuggestions: Int = 7,
) {
    /** Words the user explicitly added. */
    private val userWords = HashSet<String>()

    fun addUserWord(word: String) {
        val key = Bangla.lookupKey(word)
        if (key.isNotEmpty()) userWords += key
    }

    /** True when the lookup key of [word] is empty, a user word, or in the DAWG. */
    fun isCorrect(word: String): Boolean {
        val key = Bangla.lookupKey(word)
        // An empty key counts as correct, so such tokens are never flagged.
        return key.isEmpty() || key in userWords || dawg.has(key)
    }

    /**
     * Walk [text], return list of errors in order.
     * CONTEXT detection runs a single ContextModel pass over the lookup keys.
     */
    fun check(text: String, withSuggestions: Boolean = true): List<SpellError> {
        val tokens = Bangla.tokenize(text)
        val out = ArrayList<SpellError>()
        val errorStarts = HashSet<Int>()

        for (tok in tokens) {
            val key = Bangla.lookupKey(tok.text)
            if (key.isEmpty()) continue
            if (key in userWords || dawg.has(key)) continue
            val reason = if (Bangla.isWellFormed(key)) ErrorReason.UNKNOWN else ErrorReason.MALFORMED
            out += SpellError(
                word = tok.text,
                start = tok.start,
                end = tok.end,
                reason = reason,
                suggestions = if (withSuggestions) suggest(key) else emptyList(),
            )
            errorStarts += tok.start
        }

        contextModel?.let { model ->
            val keys = tokens.map { Bangla.lookupKey(it.text) }
            // keys covers every token, including empty keys, so review.index indexes tokens
            // directly.
            for (review in model.reviewSequence(keys)) {
                val tok = tokens[review.index]
                // One error per token: context reviews never duplicate a dictionary miss.
                if (tok.start in errorStarts) continue // already an UNKNOWN/MALFORMED error
                if (keys[review.index] in userWords) continue // user accepted it
                out += SpellError(
                    word = tok.text,
                    start = tok.start,
                    end = tok.end,
                    reason = ErrorReason.CONTEXT,
                    suggestions = listOf(Suggestion(review.word, 0.0, tier = Dawg.TIER_CORE)),
                )
            }
            // Context errors were appended last; sorting restores text order.
            out.sortBy { it.start }
        }
        return out
    }

    /** Cheapest-first suggestions for [word] (see class doc for the cost model). */
    fun suggest(word: String, limit: Int = maxSuggestions): List<Suggestion> {
        val key = Bangla.lookupKey(word)
        if (key.isEmpty()) return emptyList()
        val found = HashMap<String, Suggestion>()

        // Pass 1 — symbol rewrites (0.4).
        rewritePass(key) { cand, cost, tier -> offer(key, found, cand, cost, tier) }
        // Pass 2 — conjunct rewrites (0.55).
        conjunctPass(key) { cand, cost, tier -> offer(key, found, cand, cost, tier) }
        // Pass 3 — fuzzy weighted-edit (ceilingFor).
        fuzzyPass(key, ceilingFor(key.length)) { cand, cost, tier -> offer(key, found, cand, cost, tier) }

        // Tie-breakers make the order deterministic despite HashMap iteration.
        return found.values.sortedWith(
            compareBy({ it.cost }, { it.tier }, { it.word.length }, { it.word })
        ).take(limit)
    }

    // ── candidate generation ─────────────────────────────────────────────

    private fun offer(
        key: String,
        found: HashMap<String, Suggestion>,
        word: String,
        cost: Double,
        tier: Int,
    ) {
        if (tier == Dawg.TIER_NONE || word == key) return // tier 0 never suggested; never suggest the input itself
        val existing = found[word]
        // Keeps the cheapest cost per word; on a tie the earlier pass wins.
        if (existing == null || cost < existing.cost) found[word] = Suggestion(word, cost, tier)
    }

    /** [Costs.REWRITES] that occur in [key]: every non-overlapping occurrence,
     *  replaced individually. */
    private fun rewritePass(key: String, offer: (String, Double, Int) -> Unit) {
        for ((from, to) in Costs.REWRITES) {
            if (!key.contains(from)) continue
            var at = key.indexOf(from)
            while (at != -1) {
                val cand = key.substring(0, at) + to + key.substring(at + from.length)
                offer(cand, Costs.REWRITE, dawg.tierOf(cand))
                // Searching resumes after the match, so occurrences never overlap and each
                // candidate changes exactly one.
                at = key.indexOf(from, at + from.length)
            }
        }
    }

    /** Conjunct rewrites: drop a hasanta together with the character after it,
     *  insert a phala after a consonant, or insert a reph before it. */
    private fun conjunctPass(key: String, offer: (String, Double, Int) -> Unit) {
        // Drop a hasanta and the character following it.
        for (i in 0 until key.length - 1) {
            // The loop stops one short of the end, so i + 2 stays in range and a trailing hasanta
            // is never dropped.
            if (key[i] == '\u09cd') {
                val cand = key.substring(0, i) + key.substring(i + 2)
                offer(cand, Costs.CONJUNCT, dawg.tierOf(cand))
            }
        }
        // For each consonant: each phala after it, and the reph র্ before it.
        for (i in key.indices) {
            if (!Bangla.isConsonant(key[i])) continue
            val before = key.substring(0, i + 1)
            val after = key.substring(i + 1)
            for (half in Costs.PHALA) {
                val cand = before + half + after
                offer(cand, Costs.CONJUNCT, dawg.tierOf(cand))
            }
            // Inserts two characters before the consonant at i.
            val withReph = key.substring(0, i) + Costs.REPH + key.substring(i)
            offer(withReph, Costs.CONJUNCT, dawg.tierOf(withReph))
        }
    }

    private fun isConjunctPair(first: Char, second: Char): Boolean =
        if (first == '\u09cd') Bangla.isConsonant(second) else first == '\u09b0' && second == '\u09cd'

    /** Full weighted-edit DP, pruned by the ceiling; a suggestion surfaces
     *  whenever a dictionary terminal word ends within the ceiling. */
    private fun fuzzyPass(key: String, maxCost: Double, offer: (String, Double, Int) -> Unit) {
        val len = key.length
        // Row 0 = cost of deleting the first i key characters.
        val row0 = DoubleArray(len + 1)
        // With every indel cost 1.0, a three-character key gives row0 = [0, 1, 2, 3].
        for (i in 1..len) row0[i] = row0[i - 1] + Costs.indel(key[i - 1])
        val sbuf = StringBuilder()

        // parentRow: DP row of the current prefix; grandRow: row of the prefix one shorter (null at the root).
        fun walk(node: Int, parentRow: DoubleArray, grandRow: DoubleArray?, prevChar: Char) {
            if (node == Dawg.NO_EDGES) return
            val ch = dawg.charAt(node)
            val row = DoubleArray(len + 1)
            // Swaps and dictionary conjunct pairs need two prefix characters, so they are off for
            // the first character below the root.
            val conjunctOk = grandRow != null && isConjunctPair(prevChar, ch)

            row[0] = parentRow[0] + Costs.indel(ch) // pure insertion of a dict-only prefix
            // Consumes no input: the dictionary's conjunct pair at prevChar and ch is absorbed
            // whole for 0.55.
            if (conjunctOk) row[0] = min(row[0], grandRow[0] + Costs.CONJUNCT) // dictionary conjunct pair missing from the input

            var rowMin = row[0]
            for (j in 1..len) {
                val kc = key[j - 1]
                var v = minOf(
                    parentRow[j - 1] + Costs.substitution(kc, ch), // match / substitute
                    row[j - 1] + Costs.indel(kc),                  // delete kc from the input
                    parentRow[j] + Costs.indel(ch),                // insert ch after input[..j]
                )
                // Input has ch then prevChar where the dictionary has prevChar then ch.
                if (j >= 2 && grandRow != null && kc == prevChar && key[j - 2] == ch) {
                    v = min(v, grandRow[j - 2] + Costs.TRANSPOSE)               // adjacent swap
                }
                if (conjunctOk) v = min(v, grandRow[j] + Costs.CONJUNCT)        // dictionary conjunct pair missing from the input
                if (j >= 2 && isConjunctPair(key[j - 2], kc)) {
                    // Skips the input pair at j-2..j against the same dictionary prefix, so an
                    // extra hasanta-plus-consonant or reph costs 0.55.
                    v = min(v, row[j - 2] + Costs.CONJUNCT)                     // input conjunct pair missing from the dictionary
                }
                row[j] = v
                if (v < rowMin) rowMin = v
            }
            // prune: no extension of this prefix can recover
            if (rowMin <= maxCost) {
                sbuf.append(ch)
                val tier = dawg.tierAt(node)
                // Offers only dictionary words with a nonzero tier whose full-input cost is within
                // the ceiling.
                if (tier != Dawg.TIER_NONE && row[len] <= maxCost) offer(sbuf.toString(), row[len], tier)
                walk(dawg.targetAt(node), row, parentRow, ch)

                // Backtracks so sbuf always holds the path from the root to the current node.
                sbuf.setLength(sbuf.length - 1)
            }
            // Siblings reuse this node's parent rows and are walked even when this child was
            // pruned.
            if (!dawg.isLastAt(node)) walk(node + 1, parentRow, grandRow, prevChar)
        }

        // The null grand row keeps the placeholder previous character out of every swap and
        // conjunct check.
        walk(dawg.root, row0, null, '\u0000')
    }

    /** Fuzzy-pass cost ceiling by query length. */
    private fun ceilingFor(length: Int): Double = when {
        // A five-character key, for example, gets a ceiling of 1.6.
        length <= 3 -> 1.0
        length <= 6 -> 1.6
        length <= 10 -> 2.1
        else -> 2.5
    }
}
