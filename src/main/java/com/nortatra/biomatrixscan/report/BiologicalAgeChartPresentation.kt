/*
 * Holds ready-to-draw values for a biological-age chart: both ages, their signed difference, a
 * tone, normalized curve and marker points, a marker fraction and x-axis ticks.
 */
package com.nortatra.biomatrixscan.report

data class BiologicalAgeChartPresentation(
    val calendarAge: Int,
    val biologicalAge: Int,
    val signedDifference: Int,
    val biologicalAgeTone: BiologicalAgeChartTone,
    val calendarMarkerFraction: Float,
    val calendarCurve: List<NormalizedReportChartPoint>,
    val biologicalCurve: List<NormalizedReportChartPoint>,
    val calendarPoint: NormalizedReportChartPoint,
    val differenceBubblePoint: NormalizedReportChartPoint,
    val xTicks: List<Int>,
)
