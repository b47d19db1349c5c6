/*
 * Carries a named integer score before and after, with its signed change.
 */
package com.nortatra.biomatrixscan.report

data class ComparisonNamedScorePresentation(
    val name: String,
    val before: Int,
    val after: Int
) {
    val delta: Int
        get() = after - before
}
