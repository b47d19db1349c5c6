/*
 * Turns a forecast presentation's normalized points into a line chart and finds where the scan
 * time falls on that curve. forecastTimelineScanPoint interpolates between the two points on
 * either side of the scan time. DailyForecastTimeline draws the curve, a vertical marker at the
 * scan time and a dot at the interpolated height, then a caption with the scan time and
 * currentFsi.
 */
package com.nortatra.biomatrixscan.ui

import com.nortatra.biomatrixscan.report.DailyForecastChartPresentation
import com.nortatra.biomatrixscan.report.NormalizedReportChartPoint
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.ui.unit.dp
import com.nortatra.biomatrixscan.ui.theme.Emerald
import com.nortatra.biomatrixscan.ui.theme.SignatureGold

/**
 * The point of the forecast curve at the scan time, interpolated between its neighbours; null
 * without points.
 */
fun forecastTimelineScanPoint(presentation: DailyForecastChartPresentation): NormalizedReportChartPoint? {
    val points = presentation.points.sortedBy { it.xFraction }
    if (points.isEmpty()) return null
    val x = presentation.scanTimeFraction.coerceIn(points.first().xFraction, points.last().xFraction)
    // The index is clamped to 1..lastIndex so that left and right are neighbours. For example, x
    // values 0, 0.5 and 1 with y values 0.2, 0.6 and 0.4 and a scan at 0.75 give after = 2,
    // fraction 0.5 and y = 0.6 - 0.2 × 0.5 = 0.5. With a single point, both clamps land on 0 and
    // that point is returned.
    val after = points.indexOfFirst { it.xFraction >= x }.coerceAtLeast(1).coerceAtMost(points.lastIndex)
    val left = points[(after - 1).coerceAtLeast(0)]
    val right = points[after]
    val span = right.xFraction - left.xFraction
    // The span is zero for a single point or for equal x values, and then the left point's height
    // is used instead of dividing by zero.
    val fraction = if (span > 0f) (x - left.xFraction) / span else 0f
    return NormalizedReportChartPoint(x, left.yFraction + (right.yFraction - left.yFraction) * fraction)
}

/** The 24-hour forecast curve with the scan time marked on it and the current functional state. */
@androidx.compose.runtime.Composable
fun DailyForecastTimeline(presentation: DailyForecastChartPresentation, currentFsi: Int) {
    val scanPoint = forecastTimelineScanPoint(presentation)
    androidx.compose.foundation.Canvas(
        androidx.compose.ui.Modifier.fillMaxWidth().height(160.dp)
    ) {
        val path = androidx.compose.ui.graphics.Path()
        presentation.points.forEachIndexed { index, point ->
            val x = size.width * point.xFraction
            val y = size.height * point.yFraction
            if (index == 0) path.moveTo(x, y) else path.lineTo(x, y)
        }
        drawPath(path, Emerald, style = androidx.compose.ui.graphics.drawscope.Stroke(width = 3f))
        // The marker is clamped to the canvas width, not to the curve's x range. The dot takes its
        // x from the marker and its y from the interpolated point.
        val markerX = size.width * presentation.scanTimeFraction.coerceIn(0f, 1f)
        drawLine(SignatureGold, androidx.compose.ui.geometry.Offset(markerX, 0f), androidx.compose.ui.geometry.Offset(markerX, size.height), strokeWidth = 2f)
        scanPoint?.let { drawCircle(SignatureGold, radius = 7f, center = androidx.compose.ui.geometry.Offset(markerX, size.height * it.yFraction)) }
    }
    androidx.compose.material3.Text("${presentation.scanTimeText} · ${androidx.compose.ui.res.stringResource(com.nortatra.biomatrixscan.R.string.fsi)} $currentFsi")
}
