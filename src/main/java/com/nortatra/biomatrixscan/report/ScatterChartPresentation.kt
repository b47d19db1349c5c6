/*
 * Scatter chart data with millisecond bounds; visiblePoints recomputes the outlier-free subset on
 * each read.
 */
package com.nortatra.biomatrixscan.report

data class ScatterChartPresentation(
    val minimumMilliseconds: Float,
    val maximumMilliseconds: Float,
    val points: List<ScatterChartPoint>,
) {
    val visiblePoints: List<ScatterChartPoint>
        get() = points.filterNot { it.isOutlier }
}
