/*
 * Holds normalized chart points, the value range for them, and where and when the scan falls on
 * the time axis.
 */
package com.nortatra.biomatrixscan.report

data class DailyForecastChartPresentation(
    val points: List<NormalizedReportChartPoint>,
    val scaleMinimum: Double,
    val scaleMaximum: Double,
    val scanTimeFraction: Float,
    val scanTimeText: String,
)
