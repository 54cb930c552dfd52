package org.talvinor.core

/**
 * Edit costs for the dictionary search. Real Bangla spelling mistakes are
 * mostly phonetic confusions and dropped signs rather than arbitrary
 * character flips, so frequently confused pairs and easily dropped signs are
 * cheap, and everything else costs a full edit.
 */
object Costs {
    /**
     * Homophones: letters pronounced alike in Bangla. Confusing them is a
     * common spelling error, so the search walks them almost for free.
     */
    private val HOMOPHONE_PAIRS: List<Pair<String, String>> = listOf(
        "ি" to "ী", "ই" to "ঈ", "ু" to "ূ", "উ" to "ঊ",
        "ন" to "ণ", "শ" to "ষ", "শ" to "স", "ষ" to "স",
        "জ" to "য", "ং" to "ঙ",
    )

    /** Keyboard- or visual-near confusions. */
    private val NEAR_PAIRS: List<Pair<String, String>> = listOf(
        // aspirated/unaspirated + voiced pairs
        "ক" to "খ", "গ" to "ঘ", "চ" to "ছ", "জ" to "ঝ",
        "ট" to "ঠ", "ড" to "ঢ", "ত" to "থ", "দ" to "ধ",
        "প" to "ফ", "ব" to "ভ",
        // visually similar
        "র" to "\u09dc", "\u09dc" to "\u09dd", "ড" to "\u09dc", "ঢ" to "\u09dd",
        "য" to "\u09df", "ে" to "ৈ", "ো" to "ৌ",
        // vowel-sign / independent + lookalikes
        "ি" to "ে", "ু" to "ো", "া" to "ো",
        "অ" to "আ", "ও" to "ঔ", "এ" to "ঐ", "ও" to "উ", "ত" to "ৎ",
        // close letter confusions
        "ট" to "ত", "ঠ" to "থ", "ছ" to "স",
    )

    private val table: HashMap<Int, Double> = HashMap<Int, Double>().apply {
        // Homophones are loaded first and putPair keeps the lower cost, so a pair listed in both
        // tables costs 0.25.
        for ((a, b) in HOMOPHONE_PAIRS) putPair(this, a, b, HOMOPHONE)
        for ((a, b) in NEAR_PAIRS) putPair(this, a, b, NEAR)
    }

    /** Records [cost] for both directions of a pair, keeping the cheaper cost if one exists. */
    private fun putPair(map: HashMap<Int, Double>, a: String, b: String, cost: Double) {
        // Only the first char of each string is used, so a nukta letter is written precomposed, as
        // Bangla.lookupKey gives it.
        val ca = a[0]
        val cb = b[0]
        // The key packs one char in the high 16 bits and the other in the low 16. A Char fits in
        // 16 bits, so distinct pairs never share a key.
        map[cb.code shl 16 or ca.code] = minOf(map[cb.code shl 16 or ca.code] ?: Double.MAX_VALUE, cost)
        map[ca.code shl 16 or cb.code] = minOf(map[ca.code shl 16 or cb.code] ?: Double.MAX_VALUE, cost)
    }

    /** How much it costs (≤ [SUBSTITUTE]) to read [wrote] when [meant] was
     *  written. Identical characters are free. */
    fun substitution(wrote: Char, meant: Char): Double {
        if (wrote == meant) return 0.0
        // A pair in neither table costs SUBSTITUTE, 1.0, the same as one insertion or deletion.
        return table[wrote.code shl 16 or meant.code] ?: SUBSTITUTE
    }

    /** Cost of inserting or deleting a character; the signs in [cheapIndel]
     *  are cheaper to drop or add. */
    const val INDEL = 1.0
    /**
     * Chandrabindu is the cheapest sign to drop (0.4), then nukta (0.5). The other listed signs
     * cost 0.7, and all are below INDEL.
     */
    private val cheapIndel: Map<Char, Double> = mapOf(
        'ঁ' to 0.4, '়' to 0.5, 'ং' to 0.7, 'ঃ' to 0.7,
        'া' to 0.7, 'ি' to 0.7, 'ী' to 0.7, 'ু' to 0.7,
        'ূ' to 0.7, 'ে' to 0.7, 'ো' to 0.7,
    )

    /** Insertion/deletion cost of [c]. */
    fun indel(c: Char): Double = cheapIndel[c] ?: INDEL

    /** Cost of collapsing or expanding a conjunct. */
    const val CONJUNCT = 0.55

    /** Reph and the phala signs, treated separately from ordinary letters. */
    const val REPH = "র্"
    /**
     * Each entry is two chars: virama followed by a consonant.
     */
    val PHALA: List<String> = listOf("্য", "্র", "্ব", "্ম", "্ন", "্ল", "্ট")

    /** Cost of substituting one unrelated character for another. */
    const val SUBSTITUTE: Double = INDEL

    /** Cost of a homophone substitution. */
    const val HOMOPHONE = 0.25

    /** Cost of a keyboard- or visually-near substitution. */
    const val NEAR = 0.5

    /** Swapping two adjacent characters (a classic fast-typing error): cheaper
     *  than two independent misses and costlier than a single near key. */
    const val TRANSPOSE = 0.9

    /** Bangla spelling repairs frequently rewrite an entire conjunct / sign
     *  sequence rather than one position; cost of one such rewrite from [REWRITES]. */
    const val REWRITE = 0.4

    /** Whole-sequence rewrites (typed form to intended form). */
    val REWRITES: List<Pair<String, String>> = listOf(
        "ক্ষ" to "খ",
        "খ" to "ক্ষ",
        "ক্ষ" to "ক্খ",
        "ক্খ" to "ক্ষ",
        "ক্ক" to "ক্ষ",
        "ক্ষ" to "ক্ক",
        "ঙ্গ" to "ঙ",
        "ঙ" to "ঙ্গ",
        "ং" to "ঙ্গ",
        "ঙ্গ" to "ং",
        "জ্ঞ" to "গ্য",
        "গ্য" to "জ্ঞ",
        "ঞ্জ" to "ন্জ",
        "ন্জ" to "ঞ্জ",
        "ণ্ণ" to "ন্ন",
        "ন্ন" to "ণ্ণ",
        "ষ্ট" to "ষ্ঠ",
        "ষ্ঠ" to "ষ্ট",
        "স্থ" to "স্ত",
        "স্ত" to "স্থ",
        "ৃ" to "রি",
        "রি" to "ৃ",
        "\u09df\u09bf" to "ই",
        "ই" to "\u09df\u09bf",
        "াও" to "ৌ",
        "ৌ" to "াও",
    )
}
