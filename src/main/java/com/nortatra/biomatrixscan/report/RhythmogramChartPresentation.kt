/*
 * Holds a rhythmogram's millisecond bounds together with its normalized points and axis ticks.
 */
package com.nortatra.biomatrixscan.report

data class RhythmogramChartPresentation(
    val lowerMilliseconds: Float,
    val upperMilliseconds: Float,
    val points: List<NormalizedReportChartPoint>,
    val xTicks: List<NormalizedReportChartTick>,
    val yTicks: List<NormalizedReportChartTick>,
)
