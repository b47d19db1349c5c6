/*
 * Turns ages and daily forecast values into chart geometry in 0..1 fractions, and supplies Paint
 * helpers for drawing it. The age builder samples two curves from smoothAgeEnvelope and reads them
 * with pointAt, while the forecast builder fits a value scale and a scan-time marker. agePoint
 * maps fractions into a RectF with y growing downward, and each Paint helper returns a new Paint.
 */
package com.nortatra.biomatrixscan.report

import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import java.time.Instant
import java.time.ZoneId
import java.util.Locale
import kotlin.math.exp
import kotlin.math.max
import kotlin.math.pow
import kotlin.math.sin

private const val AGE_INK = 0xFF171A14.toInt()
private const val AGE_MUTED = 0xFF5E6557.toInt()
private const val AGE_BORDER = 0x665A7650
private const val AGE_GRID = 0x397A984C
private const val AGE_GREEN = 0xFF009C21.toInt()
private const val AGE_GREEN_FILL = 0x8A66EE67.toInt()
private const val AGE_BLUE = 0xFF006DFF.toInt()
private const val AGE_BLUE_FILL = 0x8659AFD5.toInt()
private const val AGE_RED = 0xFFD82F38.toInt()
private const val AGE_RED_FILL = 0x8AF06A70.toInt()
private const val AGE_MARKER = 0x80748F42.toInt()
private const val AGE_PAPER = 0xFFF6EFD9.toInt()
private const val FORECAST_PURPLE = 0xFF8C55FF.toInt()
private const val FORECAST_BLUE_TOP = 0xFF078BFF.toInt()
private const val FORECAST_BLUE_BOTTOM = 0xFFDCEEFF.toInt()
private const val FORECAST_MARKER = 0xFF6F341B.toInt()
private const val SECONDS_PER_DAY = 86_400

fun buildBiologicalAgeChartPresentation(
    calendarAge: Int,
    biologicalAge: Int,
): BiologicalAgeChartPresentation {
    // Ages map onto a 0..100 axis, so 40 becomes 0.40, and out-of-range ages pin to an edge.
    val calendarAgeFraction = (calendarAge / 100f).coerceIn(0f, 1f)
    val biologicalAgeFraction = (biologicalAge / 100f).coerceIn(0f, 1f)
    // Peaks are clamped separately from the marker: age 90 keeps its marker at 0.90 but peaks at
    // 0.72, and the biological peak sits 0.05 right of its own age.
    val calendarCenter = calendarAgeFraction.coerceIn(0.28f, 0.72f)
    val biologicalCenter = (biologicalAgeFraction + 0.05f).coerceIn(0.12f, 0.72f)
    val calendarCurve = smoothAgeEnvelope(
        centerFraction = calendarCenter,
        topFraction = 0.08f,
        baseFraction = 0.94f,
        exponent = 1.10f,
    )
    val biologicalCurve = smoothAgeEnvelope(
        centerFraction = biologicalCenter,
        topFraction = 0.42f,
        baseFraction = 0.94f,
        exponent = 1.45f,
    )
    val delta = biologicalAge - calendarAge
    return BiologicalAgeChartPresentation(
        calendarAge = calendarAge,
        biologicalAge = biologicalAge,
        signedDifference = delta,
        biologicalAgeTone = if (biologicalAge > calendarAge) {
            BiologicalAgeChartTone.Red
        } else {
            BiologicalAgeChartTone.Green
        },
        calendarMarkerFraction = calendarAgeFraction,
        biologicalCurve = biologicalCurve,
        calendarCurve = calendarCurve,
        differenceBubblePoint = pointAt(biologicalCurve, calendarAgeFraction),
        calendarPoint = pointAt(calendarCurve, calendarAgeFraction),
        xTicks = (0..100 step 10).toList(),
    )
}

// 101 samples: rises along a sine curve up to the peak, then decays exponentially.
private fun smoothAgeEnvelope(
    centerFraction: Float,
    topFraction: Float,
    baseFraction: Float,
    exponent: Float,
): List<NormalizedReportChartPoint> {
    return (0..100).map { index ->
        val x = index / 100f
        // Shape rises from 0 at x=0 to 1 at the peak, which moves yFraction from baseFraction up
        // to topFraction.
        val shape = if (x <= centerFraction) {
            val angle = (x / centerFraction.coerceAtLeast(0.001f)) * Math.PI.toFloat() / 2f
            sin(angle.toDouble()).toFloat().coerceAtLeast(0f).pow(0.62f)
        } else {
            // After the peak, shape decays to exp(-exponent) at x=1: an exponent of 1.10 gives
            // about 0.33, so yFraction ends near 0.94 - 0.86*0.33, about 0.65.
            exp(-exponent * (x - centerFraction) / (1f - centerFraction).coerceAtLeast(0.001f))
        }
        NormalizedReportChartPoint(
            xFraction = x,
            yFraction = baseFraction - (baseFraction - topFraction) * shape,
        )
    }
}

internal fun pointAt(
    points: List<NormalizedReportChartPoint>,
    xFraction: Float,
): NormalizedReportChartPoint {
    // An empty curve yields a bottom-edge point (yFraction 1).
    if (points.isEmpty()) return NormalizedReportChartPoint(xFraction.coerceIn(0f, 1f), 1f)
    val clampedX = xFraction.coerceIn(0f, 1f)
    // Linear interpolation: on 101 samples x=0.405 gives an exactIndex of about 40.5, mixing
    // samples 40 and 41 equally, and at x=1 both indices are the last sample.
    val exactIndex = clampedX * points.lastIndex
    val lowerIndex = exactIndex.toInt().coerceIn(0, points.lastIndex)
    val upperIndex = (lowerIndex + 1).coerceAtMost(points.lastIndex)
    val clampedMix = exactIndex - lowerIndex
    val lowerY = points[lowerIndex].yFraction
    return NormalizedReportChartPoint(clampedX, lowerY + (points[upperIndex].yFraction - lowerY) * clampedMix)
}

/**
 * Clamped to one day, so 43,200 seconds gives 0.5 and negative input gives 0.
 */
fun dailyForecastMarkerFraction(secondsSinceMidnight: Int): Float =
    secondsSinceMidnight.coerceIn(0, SECONDS_PER_DAY).toFloat() / SECONDS_PER_DAY

fun buildDailyForecastChartPresentation(
    values: List<Double>,
    measuredAtEpochMs: Long,
    zoneId: ZoneId = ZoneId.systemDefault(),
): DailyForecastChartPresentation {
    // An empty list falls back to 0..100 and yields no points.
    val rawLower = values.minOrNull()?.coerceIn(0.0, 100.0) ?: 0.0
    val rawUpper = values.maxOrNull()?.coerceIn(0.0, 100.0) ?: 100.0
    val margin = 8.0
    var lower = (rawLower - margin).coerceAtLeast(0.0)
    var upper = (rawUpper + margin).coerceAtMost(100.0)
    val minimumRange = 30.0
    // Widen narrow ranges around their center, shifting them back inside 0..100 when needed.
    if (upper - lower < minimumRange) {
        // Example: values 50 and 55 give 42..63, only 21 wide, so the range is re-centred at 52.5
        // as 37.5..67.5.
        val center = (lower + upper) / 2.0
        lower = (center - minimumRange / 2.0).coerceAtLeast(0.0)
        upper = (center + minimumRange / 2.0).coerceAtMost(100.0)
        // Near an edge, centring still falls short: values 2 and 3 give 0..20.5, which is then
        // stretched to 0..30.
        if (upper - lower < minimumRange) {
            if (lower == 0.0) upper = minimumRange else lower = 100.0 - minimumRange
        }
    }
    val range = (upper - lower).coerceAtLeast(1.0)
    // The floor of 1 lets a single value sit at x=0 without dividing by zero.
    val denominator = max(1, values.lastIndex)
    val points = values.mapIndexed { index, value ->
        val clamped = value.coerceIn(lower, upper)
        NormalizedReportChartPoint(
            xFraction = index.toFloat() / denominator.toFloat(),
            yFraction = 1f - ((clamped - lower) / range).toFloat(),
        )
    }
    // Read as local wall-clock time in zoneId, so the marker and label move with the zone.
    val time = Instant.ofEpochMilli(measuredAtEpochMs).atZone(zoneId).toLocalTime()
    val markerFraction = dailyForecastMarkerFraction(time.toSecondOfDay())
    val label = String.format(Locale.US, "%02d:%02d", time.hour, time.minute)
    return DailyForecastChartPresentation(
        points = points,
        scaleMinimum = lower,
        scaleMaximum = upper,
        scanTimeFraction = markerFraction,
        scanTimeText = label,
    )
}

internal fun agePoint(
    plot: RectF,
    point: NormalizedReportChartPoint,
): Pair<Float, Float> =
    (plot.left + point.xFraction * plot.width()) to
        (plot.top + point.yFraction * plot.height())

internal fun ageFill(
    colorArgb: Int,
): Paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
    color = colorArgb
    style = Paint.Style.FILL
}

internal fun ageStroke(
    colorArgb: Int,
    width: Float,
): Paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
    color = colorArgb
    style = Paint.Style.STROKE
    strokeWidth = width.coerceAtLeast(0.7f)
    strokeCap = Paint.Cap.ROUND
    strokeJoin = Paint.Join.ROUND
}

internal fun ageText(
    size: Float,
    colorArgb: Int,
    align: Paint.Align,
    typeface: Typeface?,
    bold: Boolean = false,
): Paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
    color = colorArgb
    textSize = size
    textAlign = align
    this.typeface = typeface
    isFakeBoldText = bold
}

internal fun fittedAgeText(
    text: String,
    preferredSize: Float,
    maximumWidth: Float,
    colorArgb: Int,
    align: Paint.Align,
    typeface: Typeface?,
    bold: Boolean = false,
): Paint {
    val paint = ageText(preferredSize, colorArgb, align, typeface, bold)
    val measuredWidth = paint.measureText(text)
    if (measuredWidth > maximumWidth && measuredWidth > 0f) {
        // Shrinks in proportion but not below 64%: preferred 20, limit 80 and width 100 give 16,
        // while width 200 stops at 12.8 and still overflows.
        paint.textSize = (preferredSize * maximumWidth / measuredWidth)
            .coerceAtLeast(preferredSize * 0.64f)
    }
    return paint
}
