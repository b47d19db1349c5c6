package com.nortatra.biomatrixscan.report

import android.content.Context
import android.graphics.Canvas
import android.graphics.RectF
import android.graphics.Typeface
import android.graphics.pdf.PdfDocument
import com.nortatra.biomatrixscan.R
import com.nortatra.biomatrixscan.data.local.MeasurementEntity
import com.nortatra.biomatrixscan.data.local.UserEntity
import com.nortatra.biomatrixscan.ui.DailyForecastObservation
import java.io.File
import java.io.FileOutputStream
import java.util.Locale
import kotlin.math.roundToInt

object ReportPdfExporter {
    /**
     * Pages are laid out in a 1240 x 1754 unit space (A4 at 150 dpi); MARGIN 58 puts the right
     * content edge at 1182.
     */
    private const val PAGE_WIDTH = 1240
    private const val PAGE_HEIGHT = 1754
    private const val MARGIN = 58f

    /**
     * Page opened most recently for drawing; each page method finishes it through this field, and
     * create() clears it in its finally block.
     */
    private var currentPage: PdfDocument.Page? = null

    // A4 in PostScript points.
    private const val PDF_PAGE_WIDTH = 595
    private const val PDF_PAGE_HEIGHT = 842
    /**
     * Uses the smaller ratio so both dimensions fit: 595/1240 ≈ 0.4798 against 842/1754 ≈ 0.4800,
     * so width sets the scale.
     */
    private val PDF_CONTENT_SCALE = minOf(
        PDF_PAGE_WIDTH.toFloat() / PAGE_WIDTH,
        PDF_PAGE_HEIGHT.toFloat() / PAGE_HEIGHT
    )

    // Platform fonts until configureTypography() runs.
    private var regularTypeface = Typeface.SANS_SERIF
    private var boldTypeface = Typeface.DEFAULT_BOLD
    private var activeLocale: Locale = Locale.getDefault()

    private const val GRAPHITE = 0xFF243A33.toInt()
    private const val ASH = 0xFF68736E.toInt()
    private const val PEARL = 0xFFF4ECDE.toInt()
    private const val GOLD = 0xFF86632C.toInt()
    private const val BROWN = 0xFF68736E.toInt()
    private const val GREEN = 0xFF3F9854.toInt()
    private const val RED = 0xFFDC5C5C.toInt()
    private const val PURPLE = 0xFF9A4CC2.toInt()
    private const val BLUE = 0xFF4F85C7.toInt()

    internal fun create(
        context: Context,
        user: UserEntity,
        measurement: MeasurementEntity,
        forecastHistory: List<DailyForecastObservation> = emptyList()
    ): File = synchronized(ReportPdfExporter) {
        // Runs first so every page below uses this context's fonts and locale rather than values
        // left by an earlier export.
        configureTypography(context)
        val presentation = MeasurementReportPresentation.fromSaved(user, measurement, forecastHistory)
        val document = PdfDocument()
        try {
            drawOverviewPage(context, document, user, measurement, presentation)
            drawEcgDynamicsPage(context, document, user, measurement, presentation)
            drawHrvPage(context, document, user, measurement, presentation)
            drawEnergyPage(context, document, user, measurement, presentation)
            drawFunctionalPortraitsPage(context, document, user, measurement, presentation)
            drawAgeForecastPage(context, document, user, measurement, presentation)
            drawAuraChakraPage(context, document, user, measurement, presentation)
            drawEasternPage(context, document, user, measurement, presentation)
            (0..2).forEach { index ->
                val pageCanvas = startPage(context, document, user, measurement, number = 9 + index)
                JournalPdfGuide.draw(
                    context,
                    pageCanvas,
                    index,
                    SharedReportChartNativeStyle(regularTypeface, boldTypeface)
                )
                drawFooter(context, pageCanvas, 9 + index)
                // PdfDocument keeps only one page open at a time, so each page must be finished
                // before the next startPage.
                document.finishPage(currentPage!!)
            }
            // mkdirs() returns false if the folder already exists; its result is ignored and the
            // write below fails if the folder is still missing.
            val reportsDir = File(context.cacheDir, "reports").apply { mkdirs() }
            val output = File(reportsDir, singleReportFileName(user.fullName, measurement.startedAtEpochMs))
            // The write must finish before the document is closed in the finally block.
            FileOutputStream(output).use(document::writeTo)
            output
        } finally {
            // Runs on success and on failure, so a failed export leaves no open page behind and
            // still releases the document.
            currentPage = null
            document.close()
        }
    }

    private fun drawOverviewPage(
        context: Context,
        document: PdfDocument,
        user: UserEntity,
        measurement: MeasurementEntity,
        presentation: MeasurementReportPresentation
    ) {
        val canvas = startPage(context, document, user, measurement, number = 1)
        var y = 286f

        sectionTitle(canvas, context.getString(R.string.integral_indices), y)
        y += 29f

        // roundToInt() throws on NaN, so the heart rate must be a real number here.
        drawCompactMetric(
            canvas,
            context.getString(R.string.heart_rate),
            "${presentation.heartRateBpm.roundToInt()} bpm",
            RectF(58f, y, 360f, y + 95f)
        )
        drawCompactMetric(
            canvas,
            hrvQualityLabel(context, presentation.analysis),
            "${presentation.reliabilityPercent.roundToInt()}%",
            RectF(385f, y, 685f, y + 95f)
        )
        drawCompactMetric(
            canvas,
            context.getString(R.string.duration),
            formatDuration(presentation.durationMs),
            RectF(710f, y, 1010f, y + 95f)
        )
        // The last card is narrower (1035 to 1182) so it stops at the right margin.
        drawCompactMetric(
            canvas,
            context.getString(R.string.rr_intervals),
            presentation.result.totalRr.toString(),
            RectF(1035f, y, 1182f, y + 95f)
        )

        y += 175f
        // Gauge centres are 244 units apart; each description below is centred on its gauge and is
        // 200 wide.
        val gaugeXPositions = listOf(132f, 376f, 620f, 864f, 1108f)
        val scores = listOf(
            Triple(
                context.getString(R.string.overall_condition),
                presentation.analysis.core.fsi,
                context.getString(R.string.overall_condition_description)
            ),
            Triple(
                context.getString(R.string.body_balance),
                presentation.analysis.core.vri,
                context.getString(R.string.body_balance_description)
            ),
            Triple(
                context.getString(R.string.nerve_hormone_balance),
                presentation.analysis.core.nri,
                context.getString(R.string.nerve_hormone_balance_description)
            ),
            Triple(
                context.getString(R.string.rhythm_stress_repair),
                presentation.analysis.core.psi,
                context.getString(R.string.stress_recovery_description)
            ),
            Triple(
                context.getString(R.string.ability_to_adapt),
                presentation.analysis.core.api,
                context.getString(R.string.ability_to_adapt_description)
            )
        )
        // Matched to scores by index, so both lists must keep five entries in the same order.
        val gaugeColors = listOf(RED, GREEN, GOLD, PURPLE, BLUE)
        scores.forEachIndexed { index, (label, value, _) ->
            drawGauge(canvas, label, value, gaugeXPositions[index], y, 69f, gaugeColors[index])
        }
        scores.forEachIndexed { index, (_, _, description) ->
            drawParagraph(
                canvas,
                description,
                RectF(gaugeXPositions[index] - 100f, y + 200f, gaugeXPositions[index] + 100f, y + 325f),
                textSize = 15f,
                color = BROWN,
                maxLines = 5
            )
        }

        // Fixed position rather than a running offset, so this panel does not move when the layout
        // above changes.
        y = 885f
        drawGraphicPanel(canvas, RectF(MARGIN, y, 1182f, 1225f))
        sectionTitle(
            canvas,
            context.getString(R.string.record_overview),
            930f,
            left = 86f,
            color = GOLD
        )
        val overviewItems = listOf(
            context.getString(R.string.date_of_measurement) to formatDate(measurement.startedAtEpochMs),
            context.getString(R.string.age_at_measurement) to context.getString(
                R.string.years_value,
                presentation.calendarAge
            ),
            context.getString(R.string.total_intervals) to presentation.result.totalRr.toString(),
            context.getString(R.string.accepted_intervals) to presentation.result.acceptedRr.toString()
        )
        // Right-to-left column order for Arabic.
        val orderedOverviewItems = if (activeLocale.language == "ar") {
            overviewItems.asReversed()
        } else {
            overviewItems
        }
        orderedOverviewItems.forEachIndexed { index, (label, value) ->
            val x = 86f + (index * 271.5f)
            // In Arabic the date value gets 18 instead of 24 to fit its column. The label is
            // matched by comparing strings, so it depends on the resource text.
            val dateValueTextSize =
                if (
                    activeLocale.language == "ar" &&
                    label == context.getString(R.string.date_of_measurement)
                ) {
                    18f
                } else {
                    24f
                }
            drawValue(
                canvas,
                label = label,
                value = value,
                x = x,
                y = 985f,
                width = 253.5f,
                valueTextSize = dateValueTextSize
            )
        }
        drawParagraph(
            canvas,
            context.getString(R.string.report_integral_help),
            RectF(86f, 1100f, 1154f, 1205f),
            textSize = 18f,
            color = GRAPHITE,
            maxLines = 4
        )

        drawEducationalNote(context, canvas, top = 1320f)
        drawFooter(context, canvas, 1)
        document.finishPage(currentPage!!)
    }

    private fun drawEcgDynamicsPage(
        context: Context,
        document: PdfDocument,
        user: UserEntity,
        measurement: MeasurementEntity,
        presentation: MeasurementReportPresentation
    ) {
        val canvas = startPage(context, document, user, measurement, number = 2)
        sectionTitle(canvas, context.getString(R.string.ecg_live_graph_title), 280f)
        drawEcg(context, canvas, measurement, RectF(58f, 305f, 1182f, 685f))
        drawParagraph(
            canvas,
            context.getString(R.string.report_ecg_overview_help),
            RectF(58f, 705f, 1182f, 780f),
            textSize = 17f,
            color = BROWN,
            maxLines = 3
        )

        sectionTitle(canvas, context.getString(R.string.live_body_changes), 845f)
        drawPhysiologicalDynamics(
            canvas,
            dynamics = presentation.physiologicalDynamics,
            labels = listOf(
                context.getString(R.string.overall_condition),
                context.getString(R.string.body_balance),
                context.getString(R.string.nerve_hormone_balance),
                context.getString(R.string.rhythm_stress_repair),
                context.getString(R.string.ability_to_adapt)
            ),
            bounds = RectF(58f, 875f, 800f, 1420f)
        )

        drawParagraph(
            canvas,
            context.getString(R.string.report_dynamics_help),
            RectF(835f, 885f, 1182f, 1120f),
            textSize = 18f,
            color = GRAPHITE,
            maxLines = 8
        )
        drawCoherenceTraceNative(
            canvas = canvas,
            sample = presentation.coherenceDynamics,
            bounds = RectF(835f, 1150f, 1182f, 1420f),
            labels = coherenceTraceLabels(context),
            style = coherenceTraceStyle()
        )

        drawFooter(context, canvas, 2)
        document.finishPage(currentPage!!)
    }

    private fun drawHrvPage(
        context: Context,
        document: PdfDocument,
        user: UserEntity,
        measurement: MeasurementEntity,
        presentation: MeasurementReportPresentation
    ) {
        val canvas = startPage(context, document, user, measurement, number = 3)
        sectionTitle(canvas, context.getString(R.string.standard_hrv), 280f)

        val metrics = hrvMetricRows(context, presentation)

        // Five columns, each 224.8 wide (5 × 224.8 = 1124, the width between margins), with a
        // 12-unit gap. For example, index 7 falls in column 2, row 1.
        metrics.forEachIndexed { index, (label, value) ->
            val column = index % 5
            val row = index / 5
            val x = MARGIN + (column * 224.8f)
            val y = 305f + (row * 100f)
            drawCompactMetric(canvas, label, value, RectF(x, y, x + 224.8f - 12f, y + 85f))
        }

        drawParagraph(
            canvas,
            hrvMethodNote(context, presentation),
            RectF(MARGIN, 498f, 1182f, 548f),
            textSize = 12f,
            color = BROWN,
            maxLines = 3
        )

        sectionTitle(canvas, context.getString(R.string.rhythmogram), 555f)
        drawRhythmogram(canvas, presentation.rrIntervalsMs, RectF(MARGIN, 580f, 1182f, 765f))

        // The histogram ends at 555 and the scatterogram starts at 650, which leaves a gutter
        // between the two charts.
        val histogramWidth = 497f
        sectionTitle(canvas, context.getString(R.string.rr_histogram), 825f, width = MARGIN + histogramWidth)
        drawHistogram(
            context,
            canvas,
            presentation.rrIntervalsMs,
            presentation.result.tensionIndex,
            RectF(MARGIN, 850f, MARGIN + histogramWidth, 1035f)
        )
        drawParagraph(
            canvas,
            context.getString(R.string.report_histogram_help),
            RectF(MARGIN, 1045f, MARGIN + histogramWidth, 1145f),
            textSize = 12f,
            color = GRAPHITE,
            maxLines = 6
        )

        sectionTitle(canvas, context.getString(R.string.scatterogram), 825f, left = 650f)
        drawScatter(
            context,
            canvas,
            presentation.rrIntervalsMs,
            presentation.result.vegetativeHeartRhythmIndex,
            RectF(650f, 850f, 1182f, 1035f)
        )
        drawParagraph(
            canvas,
            context.getString(R.string.report_scatter_help),
            RectF(650f, 1045f, 1182f, 1145f),
            textSize = 13f,
            color = GRAPHITE,
            maxLines = 4
        )

        sectionTitle(canvas, context.getString(R.string.spectrum_diagram), 1190f)
        // Only an explicit false hides the spectrum; a null hrvMethod still draws it.
        val spectrumAvailable = presentation.analysis.hrvMethod?.spectrumAvailable != false
        if (spectrumAvailable) {
            drawSpectrum(
                canvas,
                presentation.analysis.frequencyPercent,
                presentation.result.totalPower,
                context.getString(R.string.total_power),
                RectF(MARGIN, 1215f, 485f, 1525f)
            )
            drawScoreList(context, canvas, presentation.analysis.frequencyPercent, x = 525f, startY = 1265f, lineHeight = 48f, width = 230f)
            drawSpectrumDescriptions(context, canvas, RectF(790f, 1225f, 1182f, 1535f))
        } else {
            drawParagraph(
                canvas,
                context.getString(R.string.hrv_spectrum_unavailable),
                RectF(MARGIN, 1215f, 1182f, 1450f),
                textSize = 18f,
                color = BROWN,
                maxLines = 5
            )
        }

        drawFooter(context, canvas, 3)
        document.finishPage(currentPage!!)
    }

}
