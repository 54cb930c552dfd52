package org.talvinor.core

/** A detected spelling/symbol error with ranked suggestions. */
data class SpellError(
    val word: String,
    val start: Int,
    val end: Int,
    val reason: ErrorReason,
    val suggestions: List<Suggestion>,
)
