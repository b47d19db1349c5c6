/*
 * Renders one saved measurement and its user into a multi-page PDF report in the app cache and
 * returns that file. create() locks the exporter, loads the locale and typefaces, and builds one
 * presentation object. It then draws eight content pages and three guide pages in a fixed order.
 * Each page opens through startPage, which scales the canvas and draws the backdrop, header and
 * chapter marker, and closes with a footer and finishPage. Local helpers draw panels, text and
 * small charts, while shared renderers draw the larger charts, and all of them get the same
 * typeface pair. The current page, active locale and typefaces live in object-level fields, which
 * is why creation is serialized and why configureTypography must run before any text is drawn.
 */
package com.nortatra.biomatrixscan.report

import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Typeface
import android.graphics.pdf.PdfDocument
import android.text.Layout
import android.text.StaticLayout
import android.text.TextDirectionHeuristics
import android.text.TextPaint
import android.text.TextUtils
import androidx.core.content.res.ResourcesCompat
import com.nortatra.biomatrixscan.PhysiologicalDynamicsPoint
import com.nortatra.biomatrixscan.R
import com.nortatra.biomatrixscan.data.local.MeasurementCodec
import com.nortatra.biomatrixscan.data.local.MeasurementEntity
import com.nortatra.biomatrixscan.data.local.ReportSnapshotCodec
import com.nortatra.biomatrixscan.data.local.UserEntity
import com.nortatra.biomatrixscan.signal.AuraFieldAnalyzer
import com.nortatra.biomatrixscan.signal.AuraFieldPhase
import com.nortatra.biomatrixscan.signal.AuraFieldPresentation
import com.nortatra.biomatrixscan.signal.CvrAnalyzer
import com.nortatra.biomatrixscan.signal.CvrStatus
import com.nortatra.biomatrixscan.signal.EcgDisplayTransform
import com.nortatra.biomatrixscan.signal.MeridianActivityBand
import com.nortatra.biomatrixscan.signal.MeridianActivityProfile
import com.nortatra.biomatrixscan.signal.NamedScore
import com.nortatra.biomatrixscan.signal.NortaTraModel
import com.nortatra.biomatrixscan.signal.ReportAnalysis
import com.nortatra.biomatrixscan.signal.meridianActivityProfile
import com.nortatra.biomatrixscan.signal.secondaryHrv
import com.nortatra.biomatrixscan.signal.secondaryMethod
import com.nortatra.biomatrixscan.signal.withRecordedHrv
import com.nortatra.biomatrixscan.ui.DailyForecastObservation
import com.nortatra.biomatrixscan.ui.energyPyramidScreenBinCount
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.time.Instant
import java.time.LocalDate
import java.time.Period
import java.time.YearMonth
import java.time.ZoneId
import java.util.Date
import java.util.Locale
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Single stateful exporter. The drawing helpers share the size constants below and the mutable
 * currentPage, activeLocale and typeface fields, so the public entry point is serialized on the
 * object itself. Page coordinates are in a 1240 by 1754 unit layout space that startPage scales
 * onto an A4 point page.
 */
object ReportPdfExporter {
    /**
     * Layout width in drawing units. Hard-coded x coordinates in the page drawers are measured
     * against it; for example the common right edge 1182 is 1240 minus the 58 margin.
     */
    private const val PAGE_WIDTH = 1240
    /**
     * Layout height. The footer rule at CONTENT_BOTTOM 1692 and the footer text baseline at 1723
     * sit near this bottom edge.
     */
    private const val PAGE_HEIGHT = 1754
    /**
     * Left and right margin in layout units. sectionTitle and both footers span MARGIN to
     * PAGE_WIDTH minus MARGIN, that is 58 to 1182.
     */
    private const val MARGIN = 58f

    /**
     * Page opened by the latest startPage call. Each page drawer finishes it with currentPage!!,
     * so startPage must run before that finish. create() clears it in its finally block so no
     * later export can touch a page from an earlier document.
     */
    private var currentPage: PdfDocument.Page? = null

    // A4 in PostScript points.
    private const val PDF_PAGE_WIDTH = 595
    /**
     * At 595 wide, the A4 page keeps the 1240 by 1754 layout's height-to-width ratio to within a
     * fraction of a point.
     */
    private const val PDF_PAGE_HEIGHT = 842
    /**
     * The smaller axis ratio fits the whole layout on the page: 595/1240 is about 0.4798 and
     * 842/1754 is about 0.4800, so the width ratio is the one chosen.
     */
    private val PDF_CONTENT_SCALE = minOf(
        PDF_PAGE_WIDTH.toFloat() / PAGE_WIDTH,
        PDF_PAGE_HEIGHT.toFloat() / PAGE_HEIGHT
    )

    // Platform fonts until configureTypography() runs.

    private const val GRAPHITE = 0xFF243A33.toInt()
    private const val ASH = 0xFF68736E.toInt()
    private const val PEARL = 0xFFF4ECDE.toInt()
    private const val GOLD = 0xFF86632C.toInt()
    private const val BROWN = 0xFF68736E.toInt()
    /**
     * GREEN, RED, GOLD, PURPLE and BLUE are the overview page's gauge accents, paired with the
     * five scores by position in gaugeColors.
     */
    private const val GREEN = 0xFF3F9854.toInt()
    private const val RED = 0xFFDC5C5C.toInt()
    private const val PURPLE = 0xFF9A4CC2.toInt()
    private const val BLUE = 0xFF4F85C7.toInt()

    /**
     * Builds the full report for one measurement and returns the written file. The lock on the
     * object is needed because currentPage, activeLocale and the typefaces are shared fields
     * rewritten on each call; two concurrent exports would otherwise finish each other's pages.
     * The page drawers pass numbers 1 to 8 to startPage and the guide loop passes 9 to 11, which
     * matches PAGES.
     */
    internal fun create(
        context: Context,
        user: UserEntity,
        measurement: MeasurementEntity,
        forecastHistory: List<DailyForecastObservation> = emptyList()
    ): File = synchronized(ReportPdfExporter) {
        // Must come first: drawParagraph reads activeLocale and both lateinit typefaces, and only
        // this call assigns them.
        configureTypography(context)
        // One presentation, built from the stored user, measurement and forecast history, feeds
        // all eight content pages, so each page reads from the same derived values.
        val presentation = MeasurementReportPresentation.fromSaved(user, measurement, forecastHistory)
        // A page-tracking document is used so the finally block can ask whether a page is still
        // open after a failure.
        val document = PageTrackingPdfDocument()
        try {
            // Order matters. Each drawer starts and finishes exactly one page, and the document
            // appends pages in call order, so this sequence is the page order in the file.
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
                // The guide pages reuse startPage for the shared header and chapter marker. The
                // canvas then goes to the guide renderer with guide index 0 to 2, while the page
                // numbers run 9 to 11.
                JournalPdfGuide.draw(
                    context,
                    pageCanvas,
                    index,
                    SharedReportChartNativeStyle(regularTypeface, boldTypeface)
                )
                drawFooter(context, pageCanvas, 9 + index)
                // Finishes the page opened by startPage just above. currentPage was set by that
                // call, so the non-null assertion holds here.
                document.finishPage(currentPage!!)
            }
            // Reports are written under the app cache directory. mkdirs simply returns false when
            // the folder already exists.
            val reportsDir = File(context.cacheDir, "reports").apply { mkdirs() }
            // The file name is derived by singleReportFileName from the user's full name and the
            // measurement start time.
            val output = File(reportsDir, singleReportFileName(user.fullName, measurement.startedAtEpochMs))
            // writeTo streams the whole document into the file, and use closes the stream even
            // when writing throws.
            FileOutputStream(output).use(document::writeTo)
            output
        } finally {
            // If a drawer threw between startPage and finishPage, a page is still open. It is
            // finished here so the page lifecycle is balanced before close.
            document.openPage?.let(document::finishPage)
            // Cleared so a page belonging to this closed document is never finished by a later
            // export.
            currentPage = null
            // Closes the document whether or not the export succeeded.
            document.close()
        }
    }

    /**
     * Draws page 1: a row of four headline metrics, five index gauges with short descriptions, a
     * record-overview panel and an educational note. y advances by fixed steps from 286 and is
     * then pinned to 885 for the panel, so the upper blocks must keep their current heights to
     * avoid overlap.
     */
    private fun drawOverviewPage(
        context: Context,
        document: PdfDocument,
        user: UserEntity,
        measurement: MeasurementEntity,
        presentation: MeasurementReportPresentation
    ) {
        val canvas = startPage(context, document, user, measurement, number = 1)
        // 286 puts the first section title a little below the header rule, which drawHeader draws
        // at 225.
        var y = 286f

        sectionTitle(canvas, context.getString(R.string.integral_indices), y)
        // Moves 29 below the title to 315, where the 95-unit metric boxes start.
        y += 29f

        // Four boxes share one row. Three are 300 wide with 25-unit gaps, and the last, 1035 to
        // 1182, is narrower so it ends at the right margin.
        drawCompactMetric(
            canvas,
            context.getString(R.string.heart_rate),
            "${presentation.heartRateBpm.roundToInt()} bpm",
            RectF(58f, y, 360f, y + 95f)
        )
        // The label of this box comes from the decoded analysis, and the value is the reliability
        // percentage rounded to a whole number.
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
        drawCompactMetric(
            canvas,
            context.getString(R.string.rr_intervals),
            presentation.result.totalRr.toString(),
            RectF(1035f, y, 1182f, y + 95f)
        )

        // Moves to the gauge row: the metric row starts at 315, so the gauge arcs start at 490.
        y += 175f
        // Gauge centres are 244 apart, and the first and last sit 74 units inside the margins on
        // both sides, which centres the row.
        val gaugeXPositions = listOf(132f, 376f, 620f, 864f, 1108f)
        // Each triple is label, index value and description. The same list drives both the gauges
        // and the description paragraphs, so their columns line up by index.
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
        // Colour i belongs to score i, so reordering the scores also requires reordering this
        // list.
        val gaugeColors = listOf(RED, GREEN, GOLD, PURPLE, BLUE)
        scores.forEachIndexed { index, (label, value, _) ->
            drawGauge(canvas, label, value, gaugeXPositions[index], y, 69f, gaugeColors[index])
        }
        // Each description is a 200-wide box centred on its gauge, starting 200 below the gauge
        // top. That is below the gauge circle, which ends 138 below the top for radius 69, and
        // below the gauge label.
        scores.forEachIndexed { index, (_, _, description) ->
            drawParagraph(
                canvas,
                description,
                RectF(gaugeXPositions[index] - 100f, y + 200f, gaugeXPositions[index] + 100f, y + 325f),
                size = 15f,
                color = BROWN,
                maxLines = 5
            )
        }

        // The panel position is fixed and does not depend on how tall the text above turned out.
        y = 885f
        drawGraphicPanel(canvas, RectF(MARGIN, y, 1182f, 1225f))
        sectionTitle(
            canvas,
            context.getString(R.string.record_overview),
            930f,
            x = 86f,
            color = GOLD
        )
        // Label and value pairs in left-to-right reading order. The date is formatted with
        // activeLocale.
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
            // Reversing places the date in the rightmost column, where a right-to-left reader
            // starts.
            overviewItems.asReversed()
        } else {
            overviewItems
        }
        // Columns are 271.5 apart and 253.5 wide. The fourth starts at 900.5 and ends at 1154, the
        // same right edge as the help paragraph below.
        orderedOverviewItems.forEachIndexed { index, (label, value) ->
            val x = 86f + (index * 271.5f)
            // Only the Arabic date value drops to 18. Every other value, and every value in other
            // locales, stays at 24. The label is matched by comparing it with the freshly loaded
            // date string.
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
                valueSize = dateValueTextSize
            )
        }
        // Help paragraph across the lower part of the panel, ending 20 above the panel bottom at
        // 1225.
        drawParagraph(
            canvas,
            context.getString(R.string.report_integral_help),
            RectF(86f, 1100f, 1154f, 1205f),
            size = 18f,
            color = GRAPHITE,
            maxLines = 4
        )

        // The note spans 1320 to 1465, well above the footer rule at 1692.
        drawEducationalNote(context, canvas, y = 1320f)
        drawFooter(context, canvas, 1)
        document.finishPage(currentPage!!)
    }

    /**
     * Draws page 2: the ECG strip with its help text, then the index dynamics chart on the left,
     * with the dynamics help and the coherence trace stacked in the right column.
     */
    private fun drawEcgDynamicsPage(
        context: Context,
        document: PdfDocument,
        user: UserEntity,
        measurement: MeasurementEntity,
        presentation: MeasurementReportPresentation
    ) {
        val canvas = startPage(context, document, user, measurement, number = 2)
        sectionTitle(canvas, context.getString(R.string.ecg_live_graph_title), 280f)
        // The ECG block is 380 units tall. drawEcg keeps the top 50 for its header and 28 at the
        // bottom for time labels.
        drawEcg(context, canvas, measurement, RectF(58f, 305f, 1182f, 685f))
        drawParagraph(
            canvas,
            context.getString(R.string.report_ecg_overview_help),
            RectF(58f, 705f, 1182f, 780f),
            size = 17f,
            color = BROWN,
            maxLines = 3
        )

        sectionTitle(canvas, context.getString(R.string.live_body_changes), 845f)
        // Labels follow the same order as the series inside drawPhysiologicalDynamics (fsi, vri,
        // nri, psi, api), which is how each colour dot matches its line.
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
            size = 18f,
            color = GRAPHITE,
            maxLines = 8
        )
        // Sits below the help paragraph in the same 347-unit column and ends at 1420, level with
        // the bottom of the dynamics block.
        drawCoherenceTraceNative(
            canvas = canvas,
            points = presentation.coherenceDynamics,
            bounds = RectF(835f, 1150f, 1182f, 1420f),
            labels = coherenceTraceLabels(context),
            style = coherenceTraceStyle()
        )

        drawFooter(context, canvas, 2)
        document.finishPage(currentPage!!)
    }

    /**
     * Draws page 3: a grid of standard HRV metrics and a method note, then the rhythmogram, the
     * histogram and scatterogram side by side, and at the bottom either the spectrum donut with
     * band values and descriptions or a notice that no spectrum is available.
     */
    private fun drawHrvPage(
        context: Context,
        document: PdfDocument,
        user: UserEntity,
        measurement: MeasurementEntity,
        presentation: MeasurementReportPresentation
    ) {
        val canvas = startPage(context, document, user, measurement, number = 3)
        sectionTitle(canvas, context.getString(R.string.standard_hrv), 280f)

        // Each row is a label and a formatted value, laid out five per row by the loop below.
        val metrics = hrvMetricRows(context, presentation)

        metrics.forEachIndexed { index, (label, value) ->
            val column = index % 5
            // Row-major grid. Index 7 is column 2 of row 1, at x = 58 + 2 * 224.8 = 507.6 and y =
            // 405. Five 224.8 columns span exactly 1124, the width between the margins, and each
            // box leaves a 12-unit gap on its right.
            val row = index / 5
            val x = MARGIN + (column * 224.8f)
            val y = 305f + (row * 100f)
            drawCompactMetric(canvas, label, value, RectF(x, y, x + 224.8f - 12f, y + 85f))
        }

        // The note starts at 498, just below the second metric row, which ends at 490. A third row
        // would start at 505 and cover it.
        drawParagraph(
            canvas,
            hrvMethodNote(context, presentation),
            RectF(MARGIN, 498f, 1182f, 548f),
            size = 12f,
            color = BROWN,
            maxLines = 3
        )

        sectionTitle(canvas, context.getString(R.string.rhythmogram), 555f)
        drawRhythmogram(canvas, presentation.rrIntervalsMs, RectF(MARGIN, 580f, 1182f, 765f))

        // The histogram column is 497 wide and ends at 555, leaving a gap before the scatterogram
        // column at 650.
        val histogramWidth = 497f
        // maxX keeps this title inside the histogram column so it cannot run into the scatterogram
        // title at the same height.
        sectionTitle(canvas, context.getString(R.string.rr_histogram), 825f, maxX = MARGIN + histogramWidth)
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
            size = 12f,
            color = GRAPHITE,
            maxLines = 6
        )

        sectionTitle(canvas, context.getString(R.string.scatterogram), 825f, x = 650f)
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
            size = 13f,
            color = GRAPHITE,
            maxLines = 4
        )

        sectionTitle(canvas, context.getString(R.string.spectrum_diagram), 1190f)
        // A missing method or a missing flag both count as available. Only an explicit false
        // switches to the notice.
        val spectrumAvailable = presentation.analysis.hrvMethod?.spectrumAvailable != false
        if (spectrumAvailable) {
            drawSpectrum(
                canvas,
                presentation.analysis.frequencyPercent,
                presentation.result.totalPower,
                context.getString(R.string.total_power),
                RectF(MARGIN, 1215f, 485f, 1525f)
            )
            // The band list sits between the donut, which ends at 485, and the descriptions panel
            // at 790. valueX reaches drawValue as the box width, so 230 keeps each box within 525
            // to 755.
            drawScoreList(context, canvas, presentation.analysis.frequencyPercent, x = 525f, startY = 1265f, spacing = 48f, valueX = 230f)
            drawSpectrumDescriptions(context, canvas, RectF(790f, 1225f, 1182f, 1535f))
        } else {
            drawParagraph(
                canvas,
                context.getString(R.string.hrv_spectrum_unavailable),
                RectF(MARGIN, 1215f, 1182f, 1450f),
                size = 18f,
                color = BROWN,
                maxLines = 5
            )
        }

        drawFooter(context, canvas, 3)
        document.finishPage(currentPage!!)
    }


    /**
     * Margin in layout units, the same value as MARGIN, used as the left edge by the pages below.
     */
    private val Margin = 58f

    /**
     * Colour used for body paragraphs on pages 4 to 8 and for the aura colour name.
     */
    private val Ink = -14403021

    /**
     * Secondary text colour, used for the aura colour meaning.
     */
    private val Muted = -9931922




    /**
     * Draws page 4. The left side holds the neurodynamic matrix with its score list and help text.
     * The right side holds the energy pyramid, four summary boxes and help text, and an
     * educational note closes the page.
     */
    private fun drawEnergyPage(
        c: Context,
        document: PdfDocument,
        user: UserEntity,
        measurement: MeasurementEntity,
        presentation: MeasurementReportPresentation
    ) {
        val canvas = startPage(c, document, user, measurement, 4)
        // maxX 575 keeps the matrix title out of the pyramid column, whose title starts at 650.
        sectionTitle(canvas, c.getString(R.string.neurodynamic_matrix), 285f, maxX = 575f)
        drawMatrix(
            canvas = canvas,
            analysis = presentation.analysis,
            bounds = RectF(Margin, 320f, 555f, 760f)
        )
        val neurodynamicLegendTop = 825f
        // Rows are 70 apart from 825. The third row's value ends at 1003, while a fourth row at
        // 1035 would run into the help paragraph starting at 1020.
        drawScoreList(
            context = c,
            canvas = canvas,
            scores = presentation.analysis.neurodynamic,
            x = 78f,
            startY = neurodynamicLegendTop,
            spacing = 70f
        )
        drawParagraph(
            canvas = canvas,
            text = c.getString(R.string.report_neurodynamic_help),
            bounds = RectF(Margin, 1020f, 575f, 1260f),
            size = 17f,
            color = Ink,
            maxLines = 8
        )

        sectionTitle(canvas, c.getString(R.string.energy_pyramid), 285f, 650f)
        drawPyramid(
            canvas = canvas,
            resources = presentation.analysis.energyResources,
            balance = presentation.analysis.energyBalance,
            bounds = RectF(650f, 335f, 1182f, 760f),
            model = presentation.analysis.nortaTraModel
        )
        // Built a second time here, without the bin count that drawPyramid passes, only to read
        // the summary numbers shown in the four boxes.
        val energyPresentation = buildEnergyPyramidPresentation(
            resources = presentation.analysis.energyResources,
            balance = presentation.analysis.energyBalance,
            model = presentation.analysis.nortaTraModel
        )
        drawCompactMetric(
            canvas,
            c.getString(R.string.energy_resources),
            "${energyPresentation.resources}",
            RectF(650f, 790f, 895f, 885f)
        )
        // Balance is printed with two decimals and Locale.US, so the decimal mark is a dot in
        // every locale.
        drawCompactMetric(
            canvas,
            c.getString(R.string.energy_balance),
            "%.2f".format(Locale.US, energyPresentation.balance),
            RectF(920f, 790f, 1182f, 885f)
        )
        drawCompactMetric(
            canvas,
            c.getString(R.string.energy_accumulation_recovery),
            "${energyPresentation.accumulationTotal}",
            RectF(650f, 905f, 895f, 1000f)
        )
        drawCompactMetric(
            canvas,
            c.getString(R.string.energy_expenditure_consumption),
            "${energyPresentation.expenditureTotal}",
            RectF(920f, 905f, 1182f, 1000f)
        )
        drawParagraph(
            canvas = canvas,
            text = c.getString(R.string.report_energy_help),
            bounds = RectF(650f, 1020f, 1182f, 1310f),
            size = 17f,
            color = Ink,
            maxLines = 9
        )
        drawEducationalNote(c, canvas, 1410f)
        drawFooter(c, canvas, 4)
        document.finishPage(currentPage!!)
    }

    /**
     * Draws page 5: the psychoemotional map and the nervous-rhythm spectrum side by side, each
     * with help text, then the circulation regulation panel and an educational note.
     */
    private fun drawFunctionalPortraitsPage(
        c: Context,
        document: PdfDocument,
        user: UserEntity,
        measurement: MeasurementEntity,
        presentation: MeasurementReportPresentation
    ) {
        val canvas = startPage(c, document, user, measurement, 5)
        sectionTitle(canvas, c.getString(R.string.mind_and_emotions), 280f, maxX = 555f)
        drawBrainMap(c, canvas, presentation.analysis.core.psi, RectF(58f, 315f, 555f, 675f), presentation.analysis.nortaTraModel)
        drawParagraph(canvas, c.getString(R.string.report_psycho_map_help), RectF(Margin, 690f, 555f, 800f), 15f, Ink, maxLines = 5)

        sectionTitle(canvas, c.getString(R.string.nervous_system_patterns), 280f, 650f)
        drawNervousSpectrum(canvas, presentation.analysis.nervousRhythms, RectF(650f, 315f, 1182f, 620f), presentation.analysis.nortaTraModel)
        // The 110-unit list box is divided evenly among the rhythm scores, one row each.
        drawNervousScoreList(c, canvas, presentation.analysis.nervousRhythms, RectF(670f, 640f, 1182f, 750f))
        drawParagraph(canvas, c.getString(R.string.report_nervous_spectrum_help), RectF(650f, 760f, 1182f, 820f), 13f, Ink, maxLines = 3)

        sectionTitle(canvas, c.getString(R.string.circulation_regulation), 885f)
        drawCirculationRegulation(
            context = c,
            canvas = canvas,
            presentation = presentation,
            bounds = RectF(58f, 920f, 1182f, 1125f)
        )
        drawEducationalNote(c, canvas, 1250f)
        drawFooter(c, canvas, 5)
        document.finishPage(currentPage!!)
    }

    /**
     * Draws page 6: the biological age chart with a comparison and help text, or a notice for
     * younger users, then the daily forecast chart with its description and an educational note.
     */
    private fun drawAgeForecastPage(
        c: Context,
        document: PdfDocument,
        user: UserEntity,
        measurement: MeasurementEntity,
        presentation: MeasurementReportPresentation
    ) {
        val canvas = startPage(c, document, user, measurement, 6)
        sectionTitle(canvas, c.getString(R.string.biological_age), 285f)
        // Below 21 years the chart and comparison are replaced by a notice panel: a calendar age
        // of 20 shows the notice, while 21 shows the curve.
        if (presentation.calendarAge < 21) {
            drawBiologicalAgeUnavailable(c, canvas, RectF(Margin, 330f, 1182f, 750f))
        } else {
            drawAgeCurve(
                canvas = canvas,
                context = c,
                age = presentation.calendarAge,
                bio = presentation.analysis.biologicalAge,
                bounds = RectF(Margin, 330f, 765f, 750f)
            )
            drawAgeComparison(
                canvas = canvas,
                context = c,
                calendarAge = presentation.calendarAge,
                biologicalAge = presentation.analysis.biologicalAge,
                x = 805f,
                y = 430f
            )
            drawParagraph(
                canvas = canvas,
                text = c.getString(R.string.report_biological_age_help),
                bounds = RectF(805f, 575f, 1182f, 760f),
                size = 17f,
                color = Ink,
                maxLines = 7
            )
        }

        // The forecast title, chart and description are all positioned relative to this top.
        val forecastTop = 850f
        sectionTitle(canvas, c.getString(R.string.daily_forecast), forecastTop)
        drawDailyForecast(
            context = c,
            canvas = canvas,
            values = presentation.dailyForecastValues,
            measuredAtEpochMs = presentation.measuredAtEpochMs,
            bounds = RectF(Margin, forecastTop + 35f, 800f, 1420f)
        )
        drawParagraph(
            canvas = canvas,
            text = c.getString(R.string.daily_forecast_description),
            bounds = RectF(835f, forecastTop + 60f, 1182f, 1170f),
            size = 18f,
            color = Ink,
            maxLines = 9
        )
        drawEducationalNote(c, canvas, 1455f)
        drawFooter(c, canvas, 6)
        document.finishPage(currentPage!!)
    }

    /**
     * Draws page 7: the aura figure from an RR-based aura analysis, a functional-state gauge in
     * the matching colour, the dominant aura colour with its meaning, and the chakra map with
     * descriptions.
     */
    private fun drawAuraChakraPage(
        c: Context,
        document: PdfDocument,
        user: UserEntity,
        measurement: MeasurementEntity,
        presentation: MeasurementReportPresentation
    ) {
        val canvas = startPage(c, document, user, measurement, 7)
        sectionTitle(canvas, c.getString(R.string.aura_and_chakras), 285f)
        sectionTitle(canvas, c.getString(R.string.aura_field), 345f)
        // Runs the aura analysis here, in its final phase, from the presentation's RR intervals,
        // classifications, transport quality and age. The result can be null, and both drawAura
        // and the colour block below handle that case.
        val aura = AuraFieldAnalyzer.analyze(
            rrIntervalsMs = presentation.rrIntervalsMs,
            classifications = presentation.rrClassifications,
            reliabilityPercent = presentation.transportQualityPercent,
            phase = AuraFieldPhase.FINAL,
            ageYears = presentation.calendarAge
        )
        drawAura(c, canvas, presentation.analysis.core.fsi, user.gender, presentation.analysis.chakras,
            RectF(Margin, 385f, 610f, 920f), aura)

        // The gauge takes the aura percentage colour for the same FSI value. The FSI is clamped to
        // 0–100 for the gauge because drawGauge does not clamp.
        val sharedFunctionalColor = auraPercentageArgb(presentation.analysis.core.fsi)
        drawGauge(
            canvas,
            c.getString(R.string.aura_functional_state_index),
            presentation.analysis.core.fsi.coerceIn(0, 100),
            870f,
            390f,
            92f,
            sharedFunctionalColor
        )
        // Inside this block, presentation names the aura result and shadows the report
        // presentation parameter. With no aura result, no swatch, colour name or meaning is drawn.
        aura?.let { presentation ->
            canvas.drawCircle(720f, 665f, 11f, Paint(Paint.ANTI_ALIAS_FLAG).apply { color = presentation.primaryColor.argb })
            canvas.drawCircle(720f, 665f, 11f, stroke(1429809950, 1.2f))
            // The colour name is one bold line next to the swatch, and the meaning below it wraps
            // to at most four lines.
            drawParagraph(canvas, localizedAuraColorName(c, presentation.primaryColor.name), RectF(744f, 646f, 1182f, 690f), 22f, Ink, true, 1)
            drawParagraph(canvas, localizedAuraColorMeaning(c, presentation.primaryColor.name), RectF(720f, 700f, 1182f, 805f), 16f, Muted, maxLines = 4)
        }

        sectionTitle(canvas, c.getString(R.string.chakra_activity_map), 1000f)
        drawChakrasWithDescriptions(c, canvas, presentation.analysis.chakras, user.gender,
            RectF(Margin, 1025f, 1182f, 1655f))
        drawFooter(c, canvas, 7)
        document.finishPage(currentPage!!)
    }

    /**
     * Draws page 8: a scale note, the meridian activity chart with localized names, five element
     * percentage boxes and help text.
     */
    private fun drawEasternPage(
        c: Context,
        document: PdfDocument,
        user: UserEntity,
        measurement: MeasurementEntity,
        presentation: MeasurementReportPresentation
    ) {
        val canvas = startPage(c, document, user, measurement, 8)
        // Only the names are replaced and the scores are kept. The unlocalized scores are still
        // used further down for the wheel presentation.
        val localizedMeridians = presentation.analysis.meridians.map { score ->
            score.copy(name = localizedMeridianName(c, score.name))
        }
        sectionTitle(canvas, c.getString(R.string.meridian_chart), 285f)
        drawParagraph(
            canvas = canvas,
            text = c.getString(R.string.meridian_documented_scale),
            bounds = RectF(Margin, 320f, 1182f, 365f),
            size = 17f,
            color = -7970004,
            maxLines = 2
        )
        // The highlighted meridian index is derived from the measurement start time by
        // activeMeridianIndexAt.
        JournalPdfGraphics.meridians(
            context = c,
            canvas = canvas,
            bounds = RectF(Margin, 385f, 1182f, 1265f),
            profile = presentation.analysis.meridianActivityProfile(),
            names = localizedMeridians.map(NamedScore::name),
            activeIndex = activeMeridianIndexAt(presentation.measuredAtEpochMs),
            style = SharedReportChartNativeStyle(regularTypeface, boldTypeface)
        )
        sectionTitle(canvas, c.getString(R.string.five_elements), 1315f)
        // Only elementValues is kept. The lookup below indexes it by upper-case English element
        // names.
        val localizedWheel = buildMeridianWheelPresentation(
            scores = presentation.analysis.meridians,
            elements = presentation.analysis.elements
        ).elementValues
        // The English names drive both the localized label and the map lookup. getValue throws
        // NoSuchElementException if an upper-cased name is missing from the map. Boxes are 215.2
        // wide at a 227.2 pitch, so the fifth ends at 58 + 4 * 227.2 + 215.2 = 1182.
        listOf("Wood", "Metal", "Earth", "Fire", "Water").forEachIndexed { index, name ->
            val x = index * 227.2f + Margin
            drawCompactMetric(
                canvas,
                localizedElementName(c, name),
                "${localizedWheel.getValue(name.uppercase(Locale.US))}%",
                RectF(x, 1350f, 215.2f + x, 1450f)
            )
        }
        drawParagraph(
            canvas = canvas,
            text = c.getString(R.string.wellness_meridian_help),
            bounds = RectF(Margin, 1485f, 1182f, 1620f),
            size = 16f,
            color = Ink,
            maxLines = 6
        )
        drawFooter(c, canvas, 8)
        document.finishPage(currentPage!!)
    }

    /**
     * Draws a heart page numbered 1 with English section labels: ECG, rhythmogram with RR counts,
     * histogram, scatterogram, spectrum with band values, and five gauges. It takes the RR list
     * and analysis directly instead of a presentation object and ends with the two-argument
     * footer.
     */
    private fun drawHeartPage(
        context: Context,
        document: PdfDocument,
        user: UserEntity,
        measurement: MeasurementEntity,
        rr: List<Int>,
        analysis: ReportAnalysis
    ) {
        val canvas = startPage(context, document, user, measurement, 1)
        drawEcg(context, canvas, measurement, RectF(Margin, 258f, 1182f, 500f))
        sectionTitle(canvas, "Rhythmogram", 548f)
        drawRhythmogram(canvas, rr, RectF(Margin, 570f, 1182f, 730f))
        // The RR counts come from the stored measurement fields.
        drawValue(canvas, "Total R-R", measurement.totalRr.toString(), 930f, 545f)
        drawValue(canvas, "Calculated R-R", measurement.acceptedRr.toString(), 930f, 590f)

        sectionTitle(canvas, "Histogram R-R intervals", 780f)
        drawHistogram(context, canvas, rr, measurement.tensionIndex,
            RectF(Margin, 802f, 555f, 1020f))
        sectionTitle(canvas, "Scatterogram", 780f, x = 670f)
        drawScatter(context, canvas, rr, measurement.vegetativeHeartRhythmIndex, RectF(670f, 802f, 1182f, 1020f))

        sectionTitle(canvas, "Spectrum diagram", 1080f)
        drawSpectrum(
            canvas = canvas,
            bands = analysis.frequencyPercent,
            totalPower = measurement.totalPower,
            totalPowerLabel = context.getString(R.string.total_power),
            bounds = RectF(Margin, 1105f, 480f, 1390f)
        )
        // The total power value is placed at 1110, and the band values follow 48 apart starting at
        // 1160.
        drawValue(canvas, "Total power", measurement.totalPower.roundToInt().toString(), 390f, 1110f)
        analysis.frequencyPercent.forEachIndexed { index, score ->
            drawValue(canvas, score.name, "${score.value}%", 390f, 1160f + index * 48f)
        }
        // Gauges are 230 apart starting at x 85, and all five use GOLD.
        listOf(
            "Vegetative regulation" to analysis.core.vri,
            "Neurohumoral regulation" to analysis.core.nri,
            "Functional state" to analysis.core.fsi,
            "Psychoemotional state" to analysis.core.psi,
            "Adaptation" to analysis.core.api
        ).forEachIndexed { index, (name, value) ->
            drawGauge(canvas, name, value, 85f + index * 230f, 1445f, 69f, GOLD)
        }

        drawFooter(canvas, 1)
        document.finishPage(currentPage!!)
    }


    /**
     * Float copies of the layout size. startPage scales by 595 / pageWidth and draws the backdrop
     * with both values, and the header, watermark and portrait page take their right edges from
     * them.
     */
    private val pageWidth = 1240f
    private val pageHeight = 1754f

    /**
     * Draws a page numbered 2 with English titles: neurodynamic matrix, energy pyramid,
     * psychoemotional map and nervous-rhythm spectrum, each with values listed beside it.
     */
    private fun drawFunctionalPage(
        context: Context,
        doc: PdfDocument,
        user: UserEntity,
        measurement: MeasurementEntity,
        analysis: ReportAnalysis
    ) {
        val canvas = startPage(context, doc, user, measurement, 2)
        sectionTitle(canvas, "Neurodynamic matrix", 285f)
        drawMatrix(canvas, analysis, RectF(58f, 320f, 520f, 630f))
        drawScoreList(context, canvas, analysis.neurodynamic, 545f, 350f)
        drawValue(canvas, "Neurohumoral regulation", "${analysis.core.nri}%", 545f, 315f)
        sectionTitle(canvas, "Energy Flow Harmony", 285f, 700f)
        drawPyramid(canvas, analysis.energyResources, analysis.energyBalance, RectF(700f, 320f, 980f, 630f))
        drawValue(canvas, "Energy resources", analysis.energyResources.toString(), 995f, 350f)
        drawValue(canvas, "Energy balance", "%.2f".format(Locale.US, analysis.energyBalance), 995f, 410f)
        sectionTitle(canvas, "Spline-map of psycho-emotional activity", 720f)
        drawBrainMap(context, canvas, analysis.core.psi, RectF(58f, 750f, 525f, 1050f))
        drawValue(canvas, "Psychoemotional state", "${analysis.core.psi}%", 545f, 770f)
        sectionTitle(canvas, "Nervous system rhythms spectrum", 720f, 700f)
        drawNervousSpectrum(canvas, analysis.nervousRhythms, RectF(700f, 750f, 1182f, 1000f))
        drawScoreList(context, canvas, analysis.nervousRhythms, 850f, 1030f, 38f)
        drawFooter(canvas, 2)
        doc.finishPage(currentPage!!)
    }

    /**
     * Draws a page numbered 3 with three portraits, each headed by a metric band: autocorrelation
     * from the vegetative balance index, fractal from the adaptation index, and biological age
     * against the calendar age at measurement.
     */
    private fun drawPortraitPage(
        context: Context,
        doc: PdfDocument,
        user: UserEntity,
        measurement: MeasurementEntity,
        analysis: ReportAnalysis
    ) {
        val canvas = startPage(context, doc, user, measurement, 3)
        val x = 58f
        val right = pageWidth - 58f
        val autocorrelation = measurement.vegetativeBalanceIndex
        sectionTitle(canvas, context.getString(R.string.autocorrelation_portrait), 285f)
        drawMetricHeaderBand(
            canvas = canvas,
            bounds = RectF(x, 310f, right, 386f),
            value = "%.1f".format(Locale.US, autocorrelation),
            label = context.getString(R.string.vegetative_balance),
            range = context.getString(
                R.string.normal_range_value,
                "35-145"
            ),
            color = when {
                // The band colour follows the 35 to 145 range that is also printed as the normal
                // range: one colour inside it, another below it, a third above it. For example,
                // 150.0 takes the last.
                autocorrelation in 35.0..145.0 -> 0xFF3F9854.toInt()
                autocorrelation < 35.0 -> 0xFF4F85C7.toInt()
                else -> 0xFFDC5C5C.toInt()
            }
        )
        drawAutocorrelation(canvas, autocorrelation, RectF(x, 403f, right, 720f))
        // Band limits, classification text and colour for the fractal header come from the
        // adaptation index band, see fractalPresentation.
        val fractal = fractalPresentation(context, analysis.core.api)
        sectionTitle(canvas, context.getString(R.string.fractal_portrait), 775f)
        drawMetricHeaderBand(
            canvas = canvas,
            bounds = RectF(x, 800f, right, 876f),
            value = "${analysis.core.api.coerceIn(0, 100)}%",
            label = context.getString(R.string.harmonization_level),
            range = "${fractal.minimum}-${fractal.maximum}%  •  ${fractal.classification}",
            color = fractal.color
        )
        drawFractal(canvas, analysis.core.api, RectF(x, 893f, right, 1190f))
        // Calendar age is recomputed from the birth date here because this page has no
        // presentation object.
        val calendarAge = calendarAgeAtMeasurement(user, measurement.startedAtEpochMs)
        // Positive means biological age above calendar age. Zero or negative selects the first of
        // the two band colours below.
        val ageDifference = analysis.biologicalAge - calendarAge
        sectionTitle(canvas, context.getString(R.string.biological_age), 1245f)
        drawMetricHeaderBand(
            canvas = canvas,
            bounds = RectF(x, 1270f, right, 1346f),
            value = analysis.biologicalAge.toString(),
            label = context.getString(R.string.biological_age),
            range = "${context.getString(R.string.calendar_age)}: " +
                    "${context.getString(R.string.years_value, calendarAge)}  •  " +
                    ageDifferenceLabel(context, ageDifference),
            color = if (ageDifference <= 0) 0xFF1A5B4C.toInt() else 0xFFB84444.toInt()
        )
        drawAgeCurve(context, canvas, calendarAge, analysis.biologicalAge, RectF(78f, 1365f, 1162f, 1555f))
        drawFooter(canvas, 3)
        doc.finishPage(currentPage!!)
    }

    /**
     * Draws a page numbered 4: the aura portrait, an integral gauge and a fixed English
     * explanation, tinted with the outer colour of the FSI palette, then the chakra map on the
     * right with descriptions on the left.
     */
    private fun drawAuraPage(
        context: Context,
        doc: PdfDocument,
        user: UserEntity,
        measurement: MeasurementEntity,
        analysis: ReportAnalysis
    ) {
        val canvas = startPage(context, doc, user, measurement, 4)
        // The palette is chosen from FSI score bands. Only its outer colour is used on this page,
        // for the title and the gauge.
        val palette = auraFieldPalette(analysis.core.fsi)
        sectionTitle(canvas, "Portrait of the aura", 300f, 470f, color = palette.outer)
        drawAura(context, canvas, analysis.core.fsi, user.gender, analysis.chakras, RectF(58f, 350f, 620f, 900f))
        drawGauge(
            canvas = canvas,
            label = "Aura integral index",
            value = analysis.core.fsi,
            centerX = 870f,
            top = 430f,
            radius = 95f,
            accentColor = palette.outer
        )
        drawWrappedText(
            canvas = canvas,
            text = "The aura portrait is the integral visualization of adaptation and the harmony of physiological processes reflected in heart rhythm variability.",
            x = 700f,
            y = 690f,
            width = 450f,
            size = 26f,
            color = 0xFF243A33.toInt()
        )
        sectionTitle(canvas, "Chakras activity map", 980f, 470f)
        drawChakras(context, canvas, analysis.chakras, user.gender, RectF(550f, 1030f, 1182f, 1560f))
        drawChakraDescriptions(context, canvas, analysis.chakras, 58f, 1040f)
        drawFooter(canvas, 4)
        doc.finishPage(currentPage!!)
    }

    /**
     * Draws a page numbered 5: element descriptions beside the meridian wheel, the heat and cold
     * activity matrix, and a legend of the twelve meridians in six columns.
     */
    private fun drawMeridianPage(
        context: Context,
        doc: PdfDocument,
        user: UserEntity,
        measurement: MeasurementEntity,
        analysis: ReportAnalysis
    ) {
        val canvas = startPage(context, doc, user, measurement, 5)
        val localizedMeridians = analysis.meridians.map {
            it.copy(name = localizedMeridianName(context, it.name))
        }
        val localizedElements = analysis.elements.map {
            it.copy(name = localizedElementName(context, it.name))
        }
        sectionTitle(canvas, context.getString(R.string.meridian_chart), 295f, 470f)
        // The descriptions and the wheel get localized element names, while the wheel receives the
        // unlocalized meridian scores.
        drawElementDescriptions(context, canvas, localizedElements, 58f, 360f)
        drawMeridianWheel(canvas, analysis.meridians, localizedElements, RectF(650f, 360f, 1182f, 940f), activeMeridianIndexAt(measurement.startedAtEpochMs))
        sectionTitle(
            canvas,
            context.getString(R.string.meridian_heat_cold_balance),
            1010f
        )
        val meridianActivityProfile = analysis.meridianActivityProfile()
        drawMeridianActivityMatrix(
            context = context,
            canvas = canvas,
            profile = meridianActivityProfile,
            bounds = RectF(58f, 1035f, 1182f, 1385f)
        )
        sectionTitle(canvas, context.getString(R.string.twelve_meridians), 1425f)
        // The unlocalized scores supply the codes and the localized copies supply the display
        // names. Both lists keep the same order, and the legend pairs them by index.
        drawMeridianLegend(canvas, analysis.meridians, localizedMeridians, 58f, 1450f, 6)
        drawFooter(canvas, 5)
        doc.finishPage(currentPage!!)
    }

    /**
     * Opens the next PDF page, records it in currentPage and prepares its canvas for drawing in
     * layout units. The white fill is drawn in page points before scaling, and everything after
     * the scale (backdrop, header, chapter marker) is drawn in layout units, so this order must be
     * kept.
     */
    private fun startPage(
        context: Context,
        doc: PdfDocument,
        user: UserEntity,
        measurement: MeasurementEntity,
        number: Int
    ): Canvas {
        // A4 in points. number is the page number stored in the page info.
        val pageInfo = PdfDocument.PageInfo.Builder(PDF_PAGE_WIDTH, PDF_PAGE_HEIGHT, number).create()
        val page = doc.startPage(pageInfo)
        currentPage = page
        val canvas = page.canvas
        canvas.drawColor(Color.WHITE)
        // Layout units are 1240 wide; scale them uniformly onto the 595-point page width.
        canvas.scale(595f / pageWidth, 595f / pageWidth)
        // Journal paper backdrop.
        JournalPdfGraphics.backdrop(canvas, pageWidth, pageHeight)
        // The header is drawn on each page opened here, so each page repeats the user, date,
        // quality and method details.
        drawHeader(context, canvas, user, measurement)
        // Chapter marker for this page number.
        JournalPdfGraphics.chapter(
            context, canvas, number, false,
            SharedReportChartNativeStyle(regularTypeface, boldTypeface)
        )
        return canvas
    }

    /**
     * Draws the brand logo centred on the page, 520 units wide and nearly transparent. Height
     * keeps the bitmap's aspect ratio: a 1000 by 400 bitmap becomes 520 by 208, with its top at
     * (1754 - 208) / 2 = 773. If the resource cannot be decoded, nothing is drawn.
     */
    private fun drawWatermark(context: Context, canvas: Canvas) {
        val logo =
            BitmapFactory.decodeResource(context.resources, R.drawable.logo_brand) ?: return
        val width = 520f
        val height = logo.height * width / logo.width
        val top = (pageHeight - height) / 2f
        val destination = RectF((pageWidth - width) / 2f, top, (pageWidth + width) / 2f, top + height)
        // Alpha 20 out of 255 is roughly 8 percent opacity.
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { alpha = 20 }
        canvas.drawBitmap(logo, null, destination, paint)
    }

    /**
     * Draws the 225-unit header band. The left side holds the title, user name and age, the right
     * side the app name, brand line, date and quality. The method line runs below them, and a rule
     * closes the band. The report snapshot is decoded here, and a null result gives the legacy
     * method label.
     */
    private fun drawHeader(
        context: Context,
        canvas: Canvas,
        user: UserEntity,
        measurement: MeasurementEntity
    ) {
        // Header band at the top of the page.
        val headerPaint = Paint().apply { color = 0xFFF4ECDE.toInt() }
        canvas.drawRect(0f, 0f, pageWidth, 225f, headerPaint)
        // Shrink the title to fit its bounds, but not below 17.
        val reportTitle = context.getString(R.string.wellness_result_journal)
        // The title box is 762 wide (58 to 820) and 39 tall.
        val titleBounds = RectF(58f, 28f, 820f, 67f)
        val maximumTitleSize = 23f
        val titleWidth = paint(maximumTitleSize, 0xFF243A33.toInt(), bold = true)
            .measureText(reportTitle)
        // Shrinks the font proportionally when the title would overflow at 23. A title measuring
        // 900 gives (762 - 4) * 23 / 900 ≈ 19.4. The 4-unit slack keeps the shrunk text inside the
        // box. Sizes under 17 are raised to 17, and drawParagraph's own single-line fit may then
        // shrink the text further.
        val titleSize = if (titleWidth <= titleBounds.width()) {
            maximumTitleSize
        } else {
            ((titleBounds.width() - 4f) * maximumTitleSize / titleWidth)
                .coerceAtLeast(17f)
        }
        drawParagraph(
            canvas = canvas,
            text = reportTitle,
            bounds = titleBounds,
            size = titleSize,
            color = 0xFF243A33.toInt(),
            bold = true,
            maxLines = 1
        )
        // Same day-month-year and time pattern as formatDate, in the active locale, passed through
        // ReportLocalePolicy.westernizeDigits.
        val dateTime = ReportLocalePolicy.westernizeDigits(
            SimpleDateFormat("d MMM yyyy  HH:mm", activeLocale).format(Date(measurement.startedAtEpochMs))
        )
        drawParagraph(
            canvas = canvas,
            text = user.fullName,
            bounds = RectF(58f, 84f, 800f, 130f),
            size = 34f,
            color = 0xFF243A33.toInt(),
            bold = true,
            maxLines = 1
        )
        // Whole years between the birth date and the measurement day, at least 1.
        val calendarAge = calendarAgeAtMeasurement(user, measurement.startedAtEpochMs)
        drawParagraph(
            canvas = canvas,
            text = "${context.getString(R.string.age_at_measurement)}  " +
                context.getString(R.string.years_value, calendarAge),
            bounds = RectF(58f, 138f, 800f, 174f),
            size = 23f,
            color = 0xFF243A33.toInt(),
            maxLines = 1
        )
        // The right-column lines should end at the page's right edge. For Arabic, drawParagraph
        // uses a right-to-left-first direction heuristic, under which ALIGN_NORMAL resolves to the
        // right for right-to-left text. Other locales use ALIGN_OPPOSITE to reach the right edge
        // in left-to-right text.
        val headerTextAlignment = if (activeLocale.language == "ar") {
            Layout.Alignment.ALIGN_NORMAL
        } else {
            Layout.Alignment.ALIGN_OPPOSITE
        }
        drawParagraph(
            canvas = canvas,
            text = context.getString(R.string.app_name),
            bounds = RectF(830f, 31f, pageWidth - 58f, 66f),
            size = 21f,
            color = 0xFF243A33.toInt(),
            maxLines = 1,
            alignment = headerTextAlignment
        )
        drawParagraph(
            canvas = canvas,
            text = context.getString(R.string.brand_wellness_journal),
            bounds = RectF(830f, 64f, pageWidth - 58f, 86f),
            size = 13f,
            color = 0xFF86632C.toInt(),
            maxLines = 1,
            alignment = headerTextAlignment
        )
        drawParagraph(
            canvas = canvas,
            text = dateTime,
            bounds = RectF(830f, 90f, pageWidth - 58f, 124f),
            size = 21f,
            color = 0xFF243A33.toInt(),
            maxLines = 1,
            alignment = headerTextAlignment
        )
        // May be null, and both hrvQualityLabel and the method label below accept that.
        val hrvAnalysis = ReportSnapshotCodec.decodeAnalysis(measurement.reportSnapshot)
        drawParagraph(
            canvas = canvas,
            text = "${hrvQualityLabel(context, hrvAnalysis)}: ${measurement.reliabilityPercent.roundToInt()}%",
            bounds = RectF(830f, 134f, pageWidth - 58f, 170f),
            size = 21f,
            color = 0xFF243A33.toInt(),
            maxLines = 1,
            alignment = headerTextAlignment
        )
        // Falls back to the legacy method string when the snapshot yields no analysis.
        val methodLabel = hrvAnalysis
            ?.let { hrvMethodLabel(context, it) }
            ?: context.getString(R.string.hrv_legacy_method)
        drawParagraph(
            canvas = canvas,
            text = "$methodLabel | ${context.getString(R.string.report_hybrid_note)}",
            bounds = RectF(58f, 179f, pageWidth - 58f, 219f),
            size = 12f,
            color = 0xFF68736E.toInt(),
            maxLines = 2
        )
        val rule = Paint().apply {
            color = 0xFF86632C.toInt()
            strokeWidth = 2f
        }
        // Closes the header at 225, the bottom edge of the band drawn above.
        canvas.drawLine(58f, 225f, pageWidth - 58f, 225f, rule)
    }



    /**
     * Draws an ECG strip. A header band shows the title, calibration standard, duration and heart
     * rate. Below it is grid paper with a calibration pulse, up to five seconds of the normalized
     * trace, millivolt labels and one time label per second.
     */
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
        drawParagraph(
            canvas, "${formatDuration(measurement.durationMs)}  •  ${measurement.heartRateBpm.roundToInt()} bpm",
            RectF(header.right - 292f, header.top + 13f, header.right - 14f, header.bottom - 5f),
            17f, 0xFF243A33.toInt(), true, maxLines = 1, alignment = Layout.Alignment.ALIGN_OPPOSITE
        )

        // The plot leaves 52 units on the left for the millivolt labels, which are right-aligned
        // at plot.left - 8, and 28 at the bottom for the time labels.
        val plot = RectF(bounds.left + 52f, header.bottom + 10f, bounds.right - 8f, bounds.bottom - 28f)
        drawEcgPaper(canvas, plot)
        val samples = MeasurementCodec.decodeSamples(measurement.rawEcg)
        // With fewer than two samples, only the empty paper is drawn.
        if (samples.size < 2) return

        val sampleRate = measurement.sampleRateHz.coerceAtLeast(1)
        // A sample rate of zero or less is treated as 1 Hz. The window is the first 5 seconds, or
        // every sample if there are fewer: at 250 Hz that is up to 1250 samples. The next step
        // keeps every k-th normalized value, where k is size / 2500 in integer arithmetic and at
        // least 1. So 5000 values keep every second one, and 4999 values keep all of them.
        val shown = samples.copyOfRange(0, (sampleRate * 5).coerceAtMost(samples.size))
        // Downsample the normalized trace to roughly 2500 points.
        val wave = EcgDisplayTransform.normalize(shown, sampleRate)
            .let { values -> values.filterIndexed { index, _ -> index % (values.size / 2500).coerceAtLeast(1) == 0 } }
        // Span of the shown window in seconds, floored at 0.2 so the calibration width and tick
        // positions never divide by zero. 1250 samples at 250 Hz give 5.0.
        val seconds = (shown.size.toFloat() / sampleRate).coerceAtLeast(0.2f)
        // The trace starts 5.5% of the plot width in, and at least 46 units in, leaving room for
        // the calibration pulse that starts at plot.left + 7.
        val plotLeft = plot.left + plot.width().times(0.055f).coerceAtLeast(46f)
        val baseline = plot.centerY()
        // Normalized values are divided by 1.18 and clamped to ±1 below, so ±1.18 reaches 36% of
        // the plot height from the centre line and larger values flatten at that height.
        val amplitude = plot.height() * 0.36f
        // Calibration pulse drawn to the left of the trace.
        val calX = plot.left + 7f
        // Width of the pulse's flat top: 0.2 of the plot width divided by the shown seconds, kept
        // within 24–45. On the page 2 plot, 1064 wide, with 5 seconds this gives 42.56.
        val calWidth =
            ((0.2f * plot.width()) / seconds).coerceIn(24f, 45f)
        // The pulse runs 6 along the baseline, rises by the full amplitude, holds for calWidth,
        // drops back, then runs flat to 4 units before the trace starts.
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
            // x maps each index linearly across plotLeft to plot.right. max(1, lastIndex) keeps
            // the divisor non-zero.
            wave.forEachIndexed { index, value ->
                val x = plotLeft + (plot.right - plotLeft) * (index.toFloat() / max(1, wave.lastIndex))
                // A normalized value of 0.59 lands halfway between the baseline and the top of the
                // amplitude.
                val y = baseline - amplitude * (value / 1.18f).coerceIn(-1f, 1f)
                if (index == 0) moveTo(x, y) else lineTo(x, y)
            }
        }
        // The clip keeps the trace stroke inside the paper. save and restore remove the clip
        // before the labels outside the plot are drawn.
        canvas.save()
        canvas.clipRect(plot)
        canvas.drawPath(trajectory, stroke(0xFF68736E.toInt(), 2.2f))
        canvas.restore()

        // Labels +1, 0 and −1 sit at the baseline shifted by the full amplitude, 5 below each
        // line's y so the text centres on it.
        listOf(1f, 0f, -1f).forEach { mv ->
            canvas.drawText(String.format(Locale.US, "%.1f mV", mv), plot.left - 8f, baseline - mv * amplitude + 5f,
                paint(14f, 0xFF68736E.toInt()).apply { textAlign = android.graphics.Paint.Align.RIGHT })
        }
        // One label per whole second, from 0 to the truncated span: 5.0 s gives 0:00 through 0:05,
        // and 3.7 s gives 0:00 through 0:03.
        val tickCount = seconds.toInt().coerceAtLeast(1)
        repeat(tickCount + 1) { second ->
            val x = plotLeft + (plot.right - plotLeft) * (second / seconds)
            canvas.drawText(String.format(Locale.US, "0:%02d s", second), x, plot.bottom + 20f, paint(13f, 0xFF68736E.toInt()).apply { textAlign = android.graphics.Paint.Align.CENTER })
        }
    }

    /**
     * Delegates to the shared rhythmogram renderer with the report typefaces. The chart
     * presentation is built from the raw RR list.
     */
    private fun drawRhythmogram(canvas: Canvas, rr: List<Int>, bounds: RectF) {
        PdfRhythmogramRenderer.draw(
            canvas,
            bounds,
            buildRhythmogramChartPresentation(rr),
            SharedReportChartNativeStyle(regularTypeface, boldTypeface)
        )
    }

    /**
     * Draws a tension-index header band and the RR histogram beneath it. The band colour switches
     * at the printed range limits: over 100, under 10, or 10 to 100 inclusive. The value is shown
     * rounded, so 100.4 prints as 100 but still counts as over 100.
     */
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
        // The chart starts 4 units below the 76-unit header and fills the rest of the bounds.
        SharedReportChartRenderer.drawHistogram(
            canvas,
            RectF(bounds.left, headerBounds.bottom + 4f, bounds.right, bounds.bottom),
            buildHistogramChartPresentation(rr),
            SharedReportChartNativeStyle(regularTypeface, boldTypeface)
        )
    }

    /**
     * Shows the vegetative rhythm index with two decimals. Values from 0.25 to 0.6 inclusive get
     * one colour and anything else the other. For example, 0.604 prints as 0.60 but takes the
     * out-of-range colour.
     */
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

    /**
     * Only the band percentages go to the donut. The total power is rounded and passed as centre
     * text together with its label.
     */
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

    /**
     * Splits the panel into three equal rows for VLF, LF and HF. Each row has a dot in the shared
     * spectrum colour of the same index, the band code and up to three lines of description. On
     * page 3 the panel is 310 tall, so rows are about 103 each.
     */
    private fun drawSpectrumDescriptions(context: Context, canvas: Canvas, bounds: RectF) {
        drawGraphicPanel(canvas, bounds)
        val items = listOf(
            Triple("VLF", context.getString(R.string.vlf_plain_description), SHARED_SPECTRUM_COLORS_ARGB[0]),
            Triple("LF", context.getString(R.string.lf_plain_description), SHARED_SPECTRUM_COLORS_ARGB[1]),
            Triple("HF", context.getString(R.string.hf_plain_description), SHARED_SPECTRUM_COLORS_ARGB[2])
        )
        val rowHeight = bounds.height() / items.size
        items.forEachIndexed { index, (code, description, color) ->
            val top = bounds.top + index * rowHeight
            // Separator lines sit only between rows, never above the first.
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

    /**
     * Runs the circulation regulation analysis on the RR data, calendar age and gender, overlays
     * the recorded secondary HRV values, then shows four or five metric boxes and, for
     * insufficient data or poor signal quality, a status message.
     */
    private fun drawCirculationRegulation(
        context: Context,
        canvas: Canvas,
        presentation: MeasurementReportPresentation,
        bounds: RectF
    ) {
        drawGraphicPanel(canvas, bounds)
        val assessment = CvrAnalyzer.analyze(
            presentation.rrIntervalsMs,
            presentation.rrClassifications,
            presentation.calendarAge,
            presentation.gender
        ).withRecordedHrv(
            presentation.analysis.secondaryHrv(presentation.result),
            presentation.analysis.secondaryMethod()
        )
        // The score box is added only when a score exists, so the row has four or five cells. A
        // missing RMSSD or SDNN prints as a dash.
        val labels = buildList {
            assessment.score?.let {
                add(context.getString(R.string.circulation_regulation_score) to "$it%")
            }
            add("RMSSD" to (assessment.rmssdMs?.let { String.format(Locale.US, "%.1f ms", it) } ?: "-"))
            add("SDNN" to (assessment.sdnnMs?.let { String.format(Locale.US, "%.1f ms", it) } ?: "-"))
            add(context.getString(R.string.valid_heartbeats) to String.format(Locale.US, "%.0f%%", assessment.validNnPercent))
            add(context.getString(R.string.scan_confidence) to "${assessment.confidence}%")
        }
        // Cells share the panel width minus 24 of padding on each side and 14-unit gaps. On the
        // 1124-wide page 5 panel, five cells are (1124 - 48 - 56) / 5 = 204 wide and four are
        // (1124 - 48 - 42) / 4 = 258.5.
        val cellWidth = (bounds.width() - 48f - 14f * (labels.size - 1)) / labels.size
        labels.forEachIndexed { index, (label, value) ->
            val left = bounds.left + 24f + index * (cellWidth + 14f)
            drawCompactMetric(
                canvas, label, value,
                RectF(left, bounds.top + 28f, left + cellWidth, bounds.top + 132f)
            )
        }
        // VALID and CALIBRATION_UNAVAILABLE add no message. Because the when is an expression over
        // the enum, a new CvrStatus value needs a branch here before this compiles.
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

    /**
     * Notice panel used instead of the age chart: a bold centred headline and a centred
     * explanation below it.
     */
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

    /**
     * Builds the biological-age chart presentation and hands it to the journal renderer. The
     * labels are the two age captions, both age values and one short year label per x tick, with
     * numbers passed through ReportLocalePolicy.westernizeDigits.
     */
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


    /**
     * Locale of the current export, set by configureTypography. drawParagraph, the footer, the
     * header and several layouts read its language to switch their Arabic handling. Reading it
     * before the first export throws, because it is lateinit.
     */
    private lateinit var activeLocale: Locale


    /**
     * Draws a 270-degree arc gauge: a faint full track, a coloured value arc, the value centred in
     * the circle and the label underneath. The arc starts at 135 degrees, measured clockwise from
     * three o'clock, and sweeps 2.7 degrees per point, so 100 fills the track and 50 sweeps 135
     * degrees. The value is not clamped here.
     */
    private fun drawGauge(
        canvas: Canvas,
        label: String,
        value: Int,
        centerX: Float,
        top: Float,
        radius: Float,
        accentColor: Int
    ) {
        val oval = RectF(centerX - radius, top, centerX + radius, top + radius * 2f)
        canvas.drawArc(oval, 135f, 270f, false, stroke(alphaColor(accentColor, 36), 18f))
        canvas.drawArc(oval, 135f, 2.7f * value, false, stroke(accentColor, 18f))

        // Font size is 62% of the radius, kept within 40–56: radius 69 gives 42.8, and radius 92
        // gives 57, lowered to 56.
        val textPaint = paint(size = (radius * 0.62f).coerceIn(40f, 56f), color = 0xFF243A33.toInt(), bold = true).apply {
            textAlign = Paint.Align.CENTER
        }
        val metrics = textPaint.fontMetrics
        // Subtracting half of ascent plus descent centres the glyphs vertically on the circle
        // centre at top + radius.
        val baseline = top + radius - (metrics.ascent + metrics.descent) / 2f
        canvas.drawText("$value%", centerX, baseline, textPaint)
        // The label starts 28 below the circle bottom, in a 200-wide box of up to three centred
        // lines.
        drawCenteredWrappedText(canvas, label, centerX, top + radius * 2f + 28f, 200f, 17f, 0xFF243A33.toInt())
    }

    /**
     * Draws a rounded band with a coloured value bubble on the left, a bold label and a range line
     * beside it, and an optional right-hand legend of coloured dots.
     */
    private fun drawMetricHeaderBand(
        canvas: Canvas,
        bounds: RectF,
        value: String,
        label: String,
        range: String,
        color: Int,
        legend: List<Pair<String, Int>> = emptyList()
    ) {
        val bandFill = Paint(Paint.ANTI_ALIAS_FLAG).apply { this.color = 0xFFF4ECDE.toInt() }
        canvas.drawRoundRect(bounds, 8f, 8f, bandFill)
        canvas.drawRoundRect(bounds, 8f, 8f, stroke(0x44C79A3C, 1.2f))

        val bubbleCx = bounds.left + 38f
        val bubbleCy = bounds.centerY()
        val bubbleFill = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            this.color = alphaColor(color, 34)
        }
        canvas.drawCircle(bubbleCx, bubbleCy, 27f, bubbleFill)
        canvas.drawCircle(bubbleCx, bubbleCy, 27f, stroke(color, 5f))

        // Values of four or more characters, such as "0.42" or "1234", use 16 so they fit the
        // 54-unit bubble.
        val valueSize = if (value.length >= 4) 16f else 18f
        canvas.drawText(
            value,
            bubbleCx,
            bubbleCy + 6f,
            paint(valueSize, 0xFF243A33.toInt(), bold = true).apply { textAlign = Paint.Align.CENTER }
        )

        // Text starts 14 units past the bubble's right edge.
        val baseX = bubbleCx + 27f + 14f
        // The legend rows share the band height, so two entries in a 76-unit band get 38 each.
        // With no legend, the row height is not used.
        val rowHeight = if (legend.isEmpty()) 0f else bounds.height() / legend.size
        // With a legend, the text stops 154 from the right so the legend column stays clear.
        val textRight = if (legend.isEmpty()) bounds.right - 8f
        else bounds.right - 154f
        // Labels longer than 25 characters drop to 15 to stay on one line.
        val labelSize = if (label.length > 25) 15f else 17f
        drawParagraph(
            canvas,
            label,
            RectF(baseX, bounds.top + 8f, textRight, bounds.top + 36f),
            labelSize,
            0xFF68736E.toInt(),
            bold = true,
            maxLines = 1
        )
        drawParagraph(
            canvas,
            range,
            RectF(baseX, bounds.top + 38f, textRight, bounds.bottom - 5f),
            14f,
            0xFF68736E.toInt(),
            maxLines = 1
        )

        if (legend.isNotEmpty()) {
            val dotX = bounds.right - 142f
            val labelWidth = bounds.right - 4f - (dotX + 11f)
            legend.forEachIndexed { index, item ->
                val itemTop = bounds.top + rowHeight * index
                val centerY = itemTop + rowHeight / 2f
                // Legend text gets 127 units, from 11 past the dot to 4 inside the edge. Text too
                // wide at 13 drops to 10 and may wrap to two lines.
                val fittedSize = if (
                    paint(13f, item.second, bold = true).measureText(item.first) > labelWidth
                ) 10f else 13f
                canvas.drawCircle(
                    dotX,
                    centerY,
                    5f,
                    Paint(Paint.ANTI_ALIAS_FLAG).apply { this.color = item.second }
                )
                drawParagraph(
                    canvas,
                    item.first,
                    RectF(dotX + 11f, itemTop + 4f, bounds.right - 4f, itemTop + rowHeight - 4f),
                    fittedSize,
                    item.second,
                    bold = true,
                    maxLines = if (fittedSize == 10f) 2 else 1
                )
            }
        }
    }

    /**
     * Prints three label and value rows, 36 apart starting 21 above y: calendar age, biological
     * age and their difference. The difference row is taller (62) so its label can wrap to two
     * lines and its value to three. Values run from x + 215 to 1182 and are aligned to the right
     * side, using ALIGN_NORMAL under Arabic layout.
     */
    private fun drawAgeComparison(
        context: Context,
        canvas: Canvas,
        calendarAge: Int,
        biologicalAge: Int,
        x: Float,
        y: Float
    ) {
        val delta = biologicalAge - calendarAge
        val rowHeight = 36f
        val valueX = x + 215f
        val valueAlignment =
            if (activeLocale.language == "ar") Layout.Alignment.ALIGN_NORMAL
            else Layout.Alignment.ALIGN_OPPOSITE
        val labels = listOf(
            context.getString(R.string.age_at_measurement) to
                context.getString(R.string.years_value, calendarAge),
            context.getString(R.string.biological_age) to
                context.getString(R.string.years_value, biologicalAge),
            context.getString(R.string.age_difference) to ageDifferenceLabel(context, delta)
        )
        labels.forEachIndexed { index, (label, value) ->
            val top = y - 21f + rowHeight * index
            // The first two rows are 31 tall, which leaves a 5-unit gap before the next row.
            val labelBottom = top + if (index == 2) 62f else rowHeight - 5f
            drawParagraph(
                canvas,
                label,
                RectF(x, top, valueX - 8f, labelBottom),
                16f,
                0xFF68736E.toInt(),
                maxLines = if (index == 2) 2 else 1
            )
            drawParagraph(
                canvas,
                value,
                RectF(valueX, top, 1182f, labelBottom),
                if (index == 2) 16f else 18f,
                when (index) {
                    // A zero or negative difference, meaning biological age not above calendar
                    // age, takes the first colour.
                    2 -> if (delta <= 0) 0xFF3F9854.toInt() else 0xFFDC5C5C.toInt()
                    else -> 0xFF243A33.toInt()
                },
                bold = true,
                maxLines = if (index == 2) 3 else 1,
                alignment = valueAlignment
            )
        }
    }

    /**
     * Builds the matrix presentation from the neurodynamic percentages, the neurohumoral index and
     * the optional model, and passes it to the shared renderer.
     */
    private fun drawMatrix(
        canvas: Canvas,
        analysis: ReportAnalysis,
        bounds: RectF
    ) {
        SharedReportChartRenderer.drawNeurodynamicMatrix(
            canvas = canvas,
            bounds = bounds,
            presentation = buildNeurodynamicMatrixPresentation(
                scoresPercent = analysis.neurodynamic.map { it.value },
                neurohumoralRegulation = analysis.core.nri,
                model = analysis.nortaTraModel
            ),
            style = SharedReportChartNativeStyle(
                regularTypeface = regularTypeface,
                boldTypeface = boldTypeface
            )
        )
    }
    /**
     * Wraps the journal energy renderer. The bin count comes from energyPyramidScreenBinCount for
     * the given resources.
     */
    private fun drawPyramid(
        canvas: Canvas,
        resources: Int,
        balance: Double,
        bounds: RectF,
        model: NortaTraModel? = null
    ) {
        JournalPdfGraphics.energy(
            canvas = canvas,
            bounds = bounds,
            presentation = buildEnergyPyramidPresentation(
                resources = resources,
                balance = balance,
                binCount = energyPyramidScreenBinCount(resources),
                model = model
            ),
            style = SharedReportChartNativeStyle(
                regularTypeface = regularTypeface,
                boldTypeface = boldTypeface
            )
        )
    }
    /**
     * Draws a panel and the psychoemotional portrait on top of it. The brain bitmap is decoded
     * from resources on every call and passed on as is.
     */
    private fun drawBrainMap(
        context: Context,
        canvas: Canvas,
        psi: Int,
        bounds: RectF,
        model: NortaTraModel? = null
    ) {
        drawGraphicPanel(canvas, bounds)
        SharedReportPortraitRenderer.drawPsychoemotional(
            canvas = canvas,
            bounds = bounds,
            presentation = buildPsychoemotionalPortraitPresentation(psi, model),
            brainImage = BitmapFactory.decodeResource(context.resources, R.drawable.psycho_brain_v2)
        )
    }
    /**
     * The nervous spectrum chart receives only the score values, in list order.
     */
    private fun drawNervousSpectrum(
        canvas: Canvas,
        scores: List<NamedScore>,
        bounds: RectF,
        model: NortaTraModel? = null
    ) {
        SharedReportChartRenderer.drawNervousSpectrum(
            canvas = canvas,
            bounds = bounds,
            presentation = buildNervousSpectrumChartPresentation(scores.map { it.value }, model),
            style = SharedReportChartNativeStyle(
                regularTypeface = regularTypeface,
                boldTypeface = boldTypeface
            )
        )
    }
    /**
     * Draws a panel and the autocorrelation portrait built from the vegetative balance index.
     */
    private fun drawAutocorrelation(
        canvas: Canvas,
        vegetativeBalanceIndex: Double,
        bounds: RectF
    ) {
        drawGraphicPanel(canvas, bounds)
        SharedReportPortraitRenderer.drawAutocorrelation(
            canvas = canvas,
            bounds = bounds,
            presentation = buildAutocorrelationPortraitPresentation(vegetativeBalanceIndex)
        )
    }
    /**
     * Draws a panel and the fractal portrait built from the given value.
     */
    private fun drawFractal(
        canvas: Canvas,
        value: Int,
        bounds: RectF
    ) {
        drawGraphicPanel(canvas, bounds)
        SharedReportPortraitRenderer.drawFractal(
            canvas = canvas,
            bounds = bounds,
            presentation = buildFractalPortraitPresentation(value)
        )
    }
    /**
     * Uses the journal aura renderer when an aura analysis result is given, and otherwise the
     * shared portrait renderer built from the score, gender and chakra scores.
     */
    private fun drawAura(
        context: Context,
        canvas: Canvas,
        value: Int,
        gender: String,
        chakraScores: List<NamedScore>,
        bounds: RectF,
        aura: AuraFieldPresentation? = null
    ) {
        if (aura != null) {
            JournalAuraPdfRenderer.draw(
                context = context,
                canvas = canvas,
                bounds = bounds,
                aura = aura,
                percentage = value,
                chakras = chakraScores,
                gender = gender
            )
        } else {
            SharedAuraPortraitRenderer.draw(
                canvas = canvas,
                bounds = bounds,
                presentation = buildAuraPortraitPresentation(value, gender, chakraScores)
            )
        }
    }
    /**
     * Maps an English colour name from the aura analysis to its string resource. Matching is
     * exact, so any other name, including one in different casing, falls back to the magenta
     * string.
     */
    private fun localizedAuraColorName(context: Context, name: String): String {
        return context.getString(
            when (name) {
                "Red" -> R.string.aura_color_red
                "Deep Red" -> R.string.aura_color_deep_red
                "Orange" -> R.string.aura_color_orange
                "Yellow" -> R.string.aura_color_yellow
                "Green" -> R.string.aura_color_green
                "Deep Green" -> R.string.aura_color_deep_green
                "Blue" -> R.string.aura_color_blue
                "Turquoise" -> R.string.aura_color_turquoise
                "Indigo" -> R.string.aura_color_indigo
                "Violet" -> R.string.aura_color_violet
                "Lavender" -> R.string.aura_color_lavender
                "Orange-Yellow" -> R.string.aura_color_orange_yellow
                "White" -> R.string.aura_color_white
                else -> R.string.aura_color_magenta
            }
        )
    }

    /**
     * Same matching as localizedAuraColorName, returning the meaning text. Unmatched names fall
     * back to the magenta meaning.
     */
    private fun localizedAuraColorMeaning(context: Context, name: String): String {
        return context.getString(
            when (name) {
                "Red" -> R.string.aura_color_meaning_red
                "Deep Red" -> R.string.aura_color_meaning_deep_red
                "Orange" -> R.string.aura_color_meaning_orange
                "Yellow" -> R.string.aura_color_meaning_yellow
                "Green" -> R.string.aura_color_meaning_green
                "Deep Green" -> R.string.aura_color_meaning_deep_green
                "Blue" -> R.string.aura_color_meaning_blue
                "Turquoise" -> R.string.aura_color_meaning_turquoise
                "Indigo" -> R.string.aura_color_meaning_indigo
                "Violet" -> R.string.aura_color_meaning_violet
                "Lavender" -> R.string.aura_color_meaning_lavender
                "Orange-Yellow" -> R.string.aura_color_meaning_orange_yellow
                "White" -> R.string.aura_color_meaning_white
                else -> R.string.aura_color_meaning_magenta
            }
        )
    }

    /**
     * Moves each channel toward 255 by the given fraction, clamped to 0..1. A channel of 100 with
     * 0.5 becomes 100 + 155 * 0.5 = 177.5, rounded to 178. The result is opaque, because Color.rgb
     * sets full alpha.
     */
    private fun lightenColor(color: Int, amount: Float): Int {
        val fraction = amount.coerceIn(0f, 1f)
        return Color.rgb(
            (Color.red(color) + (255 - Color.red(color)) * fraction).roundToInt(),
            (Color.green(color) + (255 - Color.green(color)) * fraction).roundToInt(),
            (Color.blue(color) + (255 - Color.blue(color)) * fraction).roundToInt()
        )
    }

    /**
     * Paints the chakra art, then for each row places the localized name on one side of the art
     * and the percentage on the other. Positions go through the same design viewport, so they
     * follow the art's scale. Arabic swaps the two sides.
     */
    private fun drawChakras(
        context: Context,
        canvas: Canvas,
        scores: List<NamedScore>,
        gender: String,
        bounds: RectF
    ) {
        val presentation = buildChakraMapPresentation(scores)
        SharedEasternReportRenderer.drawChakraArt(canvas, bounds, presentation, gender)

        val viewport = buildChakraDesignViewport(bounds)
        // Right edge of the painted art in page units. Labels take 43% of the design width, inset
        // by 8 design units from the art edge.
        val paintedRightX = viewport.left + viewport.designWidth * viewport.scale
        val labelWidth = viewport.designWidth * 0.43f * viewport.scale
        val labelHeight = 27f
        val labelInset = 8f * viewport.scale
        val isArabic = activeLocale.language == "ar"
        presentation.rows.forEachIndexed { index, chakra ->
            val centerY = viewport.mapY(chakraRowCenterDesignY(index))
            // Colours come from SHARED_CHAKRA_COLORS by row index, so that list needs at least as
            // many entries as there are rows.
            val color = SHARED_CHAKRA_COLORS[index]
            val labelRect = if (isArabic) {
                // Right-to-left: label against the right edge of the art.
                RectF(
                    paintedRightX - labelInset - labelWidth,
                    centerY - labelHeight,
                    paintedRightX - labelInset,
                    centerY + labelHeight
                )
            } else {
                // Left-to-right: label against the left edge of the art.
                RectF(
                    viewport.left + labelInset,
                    centerY - labelHeight,
                    viewport.left + labelInset + labelWidth,
                    centerY + labelHeight
                )
            }

            drawParagraph(
                canvas = canvas,
                text = localizedScoreName(context, chakra.name),
                bounds = labelRect,
                size = 14f,
                color = color,
                bold = true,
                maxLines = 3
            )

            // The percentage goes to the edge opposite the label, aligned so it grows away from
            // that edge.
            val valueX = if (isArabic) viewport.left + labelInset else paintedRightX - labelInset
            val valuePaint = paint(24f, color, true).apply {
                textAlign = if (isArabic) Paint.Align.LEFT else Paint.Align.RIGHT
            }
            canvas.drawText("${chakra.value}%", valueX, centerY + 8f, valuePaint)
        }
    }
    /**
     * Like drawChakras, but the name and a two-line description sit beside the art and the
     * percentage sits at the outer edge of the bounds. Descriptions are listed from sahasrara down
     * to muladhara and taken by row index, so the rows must follow that order, and an eighth row
     * would index past the list.
     */
    private fun drawChakrasWithDescriptions(
        context: Context,
        canvas: Canvas,
        scores: List<NamedScore>,
        gender: String,
        bounds: RectF
    ) {
        val presentation = buildChakraMapPresentation(scores)
        SharedEasternReportRenderer.drawChakraArt(canvas, bounds, presentation, gender)

        val descriptions = listOf(
            context.getString(R.string.chakra_sahasrara_help),
            context.getString(R.string.chakra_ajna_help),
            context.getString(R.string.chakra_visuddha_help),
            context.getString(R.string.chakra_anahata_help),
            context.getString(R.string.chakra_manipura_help),
            context.getString(R.string.chakra_svadhisthana_help),
            context.getString(R.string.chakra_muladhara_help)
        )
        val viewport = buildChakraDesignViewport(bounds)
        // The split line is at 53% of the design width, and the text keeps 66 units clear of it.
        val artSplitX = viewport.mapX(viewport.designWidth * 0.53f)
        val isArabic = activeLocale.language == "ar"
        presentation.rows.forEachIndexed { index, chakra ->
            val centerY = viewport.mapY(chakraRowCenterDesignY(index))
            val color = SHARED_CHAKRA_COLORS[index]
            val labelRect = if (isArabic) {
                // Right-to-left: label and description to the right of the art's split line.
                RectF(artSplitX + 66f, centerY - 28f, bounds.right - 12f, centerY - 3f)
            } else {
                // Left-to-right: label and description to the left of the art's split line.
                RectF(bounds.left + 12f, centerY - 28f, artSplitX - 66f, centerY - 3f)
            }
            // The name sits in the 25 units above the row centre and the description in the 31
            // below it.
            val helpRect = if (isArabic) {
                RectF(artSplitX + 66f, centerY, bounds.right - 12f, centerY + 31f)
            } else {
                RectF(bounds.left + 12f, centerY, artSplitX - 66f, centerY + 31f)
            }
            drawParagraph(
                canvas = canvas,
                text = localizedScoreName(context, chakra.name),
                bounds = labelRect,
                size = 15f,
                color = color,
                bold = true,
                maxLines = 2
            )
            drawParagraph(
                canvas = canvas,
                text = descriptions[index],
                bounds = helpRect,
                size = 11.5f,
                color = 0xFF243A33.toInt(),
                maxLines = 2
            )
            // Arabic puts the value at the left edge of the bounds and aligns it left, and other
            // locales put it at the right edge, right-aligned.
            val valueX = if (isArabic) bounds.left + 12f else bounds.right - 12f
            val valuePaint = paint(24f, color, true).apply {
                textAlign = if (isArabic) Paint.Align.LEFT else Paint.Align.RIGHT
            }
            canvas.drawText("${chakra.value}%", valueX, centerY + 8f, valuePaint)
        }
    }



    /**
     * Element names for the wheel centre come from the elements list by index. A missing or blank
     * entry falls back to the English name at that position.
     */
    private fun drawMeridianWheel(
        canvas: Canvas,
        scores: List<NamedScore>,
        elements: List<NamedScore>,
        bounds: RectF,
        activeMeridianIndex: Int?
    ) {
        val presentation = buildMeridianWheelPresentation(scores, elements)
        val centerLabels = listOf("Wood", "Metal", "Earth", "Fire", "Water").mapIndexed { i, fb ->
            elements.getOrNull(i)?.name?.takeIf { n -> n.isNotBlank() } ?: fb
        }
        SharedEasternReportRenderer.drawMeridianWheel(
            canvas = canvas,
            bounds = bounds,
            presentation = presentation,
            localizedElementNames = centerLabels,
            activeMeridianIndex = activeMeridianIndex,
            style = SharedEasternNativeStyle(regularTypeface, boldTypeface)
        )
    }

    /**
     * Draws a dark panel with a four-entry legend and one column per meridian in the fixed order
     * below. Each column stacks 2 * cellCount + 1 cells: rows above the centre are higher
     * activity, the centre row is balance, and rows below are lower activity. Each cell fills by
     * the channel's cellFillFraction. With cellCount 3 there are 7 rows: 0–2 higher, 3 balanced,
     * 4–6 lower.
     */
    private fun drawMeridianActivityMatrix(
        context: Context,
        canvas: Canvas,
        profile: MeridianActivityProfile,
        bounds: RectF
    ) {
        val order = listOf("GB", "LR", "LU", "LI", "ST", "SP", "HT", "SI", "BL", "KD", "PC", "TE")
        // Channels are keyed by code, and if two share a code the later one wins. A code with no
        // channel gives a null column, drawn with empty cells and 0%.
        val byCode = profile.channels.associateBy { meridianCode(it.name) }
        val columns = order.map { code -> byCode[code] }
        val frame = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFF073F59.toInt() }
        canvas.drawRoundRect(bounds, 14f, 14f, frame)
        canvas.drawRoundRect(bounds, 14f, 14f, stroke(0x6687DDEB, 1.4f))
        drawParagraph(
            canvas, context.getString(R.string.meridian_documented_scale),
            RectF(bounds.left + 16f, bounds.top + 8f, bounds.right - 16f, bounds.top + 34f),
            15f, Color.WHITE, true, maxLines = 1, alignment = Layout.Alignment.ALIGN_CENTER
        )
        val legend = listOf(
            "${context.getString(R.string.meridian_cold_lower)} 0-49" to 0xFF079CC4.toInt(),
            "${context.getString(R.string.meridian_slight_lower)} 50-59" to 0xFF65C9E3.toInt(),
            "${context.getString(R.string.meridian_balanced)} 60-80" to 0xFF3C9B55.toInt(),
            "${context.getString(R.string.meridian_heat_higher)} 81-100" to 0xFFE54736.toInt()
        )
        val legendLeft = bounds.left + 20f
        // The legend uses two columns, each half of the width inside 20-unit padding.
        val columnW = (bounds.width() - 40f) / 2f
        legend.forEachIndexed { index, (text, color) ->
            val x = legendLeft + (index % 2) * columnW
            // Four entries form a 2 by 2 grid: index 3 is column 1, row 1, at y = top + 81.
            val y = bounds.top + 39f + (index / 2) * 42f
            val swatchRect = RectF(x, y + 8f, x + 18f, y + 26f)
            val swatchPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { this.color = color }
            canvas.drawRoundRect(swatchRect, 4f, 4f, swatchPaint)
            drawWrappedTextInBox(
                canvas = canvas,
                text = text,
                bounds = RectF(x + 27f, y, x + columnW - 10f, y + 34f),
                size = 13f,
                color = Color.WHITE,
                maxLines = 2
            )
        }
        val left = bounds.left
        // The twelve columns split the width evenly. Each bar is 55% of its cell and at most 50
        // units wide.
        val cellWidth = bounds.width() / columns.size
        val top = bounds.top + 126f
        val bottom = bounds.bottom - 60f
        val columnWidth = minOf(cellWidth * 0.55f, 50f)
        // cellCount below 1 is treated as 1, so a column has at least three rows.
        val center = profile.cellCount.coerceAtLeast(1)
        val rowCount = center * 2 + 1
        // Rows share the space between the name labels, 126 below the top, and the value labels,
        // 60 above the bottom.
        val rowHeight = (bottom - top) / rowCount

        columns.forEachIndexed { index, channel ->
            val score = channel?.score?.coerceIn(0, 100) ?: 0
            val cx = left + cellWidth * (index + 0.5f)
            // Name colours go by column pairs in the fixed order. Columns 6, 7, 10 and 11 fall
            // through to the last colour.
            val nameColor = when (index) {
                0, 1 -> 0xFF78DC70.toInt()
                2, 3 -> 0xFFD58BEA.toInt()
                4, 5 -> 0xFFFFD064.toInt()
                8, 9 -> 0xFF6DDBE7.toInt()
                else -> 0xFFFF8765.toInt()
            }
            val namePaint = paint(16f, nameColor, true).apply { textAlign = Paint.Align.CENTER }
            canvas.drawText(order[index], cx, top - 15f, namePaint)

            for (row in 0 until rowCount) {
                // Rows above the center show higher activity, rows below it lower activity.
                val isHigherRow = row < center
                // The centre row, where row equals center, is neither higher nor lower and takes
                // the balanced colour.
                val isLowerRow = row > center
                // A missing channel gives 0, leaving the cell as background only.
                val fillFraction = channel?.cellFillFraction(row, center)?.toFloat() ?: 0f
                // Lower rows of a channel with no native channel and a SLIGHT_IMBALANCE band take
                // the lighter lower-activity colour, which matches the 50–59 legend entry.
                val colorArgb = when {
                    isHigherRow -> 0xFFE54736.toInt()
                    isLowerRow && channel?.nativeChannel == null &&
                        channel?.band == MeridianActivityBand.SLIGHT_IMBALANCE -> 0xFF65C9E3.toInt()
                    isLowerRow -> 0xFF079CC4.toInt()
                    else -> 0xFF3C9B55.toInt()
                }
                val y = top + row * rowHeight
                val cellRect = RectF(cx - columnWidth / 2f, y + 1f, cx + columnWidth / 2f, y + rowHeight - 1f)
                // Each cell is first painted at alpha 46 as a faint background, filled or not.
                val emptyPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = alphaColor(colorArgb, 46) }
                canvas.drawRoundRect(cellRect, 2f, 2f, emptyPaint)

                if (fillFraction > 0f) {
                    // Higher rows fill upward from their bottom edge, toward the centre. Balanced
                    // and lower rows fill downward from their top edge. A fraction of 0.25 in a
                    // 30-unit higher cell fills its bottom 7.5 units.
                    val fillTop = if (isHigherRow) {
                        cellRect.bottom - cellRect.height() * fillFraction
                    } else {
                        cellRect.top
                    }
                    val fillBottom = if (isHigherRow) {
                        cellRect.bottom
                    } else {
                        cellRect.top + cellRect.height() * fillFraction
                    }
                    // Clipping to the fill band lets the full rounded cell be drawn while only the
                    // filled part shows. restore removes the clip before the next cell.
                    canvas.save()
                    canvas.clipRect(cellRect.left, fillTop, cellRect.right, fillBottom)
                    val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = alphaColor(colorArgb, 245) }
                    canvas.drawRoundRect(cellRect, 2f, 2f, fillPaint)
                    canvas.drawRoundRect(cellRect, 2f, 2f, stroke(0xCFFFFFFF.toInt(), 1f))
                    canvas.restore()
                }
            }

            val valuePaint = paint(15f, 0xFFFFFFFF.toInt(), true).apply { textAlign = Paint.Align.CENTER }
            // The clamped score is printed 21 below the last row. Values outside 0–100 show as 0
            // or 100.
            canvas.drawText("$score%", cx, bottom + 21f, valuePaint)
        }
    }

    /**
     * Five rows, 102 apart, each with a coloured dot and the element name joined to its organ
     * description. Names come from the list by index, and a missing entry leaves an empty name
     * before the dash.
     */
    private fun drawElementDescriptions(
        context: Context,
        canvas: Canvas,
        elements: List<NamedScore>,
        x: Float,
        startY: Float
    ) {
        val descriptions = listOf(
            R.string.element_wood_organs,
            R.string.element_metal_organs,
            R.string.element_earth_organs,
            R.string.element_fire_organs,
            R.string.element_water_organs
        )
        descriptions.forEachIndexed { index, description ->
            val rowY = startY + index * 102f
            // elementColor covers indices 0 to 4, which matches the five descriptions.
            canvas.drawCircle(x + 18f, rowY, 16f, Paint().apply { color = elementColor(index) })
            val elementName = elements.getOrNull(index)?.name.orEmpty()
            drawWrappedTextInBox(
                canvas = canvas,
                text = "$elementName - ${context.getString(description)}",
                bounds = RectF(x + 48f, rowY - 23f, x + 558f, rowY + 62f),
                size = 19f,
                color = 0xFF243A33.toInt(),
                maxLines = 3
            )
        }
    }

    /**
     * Draws localized name and percentage pairs, spacing apart. valueX is passed on as drawValue's
     * width, so it sets the box width, not the position of the value.
     */
    private fun drawScoreList(
        context: Context,
        canvas: Canvas,
        scores: List<NamedScore>,
        x: Float,
        startY: Float,
        spacing: Float = 52f,
        valueX: Float = 360f
    ) {
        scores.forEachIndexed { index, score ->
            drawValue(canvas, localizedScoreName(context, score.name), "${score.value}%", x, startY + index * spacing, valueX)
        }
    }

    /**
     * Fits one row per score into the bounds. The first five rows get a band prefix before the
     * localized name, and later rows show only the name. Colours cycle through the shared nervous
     * spectrum colours by index.
     */
    private fun drawNervousScoreList(
        context: Context,
        canvas: Canvas,
        scores: List<NamedScore>,
        bounds: RectF
    ) {
        // An empty list draws nothing, so the row height below is never computed from a zero
        // count.
        if (scores.isEmpty()) return

        val prefixes = listOf("Delta", "Theta", "Alpha", "Beta", "Gamma")
        val spectrumColors = SHARED_NERVOUS_SPECTRUM_COLORS_ARGB
        // Equal rows: 110 units for five scores gives 22 per row.
        val rowHeight = bounds.height() / scores.size

        scores.forEachIndexed { index, score ->
            val top = bounds.top + index * rowHeight
            val prefix = prefixes.getOrNull(index)
            val label = if (prefix != null) {
                "$prefix | ${localizedScoreName(context, score.name)}"
            } else {
                localizedScoreName(context, score.name)
            }
            canvas.drawCircle(
                bounds.left + 7f,
                top + rowHeight / 2f,
                5f,
                Paint(Paint.ANTI_ALIAS_FLAG).apply { color = spectrumColors[index % spectrumColors.size] }
            )
            drawParagraph(
                canvas = canvas,
                text = label,
                bounds = RectF(bounds.left + 20f, top, bounds.right - 58f, top + rowHeight),
                size = 11f,
                color = 0xFF243A33.toInt(),
                bold = true,
                maxLines = 1
            )
            drawParagraph(
                canvas = canvas,
                text = "${score.value}%",
                bounds = RectF(bounds.right - 52f, top, bounds.right, top + rowHeight),
                size = 11f,
                color = spectrumColors[index % spectrumColors.size],
                bold = true,
                maxLines = 1,
                alignment = Layout.Alignment.ALIGN_OPPOSITE
            )
        }
    }

    /**
     * Lists chakras 68 apart, each with a dot, a bold localized name and a wrapped description.
     * Colours and descriptions are matched by position, not by name, starting from the sahasrara
     * entry.
     */
    private fun drawChakraDescriptions(
        context: Context,
        canvas: Canvas,
        scores: List<NamedScore>,
        x: Float,
        startY: Float
    ) {
        val chakraColors = listOf(0xFF9A4CC2.toInt(), 0xFF5B35B5.toInt(), 0xFF00A6A6.toInt(), 0xFF3F9854.toInt(), 0xFFD4B000.toInt(), 0xFFE77722.toInt(), 0xFFDC5C5C.toInt())
        val descriptions = listOf(
            context.getString(R.string.chakra_sahasrara_help),
            context.getString(R.string.chakra_ajna_help),
            context.getString(R.string.chakra_visuddha_help),
            context.getString(R.string.chakra_anahata_help),
            context.getString(R.string.chakra_manipura_help),
            context.getString(R.string.chakra_svadhisthana_help),
            context.getString(R.string.chakra_muladhara_help)
        )
        // take(7) keeps the index within the seven colours and seven descriptions.
        scores.take(7).forEachIndexed { index, score ->
            val top = startY + index * 68f
            canvas.drawCircle(x + 13f, top + 11f, 8f, Paint(Paint.ANTI_ALIAS_FLAG).apply { color = chakraColors[index] })
            drawParagraph(canvas, localizedScoreName(context, score.name), RectF(x + 32f, top, x + 485f, top + 24f), 17f, chakraColors[index], true, maxLines = 1)
            drawWrappedText(canvas, descriptions[index], x + 32f, top + 39f, 430f, 14f, 0xFF243A33.toInt())
        }
    }

    /**
     * Lays the localized meridian names out in a grid across 1124 units, each cell showing the
     * name with its code. The code comes from codes at the same index, so both lists must be
     * aligned. With 6 columns, cells are about 187.3 wide, and twelve names fill two rows 97
     * apart.
     */
    private fun drawMeridianLegend(
        canvas: Canvas,
        codes: List<NamedScore>,
        localizedNames: List<NamedScore>,
        x: Float,
        startY: Float,
        columns: Int
    ) {
        val width = 1124f / columns
        localizedNames.forEachIndexed { index, localized ->
            val left = x + (index % columns) * width
            val top = startY + (index / columns) * 97f
            val cell = RectF(left, top, left + width - 8f, top + 86f)
            canvas.drawRoundRect(cell, 11f, 11f, Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFFF4ECDE.toInt() })
            val code = meridianCode(codes.getOrNull(index)?.name.orEmpty())
            drawWrappedTextInBox(
                canvas = canvas,
                text = meridianNameWithCode(localized.name, code),
                bounds = RectF(left + 10f, top + 7f, cell.right - 10f, top + 79f),
                size = 13f,
                color = 0xFF243A33.toInt(),
                bold = true,
                maxLines = 4
            )
        }
    }

    /**
     * Fills the chart area and draws a 9 by 6 grid: 10 vertical lines at ninths and 7 horizontal
     * lines at sixths, edges included.
     */
    private fun drawChartPanel(canvas: Canvas, bounds: RectF) {
        canvas.drawRect(bounds, Paint().apply { color = 0xFFFDFBF7.toInt() })
        val line = stroke(0x22C79A3C, 1f)
        for (index in 0 until 10) {
            val x = bounds.left + index * bounds.width() / 9f
            canvas.drawLine(x, bounds.top, x, bounds.bottom, line)
        }
        for (index in 0 until 7) {
            val y = bounds.top + index * bounds.height() / 6f
            canvas.drawLine(bounds.left, y, bounds.right, y, line)
        }
    }

    /**
     * Rounded panel background with a thin outline. Many blocks draw it first and then paint on
     * top.
     */
    private fun drawGraphicPanel(canvas: Canvas, bounds: RectF) {
        canvas.drawRoundRect(bounds, 10f, 10f, Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFFFDFBF7.toInt() })
        canvas.drawRoundRect(bounds, 10f, 10f, stroke(0x44C79A3C, 1.2f))
    }

    /**
     * Panel with a small two-line label at the top and a bold one-line value below it, which
     * shrinks to fit the width.
     */
    private fun drawCompactMetric(canvas: Canvas, label: String, value: String, bounds: RectF) {
        drawGraphicPanel(canvas, bounds)
        drawParagraph(
            canvas = canvas,
            text = label,
            bounds = RectF(bounds.left + 16f, bounds.top + 8f, bounds.right - 16f, bounds.top + 47f),
            size = 14f,
            color = 0xFF68736E.toInt(),
            maxLines = 2
        )
        drawParagraph(
            canvas = canvas,
            text = value,
            bounds = RectF(bounds.left + 16f, bounds.top + 50f, bounds.right - 16f, bounds.bottom - 5f),
            size = 24f,
            color = 0xFF243A33.toInt(),
            bold = true,
            maxLines = 1
        )
    }

    /**
     * Total page count in the localized footer: create() draws 8 content pages and 3 guide pages.
     */
    private const val PAGES = 11
    /**
     * y of the footer rule. The footer text baseline sits 31 below it, at 1723.
     */
    private const val CONTENT_BOTTOM = 1692f


    /**
     * Plots the five indices over time as lines on a grid with a 0–100 axis, followed by a
     * three-column legend.
     */
    private fun drawPhysiologicalDynamics(
        canvas: Canvas,
        dynamics: List<PhysiologicalDynamicsPoint>,
        labels: List<String>,
        bounds: RectF,
    ) {
        val chart = RectF(
            bounds.left + 48f,
            bounds.top + 24f,
            bounds.right - 18f,
            bounds.bottom - 82f,
        )
        drawChartPanel(canvas, chart)
        listOf(0, 25, 50, 75, 100).forEach { value ->
            val y = chart.bottom - value / 100f * chart.height()
            // Axis labels are right-aligned 12 units left of the chart, at 0, 25, 50, 75 and 100
            // percent of its height.
            canvas.drawText(value.toString(), chart.left - 12f, y + 5f, paint(13f, -9931922).apply { textAlign = Paint.Align.RIGHT })
        }
        // Lines need at least two points. With fewer, only the grid, axis and legend appear.
        if (dynamics.size >= 2) {
            val series = listOf(
                { point: PhysiologicalDynamicsPoint -> point.indices.fsi },
                { point: PhysiologicalDynamicsPoint -> point.indices.vri },
                { point: PhysiologicalDynamicsPoint -> point.indices.nri },
                { point: PhysiologicalDynamicsPoint -> point.indices.psi },
                { point: PhysiologicalDynamicsPoint -> point.indices.api },
            )
            // Series colours in fsi, vri, nri, psi, api order. The legend list below repeats them,
            // and the two must stay in step.
            val colors = listOf(-2335652, -12609452, -7970004, -6665022, -11565625)
            series.forEachIndexed { seriesIndex, selector ->
                val path = Path()
                dynamics.forEachIndexed { index, point ->
                    val x = chart.left + index.toFloat() / kotlin.math.max(1, dynamics.lastIndex) * chart.width()
                    // Points spread evenly over the width by index: with 11 points, point 5 lands
                    // at mid-width. Values are clamped to 0–100, so 75 sits 75% up the chart.
                    val y = chart.bottom - selector(point).coerceIn(0, 100) / 100f * chart.height()
                    if (index == 0) path.moveTo(x, y) else path.lineTo(x, y)
                }
                canvas.drawPath(path, stroke(colors[seriesIndex], 3f))
            }
        }
        val seriesColors = listOf(-2335652, -12609452, -7970004, -6665022, -11565625)
        labels.take(5).forEachIndexed { index, label ->
            val row = index / 3
            // Five labels in a three-column grid: indices 0–2 in the first row and 3–4 in a second
            // row, 25 lower.
            val column = index % 3
            val x = chart.left + column * chart.width() / 3f
            val y = bounds.bottom - 45f + row * 25f
            canvas.drawCircle(x, y - 5f, 5f, Paint(Paint.ANTI_ALIAS_FLAG).apply { color = seriesColors[index] })
            // Each label is shortened with an ellipsis to fit 20 units less than a third of the
            // chart width.
            val itemWidth = chart.width() / 3f - 20f
            canvas.drawText(
                ellipsizeToWidth(label, paint(11f, -14403021, true), itemWidth),
                x + 11f,
                y,
                paint(11f, -14403021, true),
            )
        }
    }

    /**
     * Bundles the localized strings the coherence trace renderer shows: title and state captions.
     */
    private fun coherenceTraceLabels(context: Context): CoherenceTraceLabels = CoherenceTraceLabels(
        title = context.getString(R.string.coherence_trace),
        initializing = context.getString(R.string.coherence_initializing),
        imbalance = context.getString(R.string.coherence_imbalance),
        normal = context.getString(R.string.coherence_normal),
        balance = context.getString(R.string.coherence_balance),
        notRecorded = context.getString(R.string.coherence_not_recorded),
    )

    /**
     * Typefaces followed by positional colours for the coherence trace renderer.
     */
    private fun coherenceTraceStyle(): CoherenceTraceStyle = CoherenceTraceStyle(
        regularTypeface,
        boldTypeface,
        -14403021,
        -7970004,
        -2335652,
        -11565625,
        -12609452,
    )

    /**
     * Builds the forecast chart presentation from the values and measurement time, then draws it
     * with the scan-time caption.
     */
    private fun drawDailyForecast(
        context: Context,
        canvas: Canvas,
        values: List<Double>,
        measuredAtEpochMs: Long,
        bounds: RectF,
    ) {
        val presentation = buildDailyForecastChartPresentation(values, measuredAtEpochMs)
        val bodyStyle = SharedReportChartNativeStyle(regularTypeface, boldTypeface)
        JournalPdfGraphics.forecast(
            context = context,
            canvas = canvas,
            bounds = bounds,
            presentation = presentation,
            scanTimeLabel = context.getString(R.string.scan_time),
            style = bodyStyle,
        )
    }

    /**
     * Draws ECG grid paper: 50 by 20 small cells with every fifth line heavier, which makes 10 by
     * 4 large cells, inside an outline.
     */
    private fun drawEcgPaper(canvas: Canvas, bounds: RectF) {
        canvas.drawRect(bounds, Paint().apply { color = -132105 })
        val minor = stroke(583506492, 0.8f)
        val major = stroke(1153931836, 1.25f)
        for (i in 0..50) {
            val x = bounds.left + i * bounds.width() / 50f
            canvas.drawLine(x, bounds.top, x, bounds.bottom, if (i % 5 == 0) major else minor)
        }
        for (i in 0..20) {
            val y = bounds.top + i * bounds.height() / 20f
            canvas.drawLine(bounds.left, y, bounds.right, y, if (i % 5 == 0) major else minor)
        }
        canvas.drawRect(bounds, stroke(1439144508, 1f))
    }

    /**
     * y sits near the baseline: the box runs from 30 above y to 7 below it. maxX defaults to the
     * right margin, and callers narrow it to keep side-by-side titles apart.
     */
    private fun sectionTitle(
        canvas: Canvas,
        text: String,
        y: Float,
        x: Float = MARGIN,
        color: Int = -14403021,
        maxX: Float = PAGE_WIDTH - MARGIN,
    ) {
        drawParagraph(
            canvas = canvas,
            text = text,
            bounds = RectF(x, y - 30f, maxX, y + 7f),
            size = 24f,
            color = color,
            bold = true,
            maxLines = 1,
        )
    }

    /**
     * Label in a box ending 3 below y, and bold value in a box from 5 to 38 below y, both width
     * wide and each on one line.
     */
    private fun drawValue(
        canvas: Canvas,
        label: String,
        value: String,
        x: Float,
        y: Float,
        width: Float = 360f,
        valueSize: Float = 24f,
    ) {
        drawParagraph(canvas, label, RectF(x, y - 22f, x + width, y + 3f), 19f, -9931922, maxLines = 1)
        drawParagraph(canvas, value, RectF(x, y + 5f, x + width, y + 38f), valueSize, -14403021, bold = true, maxLines = 1)
    }

    /**
     * Footer with fixed English text and a fixed total of 8 in the page label, used by the pages
     * that take no context.
     */
    private fun drawFooter(canvas: Canvas, page: Int) {
        canvas.drawLine(MARGIN, CONTENT_BOTTOM, PAGE_WIDTH - MARGIN, CONTENT_BOTTOM, stroke(864847232, 1f))
        canvas.drawText("Bio Matrix Scan", MARGIN, 1723f, paint(16f, -9931922))
        canvas.drawText("Page $page of 8", PAGE_WIDTH - MARGIN, 1723f, paint(16f, -9931922).apply { textAlign = Paint.Align.RIGHT })
    }

    /**
     * Localized footer: a rule, the app name and a "page of PAGES" label, both with
     * ReportLocalePolicy.westernizeDigits applied to the label.
     */
    private fun drawFooter(context: Context, canvas: Canvas, page: Int) {
        canvas.drawLine(MARGIN, CONTENT_BOTTOM, PAGE_WIDTH - MARGIN, CONTENT_BOTTOM, stroke(864847232, 1f))
        val pageLabel = ReportLocalePolicy.westernizeDigits(context.getString(R.string.report_page_number, page, PAGES))
        // Outside Arabic, plain drawText is used: the app name at the left margin and the page
        // label right-aligned at 1182, both on baseline 1723.
        if (activeLocale.language != "ar") {
            canvas.drawText(context.getString(R.string.app_name), MARGIN, 1723f, paint(16f, -9931922))
            canvas.drawText(pageLabel, PAGE_WIDTH - MARGIN, 1723f, paint(16f, -9931922).apply { textAlign = Paint.Align.RIGHT })
            return
        }
        // Arabic: app name goes to the right half, page label to the left half.
        val leftBounds = when (activeLocale.language) {
            "ar" -> RectF(620f, 1702f, PAGE_WIDTH - MARGIN, 1734f)
            else -> RectF(MARGIN, 1702f, 620f, 1734f)
        }
        // For Arabic, the app name goes into the right half (620–1182) and the page label into the
        // left half (58–620). Alignment there is resolved by drawParagraph's direction heuristic.
        val rightBounds = when (activeLocale.language) {
            "ar" -> RectF(MARGIN, 1702f, 620f, 1734f)
            else -> RectF(620f, 1702f, PAGE_WIDTH - MARGIN, 1734f)
        }
        val leftAlignment = when (activeLocale.language) {
            "ar" -> Layout.Alignment.ALIGN_NORMAL
            else -> Layout.Alignment.ALIGN_NORMAL
        }
        val rightAlignment = when (activeLocale.language) {
            "ar" -> Layout.Alignment.ALIGN_OPPOSITE
            else -> Layout.Alignment.ALIGN_OPPOSITE
        }
        drawParagraph(canvas, context.getString(R.string.app_name), leftBounds, 16f, -9931922, maxLines = 1, alignment = leftAlignment)
        drawParagraph(canvas, pageLabel, rightBounds, 16f, -9931922, maxLines = 1, alignment = rightAlignment)
    }

    /**
     * A 145-tall panel spanning the margins, with up to five lines of the neutral educational note
     * inset by 22 and 18.
     */
    private fun drawEducationalNote(context: Context, canvas: Canvas, y: Float) {
        val note = RectF(MARGIN, y, PAGE_WIDTH - MARGIN, y + 145f)
        drawGraphicPanel(canvas, note)
        val noteText = context.getString(R.string.report_neutral_educational_note)
        drawParagraph(
            canvas,
            noteText,
            RectF(note.left + 22f, note.top + 18f, note.right - 22f, note.bottom - 18f),
            17f,
            -14403021,
            maxLines = 5,
        )
    }

    /**
     * Lays out text in a box with StaticLayout and draws it clipped to the box. The text gets
     * locale-specific processing, ellipsis after maxLines, and a direction heuristic that prefers
     * right-to-left for Arabic. Every other text helper in the exporter ends here.
     */
    private fun drawParagraph(
        canvas: Canvas,
        text: String,
        bounds: RectF,
        size: Float,
        color: Int,
        bold: Boolean = false,
        maxLines: Int,
        alignment: Layout.Alignment = Layout.Alignment.ALIGN_NORMAL,
    ) {
        // Blank text, an empty box or maxLines of zero or less draws nothing.
        if (text.isBlank() || bounds.width() <= 0f || bounds.height() <= 0f || maxLines <= 0) return
        // Text is first passed through ReportLocalePolicy.paragraphText with the locale's language
        // tag, and all measuring uses the result.
        val displayText = ReportLocalePolicy.paragraphText(text, activeLocale.toLanguageTag())
        val paint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            this.color = color
            textSize = size
            typeface = if (bold) boldTypeface else regularTypeface
        }
        // Single-line text is shrunk to fit the width, but not below min(size, 10).
        if (maxLines == 1) {
            // Single-line text wider than the box is scaled down proportionally, with 2 units of
            // slack. A 360-wide text at 24 in a 300 box becomes (298) * 24 / 360 ≈ 19.9. The floor
            // is min(size, 10), so text that would need less than 10 keeps 10 and is ellipsized.
            val measuredWidth = paint.measureText(displayText)
            if (measuredWidth > bounds.width()) {
                paint.textSize = ((bounds.width() - 2f) * size / measuredWidth).coerceAtLeast(min(size, 10f))
            }
        }
        // The heuristic still follows the first strong character. Arabic only changes the fallback
        // for text without one, and alignment resolves against the detected direction.
        val bidi = activeLocale.language == "ar"
        val direction = if (bidi) TextDirectionHeuristics.FIRSTSTRONG_RTL else TextDirectionHeuristics.FIRSTSTRONG_LTR
        // Layout width is the box width rounded to whole units. Extra line spacing is 18% of the
        // requested size, not the shrunk size, and text beyond maxLines ends in an ellipsis.
        val layout = StaticLayout.Builder.obtain(displayText, 0, displayText.length, paint, bounds.width().roundToInt())
            .setAlignment(alignment)
            .setIncludePad(false)
            .setLineSpacing(size * 0.18f, 1f)
            .setMaxLines(maxLines)
            .setEllipsize(TextUtils.TruncateAt.END)
            .setTextDirection(direction)
            .build()
        // The clip cuts off any line that extends below the box, and the translate makes the
        // layout draw from the box's top-left corner.
        canvas.save()
        canvas.clipRect(bounds)
        canvas.translate(bounds.left, bounds.top)
        layout.draw(canvas)
        canvas.restore()
    }

    /**
     * The box starts one font size above y and extends six sizes below it, up to six lines: at
     * size 14 it runs from y - 14 to y + 84.
     */
    private fun drawWrappedText(canvas: Canvas, text: String, x: Float, y: Float, width: Float, size: Float, color: Int) {
        drawParagraph(canvas, text, RectF(x, y - size, x + width, y + size * 6f), size, color, maxLines = 6)
    }

    /**
     * Same guards as drawParagraph, then a plain drawParagraph call in left-aligned layout.
     */
    private fun drawWrappedTextInBox(
        canvas: Canvas,
        text: String,
        bounds: RectF,
        size: Float,
        color: Int,
        bold: Boolean = false,
        maxLines: Int,
    ) {
        if (text.isBlank() || maxLines <= 0 || bounds.width() <= 0f || bounds.height() <= 0f) return
        drawParagraph(canvas, text, bounds, size, color, bold, maxLines)
    }

    /**
     * Returns text unchanged when it fits. Otherwise characters are dropped from the end until the
     * trimmed prefix plus an ellipsis fits, measuring once per dropped character. If nothing fits,
     * only the ellipsis is returned.
     */
    private fun ellipsizeToWidth(text: String, paint: Paint, maxWidth: Float): String {
        if (paint.measureText(text) <= maxWidth) return text
        var end = text.length
        while (end > 0 && paint.measureText(text.substring(0, end).trimEnd() + "…") > maxWidth) end--
        return if (end == 0) "…" else text.substring(0, end).trimEnd() + "…"
    }

    /**
     * Centres a box of the given width on centerX, starting one size above y and reaching 3.2
     * sizes below, with up to three centred lines.
     */
    private fun drawCenteredWrappedText(
        canvas: Canvas,
        text: String,
        centerX: Float,
        y: Float,
        width: Float,
        size: Float,
        color: Int,
    ) {
        val half = width / 2f
        drawParagraph(
            canvas,
            text,
            RectF(centerX - half, y - size, centerX + half, y + size * 3.2f),
            size,
            color,
            maxLines = 3,
            alignment = Layout.Alignment.ALIGN_CENTER,
        )
    }

    /**
     * Fresh antialiased fill paint using the current report typefaces, so it must not be called
     * before configureTypography.
     */
    private fun paint(size: Float, color: Int, bold: Boolean = false) = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        this.color = color
        textSize = size
        typeface = if (bold) boldTypeface else regularTypeface
    }

    /**
     * Fresh antialiased stroke paint with round caps, so line ends and arcs finish rounded.
     */
    private fun stroke(color: Int, width: Float) = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        this.color = color
        this.strokeWidth = width
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
    }

    /**
     * Indices 0 to 4 only. Any other index throws IndexOutOfBoundsException.
     */
    private fun elementColor(index: Int) = listOf(-9910462, -4624931, -1795538, -1551319, -11824165)[index]

    /**
     * Maps the clamped score to its band's limits, classification text and colour. For example, 70
     * falls in 66–82, and anything at 16 or below, including negative scores clamped to 0, takes
     * the last band. Pipe characters in the resource text become spaces.
     */
    private fun fractalPresentation(context: Context, score: Int): PdfFractalPresentation = when (score.coerceIn(0, 100)) {
        in 83..100 -> PdfFractalPresentation(83, 100, context.getString(R.string.fractal_maximum_harmony).replace('|', ' '), -15557084)
        in 66..82 -> PdfFractalPresentation(66, 82, context.getString(R.string.fractal_high_harmony).replace('|', ' '), -11813339)
        in 50..65 -> PdfFractalPresentation(50, 65, context.getString(R.string.fractal_normal_harmony).replace('|', ' '), -6506709)
        in 33..49 -> PdfFractalPresentation(33, 49, context.getString(R.string.fractal_insufficient_harmony).replace('|', ' '), -1008867)
        in 17..32 -> PdfFractalPresentation(17, 32, context.getString(R.string.fractal_partial_disharmony).replace('|', ' '), -1025240)
        else -> PdfFractalPresentation(0, 16, context.getString(R.string.fractal_disrupted).replace('|', ' '), -1754835)
    }


    /**
     * System font family used for complex scripts and as the fallback when a bundled font cannot
     * be loaded.
     */
    private const val FontFamilyName = "sans-serif"
    /**
     * Upper-case index codes matched in localizedScoreName, which compares trimmed, upper-cased
     * score names against them.
     */
    private const val ApiFeature = "API"
    private const val FsiFeature = "FSI"
    private const val NriFeature = "NRI"
    private const val PsiFeature = "PSI"
    private const val VriFeature = "VRI"

    /**
     * Band limits, classification text and header colour for the fractal portrait band.
     */
    private data class PdfFractalPresentation(
        val minimum: Int,
        val maximum: Int,
        val classification: String,
        val color: Int,
    )

    /**
     * Four colours of an aura palette. drawAuraPage uses only outer.
     */
    private data class PdfAuraPalette(
        val outer: Int,
        val inner: Int,
        val core: Int,
        val figure: Int,
    )

    /**
     * Picks a palette by clamped score band: 80–100, 60–79, 40–59, 20–39, 10–19, and everything
     * below 10. For example, 79 takes the second palette and 80 the first.
     */
    private fun auraFieldPalette(score: Int): PdfAuraPalette {
        // Picks the aura colours by score band.
        return when (score.coerceIn(0, 100)) {
            in 80..100 -> PdfAuraPalette(
                0xFF77E5EC.toInt(), 0xFFC9F8F7.toInt(), 0xFFF4FFFF.toInt(), 0xFF73D7D0.toInt(),
            )
            in 60..79 -> PdfAuraPalette(
                0xFF5F71E8.toInt(), 0xFF46E2E6.toInt(), 0xFFE5FEFF.toInt(), 0xFF63CFC6.toInt(),
            )
            in 40..59 -> PdfAuraPalette(
                0xFFE13CC5.toInt(), 0xFF12D5E2.toInt(), 0xFFF5FFFF.toInt(), 0xFFAD77E6.toInt(),
            )
            in 20..39 -> PdfAuraPalette(
                0xFF075D61.toInt(), 0xFFFFDC45.toInt(), 0xFFFFF4A8.toInt(), 0xFF5A9F70.toInt(),
            )
            in 10..19 -> PdfAuraPalette(
                0xFF713325.toInt(), 0xFFFF8B32.toInt(), 0xFFFFD36A.toInt(), 0xFFB55A35.toInt(),
            )
            else -> PdfAuraPalette(
                0xFF171313.toInt(), 0xFFA10E19.toInt(), 0xFFFF6543.toInt(), 0xFF7B171E.toInt(),
            )
        }
    }

    /**
     * Replaces the alpha byte and keeps the RGB, with alpha clamped to 0–255: alpha 36 gives the
     * colour with 0x24 as its top byte.
     */
    private fun alphaColor(color: Int, alpha: Int): Int = (color and 0x00FFFFFF) or (alpha.coerceIn(0, 255) shl 24)

    /**
     * Upper-case English element names matched by localizedElementName after trimming and
     * upper-casing.
     */
    private const val EnglishElementFire = "FIRE"
    private const val EnglishElementWood = "WOOD"
    private const val EnglishElementEarth = "EARTH"
    private const val EnglishElementMetal = "METAL"
    private const val EnglishElementWater = "WATER"

    /**
     * Uses the canonical code from canonicalMeridianLabelCode. When that returns null, the first
     * two characters of the name are upper-cased instead, so a name shorter than two characters
     * yields a shorter code.
     */
    private fun meridianCode(name: String): String =
        canonicalMeridianLabelCode(name)
            ?: name.take(2).uppercase(Locale.US)

    /**
     * Localizes a meridian by its code. A code outside the twelve returns the given name
     * unchanged.
     */
    private fun localizedMeridianName(context: Context, name: String): String =
        when (meridianCode(name)) {
            "LU" -> context.getString(R.string.meridian_lung)
            "LI" -> context.getString(R.string.meridian_large_intestine)
            "ST" -> context.getString(R.string.meridian_stomach)
            "SP" -> context.getString(R.string.meridian_spleen_pancreas)
            "HT" -> context.getString(R.string.meridian_heart)
            "SI" -> context.getString(R.string.meridian_small_intestine)
            "BL" -> context.getString(R.string.meridian_bladder)
            "KD" -> context.getString(R.string.meridian_kidney)
            "PC" -> context.getString(R.string.meridian_pericardium)
            "TE" -> context.getString(R.string.meridian_triple_heater)
            "GB" -> context.getString(R.string.meridian_gallbladder)
            "LR" -> context.getString(R.string.meridian_liver)
            else -> name
        }

    private fun localizedScoreName(context: Context, name: String): String {
        // Matching uses the trimmed, upper-cased name. Element names are delegated, and a bare
        // meridian code is shown as its localized name with the code. Names with no match are
        // returned unchanged.
        when (name.trim().uppercase(Locale.US)) {
            "STRESS / REPAIR" -> return context.getString(R.string.rhythm_stress_repair)
            "HIGH PROCESSING" -> return context.getString(R.string.rhythm_high_processing)
            "FIRE", "WOOD", "EARTH", "METAL", "WATER" ->
                return localizedElementName(context, name)
            "RELAXATION" -> return context.getString(R.string.rhythm_relaxation)
            "CALM" -> return context.getString(R.string.rhythm_calm)
            "ACTIVE" -> return context.getString(R.string.rhythm_active)
            "WITH CHANGES" -> return context.getString(R.string.state_with_changes)
            "WITH VIOLATIONS" -> return context.getString(R.string.state_with_violations)
            FsiFeature -> return context.getString(R.string.complex_state_index_full)
            NriFeature -> return context.getString(R.string.neurohumoral_regulation_full)
            PsiFeature -> return context.getString(R.string.psychoemotional_state_full)
            ApiFeature -> return context.getString(R.string.adaptation_index_full)
            VriFeature -> return context.getString(R.string.vegetative_regulation_full)
            "MULADHARA" -> return context.getString(R.string.chakra_muladhara)
            "SVADHISTHANA" -> return context.getString(R.string.chakra_svadhisthana)
            "MANIPURA" -> return context.getString(R.string.chakra_manipura)
            "ANAHATA" -> return context.getString(R.string.chakra_anahata)
            "VISUDDHA" -> return context.getString(R.string.chakra_visuddha)
            "AJNA" -> return context.getString(R.string.chakra_ajna)
            "SAHASRARA" -> return context.getString(R.string.chakra_sahasrara)
            "NORMAL" -> return context.getString(R.string.state_normal)
            "LI", "ST", "SP", "HT", "SI", "BL", "KD", "PC", "TE", "GB", "LR", "LU" ->
                return meridianNameWithCode(localizedMeridianName(context, name), name)
        }
        return name
    }

    /**
     * Localizes the five element names case-insensitively, ignoring surrounding spaces. Any other
     * name is returned as given.
     */
    private fun localizedElementName(context: Context, name: String): String =
        when (name.trim().uppercase(Locale.US)) {
            EnglishElementFire -> context.getString(R.string.element_fire)
            EnglishElementWood -> context.getString(R.string.element_wood)
            EnglishElementEarth -> context.getString(R.string.element_earth)
            EnglishElementMetal -> context.getString(R.string.element_metal)
            EnglishElementWater -> context.getString(R.string.element_water)
            else -> name
        }

    /**
     * Whole years between the birth date and the measurement day. Month is clamped to 1–12 and day
     * to that month's length, so a stored 30 February 2023 becomes 28 February.
     */
    private fun calendarAgeAtMeasurement(user: UserEntity, epochMs: Long): Int {
        val month = user.birthMonth.coerceIn(1, 12)
        val day = user.birthDay.coerceIn(1, YearMonth.of(user.birthYear, month).lengthOfMonth())
        val birthDate = LocalDate.of(user.birthYear, month, day)
        // The measurement day is taken in the device's default time zone, so an export near
        // midnight can fall on a different date in another zone.
        val measurementDate = Instant.ofEpochMilli(epochMs).atZone(ZoneId.systemDefault()).toLocalDate()
        // Period counts completed years, and ages below 1 are raised to 1.
        return Period.between(birthDate, measurementDate).years.coerceAtLeast(1)
    }

    /**
     * Rounds to whole seconds and prints minutes and seconds, with minutes allowed past 59: 125400
     * ms gives "02:05", and 3725 s gives "62:05".
     */
    private fun formatDuration(durationMs: Long): String {
        val seconds = (durationMs / 1000.0).roundToInt()
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60)
    }

    /**
     * Negative means younger, shown with the absolute number of years. Zero uses the aligned text.
     */
    private fun ageDifferenceLabel(context: Context, difference: Int): String =
        when {
            difference < 0 -> context.getString(R.string.years_younger, -difference)
            difference > 0 -> context.getString(R.string.years_older, difference)
            else -> context.getString(R.string.ages_aligned)
        }

    /**
     * Report typefaces, assigned together in configureTypography and read by drawParagraph, paint
     * and the shared renderer styles.
     */
    private lateinit var regularTypeface: Typeface
    private lateinit var boldTypeface: Typeface

    /**
     * Reads the first configured locale, falling back to the JVM default, and picks typefaces for
     * it.
     */
    private fun configureTypography(context: Context) {
        activeLocale = context.resources.configuration.locales[0] ?: Locale.getDefault()
        // Thai, Chinese and Japanese text uses the system sans-serif font instead of Rubik.
        val complexScript = activeLocale.language in setOf("th", "zh", "ja")
        // Thai, Chinese and Japanese use the system family. Other languages use the bundled
        // regular font and fall back to the system family if it cannot be loaded.
        regularTypeface = if (complexScript) {
            Typeface.create(FontFamilyName, Typeface.NORMAL)
        } else {
            ResourcesCompat.getFont(context, R.font.rubik_regular) ?: Typeface.create(FontFamilyName, Typeface.NORMAL)
        }
        boldTypeface = if (complexScript) {
            Typeface.create(FontFamilyName, Typeface.BOLD)
        } else {
            // If the bundled bold font cannot be loaded, a bold variant of the regular typeface
            // chosen above is used.
            ResourcesCompat.getFont(context, R.font.rubik_bold) ?: Typeface.create(regularTypeface, Typeface.BOLD)
        }
    }

    /**
     * Formats the epoch time with the day-month-year and time pattern in the active locale and
     * applies ReportLocalePolicy.westernizeDigits.
     */
    private fun formatDate(epochMs: Long): String =
        ReportLocalePolicy.westernizeDigits(
            SimpleDateFormat("d MMM yyyy  HH:mm", activeLocale)
                .format(Date(epochMs)),
        )
}
