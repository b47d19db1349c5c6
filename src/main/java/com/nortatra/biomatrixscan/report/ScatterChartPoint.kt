/*
 * A scatter-chart sample in normalized fractions, flagged when it counts as an outlier.
 */
package com.nortatra.biomatrixscan.report

data class ScatterChartPoint(
    val xFraction: Float,
    val yFraction: Float,
    val isOutlier: Boolean,
)
