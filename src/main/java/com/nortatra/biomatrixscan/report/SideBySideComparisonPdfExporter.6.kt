package com.nortatra.biomatrixscan.report

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Typeface
import com.nortatra.biomatrixscan.PhysiologicalDynamicsPoint
import com.nortatra.biomatrixscan.R
import com.nortatra.biomatrixscan.signal.EcgDisplayTransform
import java.util.Locale
import kotlin.math.roundToInt

/**
 * Draws the ECG, dynamics, HRV metric, histogram, scatter, spectrum and
 * neurodynamic sections of the side-by-side comparison report.
 */
object SideBySideComparisonPdfExporter {

    private var regularTypeface: Typeface? = null
    private var boldTypeface: Typeface? = null

    private fun drawEcgSession(
        context: Context,
        canvas: Canvas,
        session: MeasurementReportPresentation,
        bounds: RectF
    ) {
        paragraph(
            canvas,
            "${formatDuration(session.durationMs)}  |  ${session.heartRateBpm.roundToInt()} bpm",
            RectF(bounds.left, bounds.top, bounds.right, bounds.top + 28f),
            14f,
            -9931922,
            true,
            1
        )
        // The chart begins 12 units below the 28-unit header line.
        val chart = RectF(bounds.left, bounds.top + 40f, bounds.right, bounds.bottom)
        drawChartGrid(canvas, chart, 25, 10)
        val samples = session.ecgSamples
        // A path needs two points. The grid is drawn before this check, so a short recording still
        // shows an empty chart.
        if (samples.size < 2) {
            return
        }

        // Clamping to at least 1 keeps a zero or negative rate from making an empty five-second
        // window.
        val sourceHz = session.sampleRateHz.coerceAtLeast(1)
        // Normalize the first five seconds and thin them out to at most about 1600 points.
        val displaySamples = samples
            .copyOfRange(0, (sourceHz * 5).coerceAtMost(samples.size))
            .let { EcgDisplayTransform.normalize(it, sourceHz).toList() }
            .let { list ->
                val stride = (list.size / 1_600).coerceAtLeast(1)
                // For example, 5000 samples at 1000 Hz give a stride of 3, which keeps 1667
                // points. Below 3200 samples the stride stays 1 and every sample is kept.
                list.filterIndexed { index, _ -> index % stride == 0 }
            }
        val path = Path()
        displaySamples.forEachIndexed { index, rawVolt ->
            val x = chart.left + index / maxOf(1, displaySamples.lastIndex).toFloat() * chart.width()
            // Values are scaled so that ±1.18 reaches 37% of the height above or below centre.
            // Anything larger is flattened there, so the trace never leaves the middle 74% of the
            // chart.
            val y = chart.centerY() - (rawVolt / 1.18f).coerceIn(-1f, 1f) * chart.height() * 0.37f
            if (index == 0) {
                path.moveTo(x, y)
            } else {
                path.lineTo(x, y)
            }
        }
        // The clip keeps the stroke inside the chart. save/restore stops the clip from affecting
        // anything drawn afterwards.
        canvas.save()
        canvas.clipRect(chart)
        canvas.drawPath(path, stroke(-9931922, 2.2f))
        canvas.restore()
    }

    private fun coherenceTraceLabels(context: Context): CoherenceTraceLabels =
        CoherenceTraceLabels(
            context.getString(R.string.coherence_trace),
            context.getString(R.string.coherence_initializing),
            context.getString(R.string.coherence_imbalance),
            context.getString(R.string.coherence_normal),
            context.getString(R.string.coherence_balance),
            context.getString(R.string.coherence_not_recorded)
        )

    private fun coherenceTraceStyle(): CoherenceTraceStyle =
        CoherenceTraceStyle(
            regularTypeface,
            boldTypeface,
            -14403021,
            -7970004,
            -2335652,
            -11565625,
            -12609452
        )

    private fun drawDynamicsSession(
        context: Context,
        canvas: Canvas,
        session: MeasurementReportPresentation,
        bounds: RectF
    ) {
        // The coherence trace takes the top 215 units. The dynamics chart starts 20 units below
        // it.
        drawCoherenceTraceNative(
            canvas,
            session.coherenceDynamics,
            RectF(bounds.left, bounds.top, bounds.right, bounds.top + 215f),
            coherenceTraceLabels(context),
            coherenceTraceStyle()
        )

        val points = session.physiologicalDynamics
        val top = bounds.top + 235f
        // The 155 units left below the chart hold the three legend rows, which are 39 units apart.
        val chart = RectF(bounds.left + 35f, top + 8f, bounds.right - 8f, bounds.bottom - 155f)
        drawChartGrid(canvas, chart, 8, 4)

        // Selectors, colors and legend labels are matched by index. Reordering one list without
        // the others gives a series the wrong colour or label.
        val selectors = listOf<(PhysiologicalDynamicsPoint) -> Int>(
            { it.indices.fsi },
            { it.indices.vri },
            { it.indices.nri },
            { it.indices.psi },
            { it.indices.api }
        )
        val colors = listOf(-2335652, -12609452, -7970004, -6665022, -11565625)
        // With fewer than two points only the grid and legend are drawn.
        if (points.size >= 2) {
            selectors.forEachIndexed { seriesIndex, selector ->
                val path = Path()
                points.forEachIndexed { pointIndex, point ->
                    val x = chart.left + pointIndex / maxOf(1, points.lastIndex).toFloat() * chart.width()
                    // Scores are clamped to 0..100, with 0 on the bottom edge and 100 on the top
                    // edge.
                    val y = chart.bottom - selector(point).coerceIn(0, 100) / 100f * chart.height()
                    if (pointIndex == 0) {
                        path.moveTo(x, y)
                    } else {
                        path.lineTo(x, y)
                    }
                }
                canvas.drawPath(path, stroke(colors[seriesIndex], 2.5f))
            }
        }

        val labels = listOf(
            context.getString(R.string.overall_condition),
            context.getString(R.string.body_balance),
            context.getString(R.string.nerve_hormone_balance),
            context.getString(R.string.rhythm_stress_repair),
            context.getString(R.string.ability_to_adapt)
        )
        // The legend uses two columns. Index 4 goes to column 0, row 2, which is 78 units below
        // the first row.
        labels.forEachIndexed { index, label ->
            val column = index % 2
            val row = index / 2
            val x = bounds.left + column * bounds.width() / 2f
            val y = chart.bottom + 24f + row * 39f
            val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = colors[index] }
            canvas.drawCircle(x + 7f, y + 8f, 6f, paint)
            paragraph(
                canvas,
                label,
                RectF(x + 20f, y - 3f, x + bounds.width() / 2f - 8f, y + 31f),
                12f,
                -14403021,
                true,
                2
            )
        }
    }

    private fun drawHrvMetrics(
        context: Context,
        canvas: Canvas,
        session: MeasurementReportPresentation,
        bounds: RectF
    ) {
        val metrics = hrvMetricRows(context, session)

        drawMetricGrid(canvas, metrics, bounds, 2)
    }

    private fun drawRhythmogram(
        canvas: Canvas,
        session: MeasurementReportPresentation,
        bounds: RectF
    ) {
        PdfRhythmogramRenderer.draw(
            canvas,
            bounds,
            buildRhythmogramChartPresentation(session.rrIntervalsMs),
            sharedStyle()
        )
    }

    private fun drawHistogram(
        context: Context,
        canvas: Canvas,
        session: MeasurementReportPresentation,
        bounds: RectF
    ) {
        paragraph(
            canvas,
            context.getString(R.string.tension_index) + "  " + session.result.tensionIndex.roundToInt() + "    " +
                context.getString(R.string.short_rr) + " / " + context.getString(R.string.long_rr),
            RectF(bounds.left, bounds.top, bounds.right, bounds.top + 30f),
            12f,
            -14403021,
            true,
            1
        )
        SharedReportChartRenderer.drawHistogram(
            canvas,
            RectF(bounds.left, bounds.top + 36f, bounds.right, bounds.bottom),
            buildHistogramChartPresentation(session.rrIntervalsMs),
            sharedStyle()
        )
    }

    private fun drawScatter(
        context: Context,
        canvas: Canvas,
        session: MeasurementReportPresentation,
        bounds: RectF
    ) {
        paragraph(
            canvas,
            (context.getString(R.string.vegetative_rhythm_index) + "  %.2f").format(Locale.US, session.result.vegetativeHeartRhythmIndex),
            RectF(bounds.left, bounds.top, bounds.right, bounds.top + 30f),
            12f,
            -14403021,
            true,
            1
        )
        SharedReportChartRenderer.drawScatter(
            canvas,
            RectF(bounds.left, bounds.top + 36f, bounds.right, bounds.bottom),
            buildScatterChartPresentation(session.rrIntervalsMs),
            sharedStyle()
        )
    }

    private fun drawSpectrumSession(
        context: Context,
        canvas: Canvas,
        session: MeasurementReportPresentation,
        bounds: RectF
    ) {
        // Only an explicit false skips the spectrum. A null hrvMethod still draws the donut.
        if (session.analysis.hrvMethod?.spectrumAvailable == false) {
            drawExplanation(canvas, hrvMethodNote(context, session), bounds, 12)
            return
        }
        val donutBottom = bounds.top + 430f
        SharedReportChartRenderer.drawSpectrumDonut(
            canvas,
            RectF(bounds.left + 35f, bounds.top + 12f, bounds.right - 35f, donutBottom),
            buildFrequencyBandChartPresentation(
                session.analysis.frequencyPercent.map { it.value }
            ),
            session.result.totalPower.roundToInt().toString(),
            context.getString(R.string.total_power),
            sharedStyle()
        )

        // Each label must match a frequencyPercent name, ignoring case. A band with no match is
        // shown as 0%.
        data class BandText(val label: String, val text: String, val color: Int)
        val bands = listOf(
            BandText("VLF", context.getString(R.string.vlf_plain_description), SHARED_SPECTRUM_COLORS_ARGB[0]),
            BandText("LF", context.getString(R.string.lf_plain_description), SHARED_SPECTRUM_COLORS_ARGB[1]),
            BandText("HF", context.getString(R.string.hf_plain_description), SHARED_SPECTRUM_COLORS_ARGB[2])
        )
        drawExplanation(
            canvas,
            hrvMethodNote(context, session),
            RectF(bounds.left, bounds.top + 438f, bounds.right, bounds.top + 568f),
            7
        )
        val rowTop2 = bounds.top + 590f
        // The height left under the note is split equally among the three band rows.
        val rowHeight = (bounds.bottom - rowTop2) / bands.size
        bands.forEachIndexed { index, band ->
            val y = rowTop2 + index * rowHeight
            val value = session.analysis.frequencyPercent
                .firstOrNull { it.name.equals(band.label, ignoreCase = true) }
                ?.value ?: 0
            // Separators are drawn only between rows, never above the first one.
            if (index > 0) {
                canvas.drawLine(bounds.left, y, bounds.right, y, stroke(0x228C8580, 1f))
            }
            val dot = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = band.color }
            canvas.drawCircle(bounds.left + 8f, y + 18f, 6f, dot)
            paragraph(
                canvas,
                "${band.label}  $value%",
                RectF(bounds.left + 22f, y + 4f, bounds.right, y + 34f),
                16f,
                -14403021,
                true,
                1
            )
            paragraph(
                canvas,
                band.text,
                RectF(bounds.left + 4f, y + 42f, bounds.right, y + rowHeight - 10f),
                13f,
                -9931922,
                false,
                4
            )
        }
    }

    private fun drawNeurodynamicSession(
        context: Context,
        canvas: Canvas,
        session: MeasurementReportPresentation,
        bounds: RectF
    ) {
        paragraph(
            canvas,
            context.getString(R.string.nerve_hormone_balance) + "  " + session.analysis.core.nri + "%",
            RectF(bounds.left, bounds.top, bounds.right, bounds.top + 28f),
            14f,
            -14403021,
            true,
            1
        )
        // The matrix ends 84 units above the bottom. That leaves the 78-unit score rows plus a
        // 6-unit gap.
        val matrix = RectF(bounds.left, bounds.top + 36f, bounds.right, bounds.bottom - 84f)
        SharedReportChartRenderer.drawNeurodynamicMatrix(
            canvas,
            matrix,
            buildNeurodynamicMatrixPresentation(
                session.analysis.neurodynamic.map { it.value },
                session.analysis.core.nri,
                session.analysis.nortaTraModel
            ),
            sharedStyle()
        )
        drawScoreRows(
            context,
            canvas,
            session.analysis.neurodynamic,
            RectF(bounds.left, bounds.bottom - 78f, bounds.right, bounds.bottom),
            false
        )
    }

}
