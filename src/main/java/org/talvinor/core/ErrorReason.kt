package org.talvinor.core

/**
 * Coarse error class for a suggestion — enough for a UI to say *why* a word
 * is flagged (a typo vs. a wrong conjunct vs. a contextual slip).
 */
enum class ErrorReason {
    /** Reason not classified. */
    UNKNOWN,

    /** A wrong sign, conjunct, or other spelling rule. */
    MALFORMED,

    /** A real word that does not fit the surrounding context. */
    CONTEXT,
}
