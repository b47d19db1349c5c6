/*
 * Pairs one metric's before and after values with the chart scale that places them.
 */
package com.nortatra.biomatrixscan.report

data class ComparisonMetricPresentation(
    val key: ComparisonMetricKey,
    val before: Double,
    val after: Double,
    val scale: ComparisonChartScale
) {
    /**
     * Before 60 and after 72 give 12, and a drop gives a negative value.
     */
    val delta: Double
        get() = after - before
}
