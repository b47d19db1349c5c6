/*
 * Places a chart point as x and y fractions of the plot area.
 */
package com.nortatra.biomatrixscan.report

data class NormalizedReportChartPoint(
    val xFraction: Float,
    val yFraction: Float
)
