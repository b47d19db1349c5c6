/*
 * Converts RR-interval lists, percentage scores and optional model series into chart presentations
 * whose coordinates are fractions in 0..1, with y inverted so 0 is the top edge, plus their tick
 * labels. It also holds the shared report palette and Paint factories. Both rhythmogram builders
 * choose a millisecond scale and then hand off to one private scaler. Histogram and scatter use a
 * fixed 400–1300 ms window. The spectrum and matrix builders read model series when a model is
 * given and otherwise synthesize from the scores.
 */
package com.nortatra.biomatrixscan.report

import android.graphics.Paint
import android.graphics.Typeface

import com.nortatra.biomatrixscan.signal.NortaTraModel

import java.util.Locale
import kotlin.math.exp
import kotlin.math.max
import kotlin.math.sin

private const val RHYTHMOGRAM_GRID_DIVISIONS = 8

/**
 * Each arc starts half a gap after its slot and its sweep loses the whole gap, so this space is
 * left between neighbouring arcs.
 */
private const val FREQUENCY_ARC_GAP_DEGREES = 1.4f

private const val FREQUENCY_ARC_HALF_GAP_DEGREES = FREQUENCY_ARC_GAP_DEGREES / 2f

/**
 * Color palette for the nervous spectrum bands, in band order.
 */
val SHARED_NERVOUS_SPECTRUM_COLORS_ARGB: List<Int> = listOf(
    0xFFFF6A6A.toInt(),
    0xFFFFC85A.toInt(),
    0xFF43A047.toInt(),
    0xFF55A6E8.toInt(),
    0xFFA843CE.toInt(),
)

/**
 * Frequency arcs cycle through these three colors by index modulo 3.
 */
val SHARED_SPECTRUM_COLORS_ARGB: List<Int> = listOf(
    0xFFFF8187.toInt(),
    0xFFFFD986.toInt(),
    0xFF78E979.toInt(),
)

val SHARED_REPORT_PAPER_ARGB: Int = 0xFFFFFCF6.toInt()

val SHARED_REPORT_INK_ARGB: Int = 0xFF392B1E.toInt()

val SHARED_REPORT_MUTED_ARGB: Int = 0xFF806849.toInt()

val SHARED_REPORT_TRACE_ARGB: Int = 0xFF755329.toInt()

val SHARED_REPORT_GRID_MINOR_ARGB: Int = 0x1FC79A3C

val SHARED_REPORT_GRID_MAJOR_ARGB: Int = 0x45B98A3C

fun buildRhythmogramChartPresentation(rrIntervalsMs: List<Int>): RhythmogramChartPresentation {
    // The upper bound is the data maximum held to 1200..2000 ms, and the lower bound is the
    // minimum held to 250..400 ms. For example, intervals 320..1450 give 320..1450, while
    // 600..2300 give 400..2000. An empty list falls back to 400..1200.
    val upper = (rrIntervalsMs.maxOrNull() ?: 1200).coerceAtLeast(1200).toFloat().coerceAtMost(2000f)
    val lower = (rrIntervalsMs.minOrNull() ?: 400).coerceAtMost(400).toFloat().coerceAtLeast(250f)
    return buildRhythmogramChartPresentationWithScale(rrIntervalsMs, lower, upper)
}

/**
 * Same clamping, but the bounds come from a separate source list, so several rhythmograms can
 * share one vertical scale.
 */
fun buildRhythmogramChartPresentation(
    rrIntervalsMs: List<Int>,
    sharedScaleSourceMs: List<Int>,
): RhythmogramChartPresentation {
    val upper = (sharedScaleSourceMs.maxOrNull() ?: 1200).coerceAtLeast(1200).toFloat().coerceAtMost(2000f)
    val lower = (sharedScaleSourceMs.minOrNull() ?: 400).coerceAtMost(400).toFloat().coerceAtLeast(250f)
    return buildRhythmogramChartPresentationWithScale(rrIntervalsMs, lower, upper)
}

private fun buildRhythmogramChartPresentationWithScale(
    rrIntervalsMs: List<Int>,
    lower: Float,
    upper: Float,
): RhythmogramChartPresentation {
    // Given the clamps above, the range is always between 800 and 1750 ms.
    val range = (upper - lower).coerceAtLeast(1f)
    // Points spread over lastIndex, so five intervals land at x = 0, 0.25, …, 1 and a single
    // interval sits at x = 0. An empty list yields no points.
    val denominator = max(1, rrIntervalsMs.lastIndex)
    // A value equal to upper maps to y 0 (top), and values outside the scale are pinned to the
    // edge.
    val points = rrIntervalsMs.mapIndexed { index, value ->
        NormalizedReportChartPoint(
            xFraction = index.toFloat() / denominator.toFloat(),
            yFraction = 1f - ((value - lower) / range).coerceIn(0f, 1f),
        )
    }
    // Tick labels use integer division of the count, so ten intervals label 0, 2, 5, 7, 10.
    val count = rrIntervalsMs.size
    return RhythmogramChartPresentation(
        lowerMilliseconds = lower,
        upperMilliseconds = upper,
        points = points,
        xTicks = listOf(
            NormalizedReportChartTick(0f, "0"),
            NormalizedReportChartTick(0.25f, (count / 4).toString()),
            NormalizedReportChartTick(0.5f, (count / 2).toString()),
            NormalizedReportChartTick(0.75f, (count * 3 / 4).toString()),
            NormalizedReportChartTick(1f, count.toString()),
        ),
        yTicks = listOf(
            NormalizedReportChartTick(0f, secondsLabel(upper)),
            NormalizedReportChartTick(0.5f, secondsLabel((upper + lower) / 2f)),
            NormalizedReportChartTick(1f, secondsLabel(lower)),
        ),
    )
}

/**
 * Uses the US locale so the decimal separator is always a point, e.g. 1200 ms becomes "1.2 s".
 */
private fun secondsLabel(milliseconds: Float): String =
    java.lang.String.format(Locale.US, "%.1f s", milliseconds / 1000f)

fun buildHistogramChartPresentation(rrIntervalsMs: List<Int>): HistogramChartPresentation {
    val lower = 400
    val upper = 1300
    val step = 50
    // There are 18 half-open 50 ms buckets starting at 400, 450, …, 1250, so intervals below 400
    // or at 1300 and above are not counted.
    val counts = (lower until upper step step).map { bucket ->
        rrIntervalsMs.count { it in bucket until bucket + step }
    }
    // peakCount stays at least 1 even when no interval falls in the window.
    return HistogramChartPresentation(
        minimumMilliseconds = 400f,
        maximumMilliseconds = 1300f,
        bins = counts,
        peakCount = (counts.maxOrNull() ?: 1).coerceAtLeast(1),
        sympatheticLimitFraction = 0.33333334f,
        parasympatheticLimitFraction = 0.7222222f,
    )
}

fun buildScatterChartPresentation(rrIntervalsMs: List<Int>): ScatterChartPresentation {
    // Each consecutive pair becomes one point, so n intervals give n−1 points, and both axes map
    // 400..1300 ms. For example, 800 then 1000 gives x≈0.444 and y≈0.333, and it is an outlier
    // because the difference of 200 exceeds 180.
    val points = rrIntervalsMs.zipWithNext().map { (current, next) ->
        ScatterChartPoint(
            xFraction = ((current - 400f) / 900f).coerceIn(0f, 1f),
            yFraction = 1f - ((next - 400f) / 900f).coerceIn(0f, 1f),
            isOutlier = kotlin.math.abs(current - next) > 180,
        )
    }
    return ScatterChartPresentation(
        minimumMilliseconds = 400f,
        maximumMilliseconds = 1300f,
        points = points,
    )
}

fun buildNervousSpectrumChartPresentation(
    scoresPercent: List<Int>,
    model: NortaTraModel? = null,
): NervousSpectrumChartPresentation {
    if (model != null) {
        val spectrum = model.series("nervous_wave_spectrum_system.wave_spectrum").take(35)
        val maxValue = spectrum.maxOrNull() ?: 0.0
        // The floor keeps an all-zero or empty spectrum from dividing by zero.
        val scale = maxValue.coerceAtLeast(1e-12)
        val curves = (0 until 5).map { curveIndex ->
            val start = curveIndex * 7
            // The five curves cover indices 0..7, 7..14, 14..21, 21..28 and 28..34, sharing
            // endpoints. Missing indices read as 0.
            val end = minOf(34, (curveIndex + 1) * 7)
            (start..end).map { index ->
                val normalized = ((spectrum.getOrNull(index) ?: 0.0) / scale).coerceIn(0.0, 1.0).toFloat()
                NormalizedReportChartPoint(
                    xFraction = index / 34f,
                    yFraction = 1f - normalized * 0.90f,
                )
            }
        }
        return NervousSpectrumChartPresentation(
            bands = curves,
            xTicks = listOf(0, 7, 14, 21, 28, 34).map { index -> index / 34f to index.toString() },
            yTicks = (0..4).map { index ->
                val value = scale * (1.0 - index / 4.0) / 0.90
                index / 4f to String.format(Locale.US, "%.5f", value)
            },
        )
    }

    // A missing score counts as 0, and each score is clamped to 0..100 before becoming a 0..1
    // amplitude.
    val values = FloatArray(5) { index -> (scoresPercent.getOrNull(index) ?: 0).coerceIn(0, 100) / 100f }
    // Synthetic spectrum: one main and one side Gaussian peak per band, modulated by two sine ripples.
    fun response(x: Float): Float {
        var value = 0f
        values.forEachIndexed { index, amplitude ->
            val resonance = x - (index * 5f + 2.5f)
            val width = 1.15f + index * 0.10f
            val main = resonance / width
            value += amplitude * exp(-(main * main) / 2f)
            val side1 = (resonance - 1.25f) / 0.55f
            value += amplitude * 0.42f * exp(-(side1 * side1) / 2f)
        }
        // The ripple factor stays between 0.76 and 1.24, so it only reshapes the sum.
        val secondary = 1f + 0.16f * sin(2.2f * x) + 0.08f * sin(5.7f * x)
        return (value * secondary).coerceAtLeast(0f)
    }
    // The peak is found from 201 samples across x = 0..25 in steps of 1/8. The floor of 0.01
    // covers the case where every score is 0.
    val maxValue = (0..200).maxOf { step -> response(step / 8f) }.coerceAtLeast(0.01f)
    // Each band draws 41 points over its own 5-unit slice of 0..25, and neighbouring bands share
    // endpoints.
    val curves = (0 until 5).map { bandIndex ->
        val start = 5f * bandIndex
        val end = start + 5f
        (0..40).map { step ->
            val x = start + (end - start) * step / 40f
            NormalizedReportChartPoint(
                xFraction = x / 25f,
                yFraction = 1f - (response(x) / maxValue) * 0.90f,
            )
        }
    }
    return NervousSpectrumChartPresentation(bands = curves)
}

fun buildNeurodynamicMatrixPresentation(
    scoresPercent: List<Int>,
    neurohumoralRegulation: Int,
    model: NortaTraModel? = null,
): NeurodynamicMatrixPresentation {
    if (model != null) {
        // Scores up to 33 become Violation, up to 66 Changed, and anything above 66 Normal.
        val cells = model.series("android.matrix_scores").map { value ->
            when {
                value <= 33.0 -> NeurodynamicCellClass.Violation
                value <= 66.0 -> NeurodynamicCellClass.Changed
                else -> NeurodynamicCellClass.Normal
            }
        }
        val columns = 20
        // Rows are the ceiling of cells/20, with at least one row for an empty series.
        return NeurodynamicMatrixPresentation(columns, ((cells.size + columns - 1) / columns).coerceAtLeast(1), cells)
    }

    // The cuts are counts out of 200 cells. For example, scores of 40% and 30% give 80 Normal, 60
    // Changed and 60 Violation. If the two scores sum past 100, no Violation cells remain.
    val normalCut = ((scoresPercent.getOrNull(0) ?: 0).coerceIn(0, 100) * 200) / 100
    val changedCut = normalCut + ((scoresPercent.getOrNull(1) ?: 0).coerceIn(0, 100) * 200) / 100
    val cells = (0 until 200).map { index ->
        val position = (index * 73 + neurohumoralRegulation * 17) % 200
        when {
            position < normalCut -> NeurodynamicCellClass.Normal
            position < changedCut -> NeurodynamicCellClass.Changed
            else -> NeurodynamicCellClass.Violation
        }
    }
    return NeurodynamicMatrixPresentation(
        columns = 20,
        rows = 10,
        cells = cells,
    )
}

fun buildFrequencyBandChartPresentation(valuesPercent: List<Int>): FrequencyBandChartPresentation {
    var startAngle = -90f
    val arcs = valuesPercent.mapIndexed { index, value ->
        val sweep = value.coerceAtLeast(0) * 3.6f
        FrequencyBandArc(
            startDegrees = startAngle + FREQUENCY_ARC_HALF_GAP_DEGREES,
            sweepDegrees = (sweep - FREQUENCY_ARC_GAP_DEGREES).coerceAtLeast(0f),
            colorArgb = SHARED_SPECTRUM_COLORS_ARGB[index % SHARED_SPECTRUM_COLORS_ARGB.size],
        ).also {
            // The full sweep, including the gap, is added only after the arc is built, so the next
            // arc starts where this slot ends.
            startAngle += sweep
        }
    }
    return FrequencyBandChartPresentation(arcs = arcs)
}

/**
 * Each call creates a new anti-aliased Paint, so callers can change it without affecting others.
 */
internal fun fillPaint(colorArgb: Int): Paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
    color = colorArgb
    style = Paint.Style.FILL
}

internal fun strokePaint(colorArgb: Int, width: Float): Paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
    color = colorArgb
    style = Paint.Style.STROKE
    // Widths below 0.5 are raised to 0.5.
    strokeWidth = width.coerceAtLeast(0.5f)
}

internal fun textPaint(
    size: Float,
    colorArgb: Int,
    align: Paint.Align,
    typeface: Typeface?,
    bold: Boolean = false,
): Paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
    color = colorArgb
    textSize = size
    textAlign = align
    setTypeface(typeface)
    // Bold is synthesized by the Paint rather than by choosing a bold typeface, and a null
    // typeface is passed straight through.
    isFakeBoldText = bold
}
