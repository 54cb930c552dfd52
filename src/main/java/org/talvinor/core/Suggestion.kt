/*
 * Carries one spelling candidate with its edit cost and dictionary tier.
 */
package org.talvinor.core

/**
 * Lower cost ranks first; ties break by tier, then length, then word.
 */
data class Suggestion(val word: String, val cost: Double, val tier: Int)
