package com.nortatra.biomatrixscan.report

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Typeface
import android.text.Layout
import com.nortatra.biomatrixscan.R
import com.nortatra.biomatrixscan.data.local.MeasurementCodec
import com.nortatra.biomatrixscan.data.local.MeasurementEntity
import com.nortatra.biomatrixscan.signal.CvrAnalyzer
import com.nortatra.biomatrixscan.signal.CvrStatus
import com.nortatra.biomatrixscan.signal.EcgDisplayTransform
import com.nortatra.biomatrixscan.signal.NamedScore
import com.nortatra.biomatrixscan.signal.secondaryHrv
import com.nortatra.biomatrixscan.signal.secondaryMethod
import com.nortatra.biomatrixscan.signal.withRecordedHrv
import java.util.Locale
import kotlin.math.max
import kotlin.math.roundToInt

object ReportPdfExporter {
    private var regularTypeface: Typeface? = null
    private var boldTypeface: Typeface? = null

    private fun drawEcg(
        context: Context,
        canvas: Canvas,
        measurement: MeasurementEntity,
        bounds: RectF
    ) {
        val header = RectF(bounds.left, bounds.top, bounds.right, bounds.top + 50f)
        canvas.drawRoundRect(
            header, 8f, 8f,
            Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFFF4ECDE.toInt() }
        )
        // The outline reuses the header rectangle and corner radius, so it sits exactly on the
        // fill drawn above.
        canvas.drawRoundRect(header, 8f, 8f, stroke(0x44C79A3C, 1.2f))
        drawParagraph(
            canvas, context.getString(R.string.ecg_live_graph_title),
            RectF(header.left + 14f, header.top + 13f, header.left + 230f, header.bottom - 5f),
            20f, 0xFF243A33.toInt(), true, 1
        )
        drawParagraph(
            canvas, context.getString(R.string.ecg_calibration_standard),
            RectF(header.left + 238f, header.top + 15f, header.right - 300f, header.bottom - 5f),
            15f, 0xFF68736E.toInt(), maxLines = 1
        )
        // The duration and rounded heart rate are right-aligned in the last 278 units of the
        // header.
        drawParagraph(
            canvas, "${formatDuration(measurement.durationMs)}  •  ${measurement.heartRateBpm.roundToInt()} bpm",
            RectF(header.right - 292f, header.top + 13f, header.right - 14f, header.bottom - 5f),
            17f, 0xFF243A33.toInt(), true, maxLines = 1, alignment = Layout.Alignment.ALIGN_OPPOSITE
        )

        val plot = RectF(bounds.left + 52f, header.bottom + 10f, bounds.right - 8f, bounds.bottom - 28f)
        drawEcgPaper(canvas, plot)
        val samples = MeasurementCodec.decodeSamples(measurement.rawEcg)
        // With fewer than two samples no line can be drawn, so only the empty ECG paper is left,
        // with no trace, labels or ticks.
        if (samples.size < 2) return

        // A stored rate of zero or below is treated as 1 Hz, so the divisions that follow never
        // divide by zero.
        val sampleRate = measurement.sampleRateHz.coerceAtLeast(1)
        // Only the first five seconds are plotted; for example, 250 Hz keeps 1250 samples, and
        // shorter recordings are used whole. The downsampling step is the integer size / 2500 with
        // a minimum of 1, so traces under 5000 points keep every point.
        val shown = samples.copyOfRange(0, (sampleRate * 5).coerceAtMost(samples.size))
        // Downsample the normalized trace to roughly 2500 points.
        val wave = EcgDisplayTransform.normalize(shown, sampleRate)
            .let { values -> values.filterIndexed { index, _ -> index % (values.size / 2500).coerceAtLeast(1) == 0 } }
        // The 0.2 s floor keeps the calibration width and tick spacing finite for very short
        // traces; for example, 1250 samples at 250 Hz gives 5.0 s.
        val seconds = (shown.size.toFloat() / sampleRate).coerceAtLeast(0.2f)
        // The trace starts 5.5% of the plot width in, and at least 46 units in, leaving room for
        // the calibration pulse.
        val plotLeft = plot.left + plot.width().times(0.055f).coerceAtLeast(46f)
        val baseline = plot.centerY()
        // This height is where the ±1 mV labels sit. Trace values are divided by 1.18 and clamped,
        // so anything beyond ±1.18 is flattened onto those lines.
        val amplitude = plot.height() * 0.36f
        // Calibration pulse drawn to the left of the trace.
        val calX = plot.left + 7f
        // The pulse is 0.2 s wide on the trace's time scale, clamped to 24–45 units; for example,
        // an 800-unit plot over 5 s gives 32.
        val calWidth =
            ((0.2f * plot.width()) / seconds).coerceIn(24f, 45f)
        val calibration = Path().apply {
            moveTo(calX, baseline)
            lineTo(calX + 6f, baseline)
            lineTo(calX + 6f, baseline - amplitude)
            lineTo(calX + 6f + calWidth, baseline - amplitude)
            lineTo(calX + 6f + calWidth, baseline)
            lineTo(plotLeft - 4f, baseline)
        }
        canvas.drawPath(calibration, stroke(0xFF68736E.toInt(), 2.5f))

        // ECG trace, clipped to the plot area.
        val trajectory = Path().apply {
            wave.forEachIndexed { index, value ->
                val x = plotLeft + (plot.right - plotLeft) * (index.toFloat() / max(1, wave.lastIndex))
                val y = baseline - amplitude * (value / 1.18f).coerceIn(-1f, 1f)
                if (index == 0) moveTo(x, y) else lineTo(x, y)
            }
        }
        // save/restore limits the clip to the trace, so the axis labels drawn afterwards outside
        // the plot are not cut off.
        canvas.save()
        canvas.clipRect(plot)
        canvas.drawPath(trajectory, stroke(0xFF68736E.toInt(), 2.2f))
        canvas.restore()

        listOf(1f, 0f, -1f).forEach { mv ->
            canvas.drawText(String.format(Locale.US, "%.1f mV", mv), plot.left - 8f, baseline - mv * amplitude + 5f,
                paint(14f, 0xFF68736E.toInt()).apply { textAlign = android.graphics.Paint.Align.RIGHT })
        }
        // One label per whole second, including 0; a 5 s trace is labelled 0:00 through 0:05.
        val tickCount = seconds.toInt().coerceAtLeast(1)
        repeat(tickCount + 1) { second ->
            val x = plot.left + plot.width() * (second / seconds)
            canvas.drawText(String.format(Locale.US, "0:%02d s", second), x, plot.bottom + 20f, paint(13f, 0xFF68736E.toInt()).apply { textAlign = android.graphics.Paint.Align.CENTER })
        }
    }

    private fun drawRhythmogram(canvas: Canvas, rr: List<Int>, bounds: RectF) {
        PdfRhythmogramRenderer.draw(
            canvas,
            bounds,
            buildRhythmogramChartPresentation(rr),
            SharedReportChartNativeStyle(regularTypeface, boldTypeface)
        )
    }

    private fun drawHistogram(context: Context, canvas: Canvas, rr: List<Int>, index: Double, bounds: RectF) {
        val headerBounds = RectF(bounds.left, bounds.top, bounds.right, bounds.top + 76f)
        drawMetricHeaderBand(
            canvas = canvas,
            bounds = headerBounds,
            value = index.roundToInt().toString(),
            label = context.getString(R.string.tension_index),
            range = context.getString(R.string.normal_range_value, "10-100"),
            color = if (index > 100.0) 0xFFDC5C5C.toInt() else if (index < 10.0) 0xFF4F85C7.toInt() else 0xFF3F9854.toInt(),
            legend = listOf(
                context.getString(R.string.short_rr) to 0xFFDC5C5C.toInt(),
                context.getString(R.string.long_rr) to 0xFF4F85C7.toInt()
            )
        )
        SharedReportChartRenderer.drawHistogram(
            canvas,
            RectF(bounds.left, headerBounds.bottom + 4f, bounds.right, bounds.bottom),
            buildHistogramChartPresentation(rr),
            SharedReportChartNativeStyle(regularTypeface, boldTypeface)
        )
    }

    private fun drawScatter(context: Context, canvas: Canvas, rr: List<Int>, bioRhythm: Double, bounds: RectF) {
        val headerBounds = RectF(bounds.left, bounds.top, bounds.right, bounds.top + 76f)
        drawMetricHeaderBand(
            canvas = canvas,
            bounds = headerBounds,
            value = String.format(Locale.US, "%.2f", bioRhythm),
            label = context.getString(R.string.vegetative_rhythm_index),
            range = context.getString(R.string.normal_range_value, "0.25-0.60"),
            color = if (bioRhythm in 0.25..0.6) 0xFF3F9854.toInt() else 0xFFDC5C5C.toInt()
        )
        SharedReportChartRenderer.drawScatter(
            canvas,
            RectF(bounds.left, headerBounds.bottom + 4f, bounds.right, bounds.bottom),
            buildScatterChartPresentation(rr),
            SharedReportChartNativeStyle(regularTypeface, boldTypeface)
        )
    }

    private fun drawSpectrum(
        canvas: Canvas,
        bands: List<NamedScore>,
        totalPower: Double,
        totalPowerLabel: String,
        bounds: RectF
    ) {
        SharedReportChartRenderer.drawSpectrumDonut(
            canvas,
            bounds,
            buildFrequencyBandChartPresentation(bands.map { it.value }),
            totalPower.roundToInt().toString(),
            totalPowerLabel,
            SharedReportChartNativeStyle(regularTypeface, boldTypeface)
        )
    }

    private fun drawSpectrumDescriptions(context: Context, canvas: Canvas, bounds: RectF) {
        drawGraphicPanel(canvas, bounds)
        val items = listOf(
            Triple("VLF", context.getString(R.string.vlf_plain_description), SHARED_SPECTRUM_COLORS_ARGB[0]),
            Triple("LF", context.getString(R.string.lf_plain_description), SHARED_SPECTRUM_COLORS_ARGB[1]),
            Triple("HF", context.getString(R.string.hf_plain_description), SHARED_SPECTRUM_COLORS_ARGB[2])
        )
        // The three bands share the panel height equally. Each description is clipped to three
        // lines, so long translations are cut off rather than pushed into the next row.
        val rowHeight = bounds.height() / items.size
        items.forEachIndexed { index, (code, description, color) ->
            val top = bounds.top + index * rowHeight
            // Separators are drawn only between rows, never above the first.
            if (index > 0) {
                canvas.drawLine(bounds.left + 18f, top, bounds.right - 18f, top, stroke(0x228C8580, 1f))
            }
            canvas.drawCircle(
                bounds.left + 28f,
                top + 28f,
                7f,
                Paint(Paint.ANTI_ALIAS_FLAG).apply { this.color = color }
            )
            drawParagraph(
                canvas,
                code,
                RectF(bounds.left + 46f, top + 12f, bounds.right - 16f, top + 43f),
                17f,
                0xFF243A33.toInt(),
                true,
                1
            )
            drawParagraph(
                canvas,
                description,
                RectF(bounds.left + 24f, top + 48f, bounds.right - 18f, top + rowHeight - 10f),
                13f,
                0xFF68736E.toInt(),
                maxLines = 3
            )
        }
    }

    private fun drawCirculationRegulation(
        context: Context,
        canvas: Canvas,
        presentation: MeasurementReportPresentation,
        bounds: RectF
    ) {
        drawGraphicPanel(canvas, bounds)
        // The assessment is built from RR intervals, classifications, age and gender, then
        // combined with the HRV recorded in the analysis. RMSSD, SDNN and the score may therefore
        // be null.
        val assessment = CvrAnalyzer.analyze(
            presentation.rrIntervalsMs,
            presentation.rrClassifications,
            presentation.calendarAge,
            presentation.gender
        ).withRecordedHrv(
            presentation.analysis.secondaryHrv(presentation.result),
            presentation.analysis.secondaryMethod()
        )
        val labels = buildList {
            // The score cell appears only when a score exists, so the row has either four or five
            // cells.
            assessment.score?.let {
                add(context.getString(R.string.circulation_regulation_score) to "$it%")
            }
            add("RMSSD" to (assessment.rmssdMs?.let { String.format(Locale.US, "%.1f ms", it) } ?: "-"))
            add("SDNN" to (assessment.sdnnMs?.let { String.format(Locale.US, "%.1f ms", it) } ?: "-"))
            add(context.getString(R.string.valid_heartbeats) to String.format(Locale.US, "%.0f%%", assessment.validNnPercent))
            add(context.getString(R.string.scan_confidence) to "${assessment.confidence}%")
        }
        // There is a 24-unit margin on each side and a 14-unit gap between cells; for example,
        // 1000 width with five cells gives (1000 - 48 - 56) / 5 = 179.2.
        val cellWidth = (bounds.width() - 48f - 14f * (labels.size - 1)) / labels.size
        labels.forEachIndexed { index, (label, value) ->
            val left = bounds.left + 24f + index * (cellWidth + 14f)
            drawCompactMetric(
                canvas, label, value,
                RectF(left, bounds.top + 28f, left + cellWidth, bounds.top + 132f)
            )
        }
        // Only insufficient data and poor signal quality produce a warning. Because this when is
        // exhaustive, any new CvrStatus must be handled here.
        val statusMessage = when (assessment.status) {
            CvrStatus.VALID -> null
            CvrStatus.CALIBRATION_UNAVAILABLE -> null
            CvrStatus.INSUFFICIENT_DATA ->
                context.getString(R.string.cvr_not_enough_data)
            CvrStatus.INVALID_SIGNAL_QUALITY ->
                context.getString(R.string.cvr_signal_unreliable)
        }
        statusMessage?.let {
            drawParagraph(
                canvas,
                it,
                RectF(bounds.left + 24f, bounds.top + 160f, bounds.right - 24f, bounds.top + 205f),
                18f,
                0xFFDC5C5C.toInt(),
                true,
                maxLines = 2
            )
        }
    }

    private fun drawBiologicalAgeUnavailable(context: Context, canvas: Canvas, bounds: RectF) {
        drawGraphicPanel(canvas, bounds)
        drawParagraph(
            canvas,
            context.getString(R.string.biological_age_not_calculated),
            RectF(bounds.left + 40f, bounds.top + 95f, bounds.right - 40f, bounds.top + 150f),
            29f,
            0xFF86632C.toInt(),
            true,
            alignment = Layout.Alignment.ALIGN_CENTER,
            maxLines = 2
        )
        drawParagraph(
            canvas,
            context.getString(R.string.biological_age_minimum_age),
            RectF(bounds.left + 100f, bounds.top + 180f, bounds.right - 100f, bounds.bottom - 70f),
            20f,
            0xFF243A33.toInt(),
            alignment = Layout.Alignment.ALIGN_CENTER,
            maxLines = 5
        )
    }

    private fun drawAgeCurve(context: Context, canvas: Canvas, age: Int, bio: Int, bounds: RectF) {
        val presentation = buildBiologicalAgeChartPresentation(age, bio)
        JournalPdfGraphics.age(
            canvas,
            bounds,
            presentation,
            BiologicalAgeChartLabels(
                context.getString(R.string.age_at_measurement),
                context.getString(R.string.biological_age),
                ReportLocalePolicy.westernizeDigits(context.getString(R.string.years_value, age)),
                ReportLocalePolicy.westernizeDigits(context.getString(R.string.years_value, bio)),
                presentation.xTicks.map { year ->
                    ReportLocalePolicy.westernizeDigits(
                        context.getString(R.string.age_axis_year_short, year)
                    )
                }
            ),
            SharedReportChartNativeStyle(regularTypeface, boldTypeface)
        )
    }

}
