/*
 * Places an axis tick as a fraction along the axis, together with its text label.
 */
package com.nortatra.biomatrixscan.report

data class NormalizedReportChartTick(
    val positionFraction: Float,
    val label: String
)
