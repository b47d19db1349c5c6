package com.nortatra.biomatrixscan.report

/** Presentation data for the histogram chart. */
data class HistogramChartPresentation(
    val minimumMilliseconds: Float,
    val maximumMilliseconds: Float,
    val bins: List<Int>,
    val peakCount: Int,
    val sympatheticLimitFraction: Float,
    val parasympatheticLimitFraction: Float
)
