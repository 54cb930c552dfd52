package org.talvinor.core

import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * A minimal, safe, read-only view of the compiled Talvinor DAWG binary.
 *
 * The binary image is a 16-byte header, then 2-byte alphabet labels,
 * 1-byte edge labels, 1-byte edge flags, and 4-byte absolute child
 * indices. All integers are little-endian.
 *
 * This class only walks/searches the graph.
 */
class Dawg private constructor(
    private val labels: ByteArray,
    private val flags: ByteArray,
    private val targets: IntArray,
    private val alphabet: CharArray,
    val root: Int,
) {
    /**
     * A character repeated in the alphabet maps to its last index.
     */
    private val indexOf: HashMap<Char, Int> =
        HashMap<Char, Int>(alphabet.size * 2).also { map ->
            var i = 0
            for (c in alphabet) { map[c] = i; i++ }
        }

    val edgeCount: Int get() = labels.size

    /** The character carried by edge [edge]. */
    fun charAt(edge: Int): Char = alphabet[labels[edge].toInt() and 0xFF]

    /** The child node an edge leads to. */
    fun targetAt(edge: Int): Int = targets[edge]

    /**
     * The tier stored on edge [edge]: [TIER_CORE], [TIER_DERIVED], or
     * [TIER_NONE]. Only meaningful on edges that end a word.
     */
    fun tierAt(edge: Int): Int = (flags[edge].toInt() and TIER_MASK) shr TIER_SHIFT

    /** True iff this edge is the last one under its parent. */
    fun isLastAt(edge: Int): Boolean = (flags[edge].toInt() and FLAG_LAST) != 0

    /**
     * Finds the edge labelled [labelIndex] leaving [node], or `-1` if absent.
     * The engine holds labels as integer indices into [alphabet] to avoid
     * per-character boxing in its hot loops.
     */
    fun findEdge(node: Int, labelIndex: Int): Int {
        if (node == NO_EDGES) return -1
        var i = node
        while (true) {
            // Labels are read unsigned, so up to 256 alphabet entries are addressable.
            val lab = labels[i].toInt() and 0xFF
            if (lab == labelIndex) return i
            // Stopping early assumes a node's edges are stored in ascending label order.
            if (lab > labelIndex) return -1
            // A node's edges are contiguous, and the FLAG_LAST bit ends the run.
            if ((flags[i].toInt() and FLAG_LAST) != 0) return -1
            i++
        }
    }

    /**
     * The tier `word` is known under — `TIER_CORE`, `TIER_DERIVED`, or
     * `TIER_NONE` when the DAWG does not contain it — found in one walk
     * from the root.
     */
    fun tierOf(word: String): Int {
        if (word.isEmpty()) return TIER_NONE
        var node = root
        var tier = TIER_NONE
        for (ch in word) {
            val ci = indexOf[ch] ?: return TIER_NONE
            val edge = findEdge(node, ci)
            if (edge == NO_EDGES) return TIER_NONE
            // Only the final edge's tier counts. A path whose last edge has TIER_NONE is a prefix,
            // not a word.
            tier = tierAt(edge)
            node = targets[edge]
        }
        return tier
    }

    /** True iff [word] is an accepted path from the root. */
    fun has(word: String): Boolean = tierOf(word) != TIER_NONE

    companion object {
        const val NO_EDGES = -1

        const val TIER_NONE = 0
        const val TIER_CORE = 1
        const val TIER_DERIVED = 2

        private const val FLAG_LAST = 1
        private const val TIER_SHIFT = 1
        /**
         * Flags byte: bit 0 marks the last sibling and bits 1–2 hold the tier. For example, 0b101
         * is a last edge of TIER_DERIVED.
         */
        private const val TIER_MASK = 3 shl TIER_SHIFT

        private const val MAGIC = 0x47444853 // 'S','H','D','G' little-endian
        private const val VERSION = 1

        /** Loads a compiled binary image. */
        fun load(bytes: ByteArray): Dawg {
            // Header layout: magic at 0, u16 version at 4, u16 alphabet size at 6, edge count at
            // 8, root at 12.
            val buf = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
            require(buf.getInt(0) == MAGIC) { "not a Talvinor dictionary (bad magic)" }
            val version = buf.getShort(4).toInt() and 0xFFFF
            require(version == VERSION) { "dictionary version $version unsupported" }

            val alphaN = buf.getShort(6).toInt() and 0xFFFF
            val edgeN = buf.getInt(8)
            val root = buf.getInt(12)

            val alphabet = CharArray(alphaN) { i -> buf.getShort(16 + i * 2).toInt().toChar() }

            // Example: 60 letters and 1000 edges put labels at 136, flags at 1136 and targets at
            // 2136–6135. A shorter image throws during load.
            var p = 16 + alphaN * 2
            val labels = bytes.copyOfRange(p, p + edgeN); p += edgeN
            val flags = bytes.copyOfRange(p, p + edgeN); p += edgeN
            val targets = IntArray(edgeN) { i -> buf.getInt(p + i * 4) }

            return Dawg(labels, flags, targets, alphabet, root)
        }
    }
}
