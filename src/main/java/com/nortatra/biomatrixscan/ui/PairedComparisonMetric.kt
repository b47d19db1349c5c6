/*
 * Holds a labeled before and after pair sharing one scale range; decimals default to zero.
 */
package com.nortatra.biomatrixscan.ui

internal data class PairedComparisonMetric(
    val label: String,
    val before: Double,
    val after: Double,
    val scaleMinimum: Double,
    val scaleMaximum: Double,
    val decimals: Int = 0,
    val suffix: String = "",
)
