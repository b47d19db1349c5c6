package com.nortatra.biomatrixscan.ui

import com.nortatra.biomatrixscan.report.DailyForecastChartPresentation
import com.nortatra.biomatrixscan.report.NormalizedReportChartPoint

/**
 * The point of the forecast curve at the scan time, interpolated between its neighbours; null
 * without points.
 */
fun forecastTimelineScanPoint(presentation: DailyForecastChartPresentation): NormalizedReportChartPoint? {
    val points = presentation.points.sortedBy { it.xFraction }
    if (points.isEmpty()) return null
    val x = presentation.scanTimeFraction.coerceIn(points.first().xFraction, points.last().xFraction)
    val after = points.indexOfFirst { it.xFraction >= x }.coerceAtLeast(1).coerceAtMost(points.lastIndex)
    val left = points[(after - 1).coerceAtLeast(0)]
    val right = points[after]
    val span = right.xFraction - left.xFraction
    val fraction = if (span > 0f) (x - left.xFraction) / span else 0f
    return NormalizedReportChartPoint(x, left.yFraction + (right.yFraction - left.yFraction) * fraction)
}
