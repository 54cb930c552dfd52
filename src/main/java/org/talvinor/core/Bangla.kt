package org.talvinor.core

import java.text.Normalizer

/**
 * Bangla text normalization and tokenization.
 */
object Bangla {

    private const val HASANT = '\u09CD'
    private const val NUKTA = '\u09BC'
    private const val ZWJ = '\u200D'
    private const val ZWNJ = '\u200C'

    /** Base consonant + nukta → precomposed letter: ড→ড়, ঢ→ঢ়, য→য়. */
    private val NUKTA_PAIRS = listOf(
        '\u09A1' to '\u09DC',
        '\u09A2' to '\u09DD',
        '\u09AF' to '\u09DF',
    )

    /**
     * Canonicalizes Bangla text: NFC, precomposed nukta letters, single
     * code point two-part vowel signs and single hasants.
     */
    fun normalize(input: String): String {
        if (input.isEmpty()) return input
        var s = Normalizer.normalize(input, Normalizer.Form.NFC)
        // NFC leaves these three letters as base plus nukta because Unicode excludes them from
        // composition, so they are joined here by hand.
        for ((base, composed) in NUKTA_PAIRS) {
            s = s.replace("$base$NUKTA", composed.toString())
        }
        // অ+া → আ
        s = s.replace("\u0985\u09BE", "\u0986")
        // Two-part vowel signs, optionally split by a ZWNJ, become one code point:
        //   ে+া → ো
        //   ে+ৗ → ৌ
        s = s.replace(Regex("\u09C7\u200C?\u09BE"), "\u09CB")
        // NFC already joins adjacent two-part vowel signs; these patterns also cover the forms
        // split by a ZWNJ.
        s = s.replace(Regex("\u09C7\u200C?\u09D7"), "\u09CC")
        // Collapse runs of two or more hasants into one.
        s = s.replace(Regex("$HASANT{2,}"), HASANT.toString())
        return s
    }

    /**
     * Canonical dictionary key: [normalize] with ZWNJ and ZWJ removed.
     */
    fun lookupKey(input: String): String {
        val n = normalize(input)
        val out = StringBuilder(n.length)
        // The key can be shorter than the input, so offsets in the key do not map back to the
        // input.
        for (c in n) if (c != ZWNJ && c != ZWJ) out.append(c)
        return out.toString()
    }

    /** Bengali letters and signs, plus ZWJ/ZWNJ; digits, dandas and symbols are excluded. */
    private fun isWordChar(c: Char): Boolean =
        when {
            // Joiners count as word characters so they never split a word; tokenize trims them
            // from token ends.
            c == ZWNJ || c == ZWJ -> true
            !isBengali(c) -> false
            isBengaliDigit(c) -> false
            c == '\u0964' || c == '\u0965' -> false // । ॥
            // U+09F2..U+09FB: currency marks, currency numerators and other symbols.
            c >= '\u09F2' && c < '\u09FC' -> false
            else -> true
        }

    /**
     * Glyph-cluster well-formedness of a Bangla word.
     *
     * Rules (reject on first violation):
     *  - must start with a letter (consonant, independent vowel, or Khanda Ta)
     *  - a vowel sign cannot follow a vowel sign, an independent vowel, a
     *    hasant, a modifier or Khanda Ta
     *  - hasant must follow a consonant
     *  - nukta must follow a consonant
     *  - independent vowels and modifiers cannot follow a hasant
     *  - hasant cannot end the word
     *  - ZWJ/ZWNJ after the first character are skipped
     *
     * Does not enforce linguistic plausibility, just glyph-cluster legality.
     */
    fun isWellFormed(word: String): Boolean {
        // An empty word counts as well-formed.
        if (word.isEmpty()) return true
        var prev = word[0]
        // The joiner skip starts at index 1, so a word that begins with ZWJ or ZWNJ fails here.
        if (!isConsonant(prev) && !isIndependentVowel(prev) && prev != '\u09CE') return false
        for (i in 1 until word.length) {
            val c = word[i]
            // Joiners leave prev unchanged, so the rules compare against the character before the
            // joiner.
            if (c == ZWNJ || c == ZWJ) continue
            when {
                isVowelSign(c) -> {
                    if (isVowelSign(prev) || isIndependentVowel(prev) ||
                        prev == HASANT || isModifier(prev) || prev == '\u09CE') return false
                }
                c == HASANT -> if (!isConsonant(prev)) return false
                c == NUKTA -> if (!isConsonant(prev)) return false
                isIndependentVowel(c) -> if (prev == HASANT) return false
                isModifier(c) -> if (prev == HASANT) return false
            }
            prev = c
        }
        // A word ending in a hasant is rejected.
        return prev != HASANT
    }

    /** A word token with its offset in the source string. */
    data class Token(val text: String, val start: Int, val end: Int)

    /**
     * Token offsets index the given text with an exclusive end. Token text is neither normalized
     * nor keyed.
     */
    fun tokenize(text: String): List<Token> {
        val out = mutableListOf<Token>()
        var i = 0
        while (i < text.length) {
            if (!isWordChar(text[i])) { i++; continue }
            var j = i
            while (j < text.length && isWordChar(text[j])) j++
            // Trim hasant and joiners at both ends.
            var s = i; var e = j
            // A run made only of hasants and joiners trims to nothing and yields no token.
            while (s < e && isStrippable(text[s])) s++
            while (e > s && isStrippable(text[e - 1])) e--
            if (s < e) out.add(Token(text.substring(s, e), s, e))
            // Scanning resumes after the whole run, including any characters that were trimmed
            // off.
            i = j
        }
        return out
    }

    private fun isBengali(c: Char) = c in '\u0980'..'\u09FF'
    private fun isBengaliDigit(c: Char) = c in '\u09E6'..'\u09EF'
    fun isConsonant(c: Char): Boolean =
        (c in '\u0995'..'\u09B9') || c == '\u09DC' || c == '\u09DD' || c == '\u09DF'
    private fun isIndependentVowel(c: Char) =
        (c in '\u0985'..'\u098C') || c == '\u098F' || c == '\u0990' ||
        c == '\u0993' || c == '\u0994' || c == '\u09E0' || c == '\u09E1'
    private fun isModifier(c: Char) = c in '\u0981'..'\u0983'
    private fun isVowelSign(c: Char) =
        (c in '\u09BE'..'\u09C4') || c == '\u09C7' || c == '\u09C8' ||
        c == '\u09CB' || c == '\u09CC' || c == '\u09D7' ||
        c == '\u09E2' || c == '\u09E3'
    private fun isStrippable(c: Char) = c == HASANT || c == ZWJ || c == ZWNJ
}
