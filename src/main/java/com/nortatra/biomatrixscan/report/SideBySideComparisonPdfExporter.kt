/*
 * Draws a twelve-page before-and-after PDF for two measurements and saves it in the app cache.
 * create stores fonts and locale in object-wide fields, builds one comparison presentation, then
 * runs nine page drawers and three guide pages in order. Each page is started, painted white,
 * scaled from the 1240 by 1754 layout grid to the 595 by 842 point page, given backdrop, header,
 * chapter mark and footer, and finished before the next one starts. Most sections are a pair of
 * cards, before on the left and after on the right, whose inner area goes to a per-session drawer.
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
import com.nortatra.biomatrixscan.data.local.MeasurementEntity
import com.nortatra.biomatrixscan.data.local.UserEntity
import com.nortatra.biomatrixscan.signal.AuraFieldAnalyzer
import com.nortatra.biomatrixscan.signal.AuraFieldPhase
import com.nortatra.biomatrixscan.signal.CvrAnalyzer
import com.nortatra.biomatrixscan.signal.CvrStatus
import com.nortatra.biomatrixscan.signal.EcgDisplayTransform
import com.nortatra.biomatrixscan.signal.MeridianActivityState
import com.nortatra.biomatrixscan.signal.NamedScore
import com.nortatra.biomatrixscan.signal.meridianActivityProfile
import com.nortatra.biomatrixscan.signal.secondaryHrv
import com.nortatra.biomatrixscan.signal.secondaryMethod
import com.nortatra.biomatrixscan.signal.withRecordedHrv
import com.nortatra.biomatrixscan.ui.energyPyramidScreenBinCount
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.roundToInt

// Builds the side-by-side comparison PDF report for two measurements of one user.
object SideBySideComparisonPdfExporter {
/**
 * Width and height of the layout grid that every drawing coordinate uses; the canvas scale maps
 * them onto the PDF page. Pages 3 to 9 write the same sizes as the literals 1240f and 1754f or as
 * PageWidth and PageHeight, so a change to the grid has to be made in all of those places.
 */
private const val PAGE_WIDTH = 1240f
private const val PAGE_HEIGHT = 1754f
/**
 * Left and right page margin in grid units. Content spans 58 to 1182, which is PAGE_WIDTH minus
 * MARGIN and appears as the literal 1182f on the later pages, leaving a content width of 1124.
 */
private const val MARGIN = 58f

private const val PEARL = 0xFFF4ECDE.toInt()
private const val GRAPHITE = 0xFF243A33.toInt()
private const val ASH = 0xFF68736E.toInt()
private const val PANEL = 0xFFFFFFFF.toInt()
private const val BLUE = 0xFF4F85C7.toInt()
private const val PURPLE = 0xFF9A4CC2.toInt()
private const val GOLD = 0xFF86632C.toInt()
private const val BROWN = 0xFF68736E.toInt()
/**
 * Accent colours for the before and after cards on pages 1 and 2. The header, BLUE_BEFORE,
 * AMBER_AFTER and the literal colours on pages 5 to 9 use the same two values, which keeps each
 * session's colour the same throughout the document.
 */
private const val BEFORE_BLUE = 0xFF4F85C7.toInt()
private const val AFTER_GOLD = 0xFFC79A3C.toInt()
private const val RED = 0xFFDC5C5C.toInt()
private const val GREEN = 0xFF3F9854.toInt()
private const val EXPENDITURE_RED = 0xFFBC5545.toInt()
private const val ACCUMULATION_GREEN = 0xFF1A5B4C.toInt()

/**
 * Y of the footer rule drawn by drawFooter. Card areas on pages 1 and 2 end 45 units above it, at
 * 1645, the same bottom that the other pages write directly.
 */
private const val FOOTER_TOP = 1690f
/**
 * Grid-to-point factor, about 595 divided by 1240, applied once per page right after startPage.
 * The same value appears as Scale and as the literal 0.4798387f in the other page drawers.
 */
private const val PDF_CONTENT_SCALE = 0.4798387f

/**
 * Page size in points passed to every PageInfo.Builder; Scale is derived from this width.
 */
private const val PDF_PAGE_WIDTH = 595

private const val PDF_PAGE_HEIGHT = 842




@Synchronized
fun create(
    context: Context,
    user: UserEntity,
    first: MeasurementEntity,
    second: MeasurementEntity
): File {
    // Must run before any drawing: paragraph, paint, sharedStyle, coherenceTraceStyle and
    // formatDate read lateinit fields set here, and reading one that was never set throws
    // UninitializedPropertyAccessException. Running it on each call also picks up a locale change
    // between exports.
    configureTypography(context)
    // Built once; every page reads the same before and after presentations from it, so each
    // session's values agree across all twelve pages.
    val report = buildComparisonReportPresentation(user, first, second)

    // The document is closed in finally, so it is released even when drawing, directory creation
    // or writing throws. It keeps the page that is open, since close() throws while a page is
    // unfinished, which would hide the error of a failed drawing step.
    val document = PageTrackingPdfDocument()
    // The order of these calls sets the order of pages in the PDF. Each drawer starts its own page
    // with a fixed number from 1 to 9 and finishes it before returning. This is required because
    // PdfDocument allows only one open page at a time.
    try {
        drawIntegralPage(context, document, report)
        drawEcgAndChangesPage(context, document, report)
        drawHeartActivityPage(context, document, report)
        drawSpectrumPage(context, document, report)
        drawFunctionalOverviewPage(context, document, report)
        drawFunctionalDetailPage(context, document, report)
        drawAgeForecastPage(context, document, report)
        drawAuraChakraPage(context, document, report)
        drawMeridianPage(context, document, report)
        // Closing guide pages, numbered 10 to 12
        repeat(3) { index ->
            val pageNumber = 10 + index
            // Guide pages reuse the content-page frame. They get a white fill, the scale, the
            // backdrop, the header and the chapter mark for number 10, 11 or 12. JournalPdfGuide
            // then draws guide index 0, 1 or 2 in the body, and the footer closes the page.
            val page = document.startPage(
                PdfDocument.PageInfo.Builder(
                    PDF_PAGE_WIDTH,
                    PDF_PAGE_HEIGHT,
                    pageNumber
                ).create()
            )
            val canvas = page.canvas
            canvas.drawColor(Color.WHITE)
            // Scaling before any other drawing makes every later coordinate on this page a grid
            // unit; drawColor above fills the whole page either way.
            canvas.scale(PDF_CONTENT_SCALE, PDF_CONTENT_SCALE)
            JournalPdfGraphics.backdrop(canvas, PAGE_WIDTH, PAGE_HEIGHT)
            drawHeader(context, canvas, report)
            JournalPdfGraphics.chapter(
                context,
                canvas,
                pageNumber,
                true,
                sharedStyle()
            )
            JournalPdfGuide.draw(
                context,
                canvas,
                index,
                sharedStyle()
            )
            drawFooter(context, canvas, pageNumber)
            document.finishPage(page)
        }

        // The exists check comes first because mkdirs returns false for a directory that is
        // already there, which would otherwise raise the error. A real failure throws
        // IllegalStateException from error().
        val cacheDirectory = File(context.cacheDir, "reports")
        if (!cacheDirectory.exists() && !cacheDirectory.mkdirs()) {
            error("Unable to create report cache directory")
        }
        // outputStream truncates an existing file, so an export that produces the same name
        // replaces the earlier report. use closes the stream even if writeTo throws.
        val file = File(cacheDirectory, comparisonReportFileName(user.fullName))
        file.outputStream().use(document::writeTo)
        return file
    } finally {
        document.openPage?.let(document::finishPage)
        document.close()
    }
}

/**
 * Page 1 shows the five integral indices for both sessions in two full-height cards. Each card is
 * topped by a tinted band holding the session label and its date.
 */
private fun drawIntegralPage(
    context: Context,
    document: PdfDocument,
    report: ComparisonReportPresentation
) {
    val page = document.startPage(PdfDocument.PageInfo.Builder(PDF_PAGE_WIDTH, PDF_PAGE_HEIGHT, 1).create())
    val canvas = page.canvas
    canvas.drawColor(Color.WHITE)
    canvas.scale(PDF_CONTENT_SCALE, PDF_CONTENT_SCALE)
    JournalPdfGraphics.backdrop(canvas, PAGE_WIDTH, PAGE_HEIGHT)
    drawHeader(context, canvas, report)
    JournalPdfGraphics.chapter(context, canvas, 1, true, sharedStyle())
    sectionTitle(canvas, context.getString(R.string.integral_indices), 250f)

    // Cards run from 292 to 1645. Each column is (1124 - 22) / 2 = 551 wide, so the before card
    // spans 58 to 609 and the after card 631 to 1182, with a 22-unit gap.
    val area = RectF(MARGIN, 292f, PAGE_WIDTH - MARGIN, FOOTER_TOP - 45f)
    val columnWidth = (area.width() - 22f) / 2f
    val columns = listOf(
        RectF(area.left, area.top, area.left + columnWidth, area.bottom),
        RectF(area.left + columnWidth + 22f, area.top, area.right, area.bottom)
    )
    // Index 0 is the before session, which selects the before label in the header band. The band
    // is 48 units high and tinted with the accent at alpha 25 of 255, about ten percent.
    listOf(
        Triple(report.before, columns[0], BEFORE_BLUE),
        Triple(report.after, columns[1], AFTER_GOLD)
    ).forEachIndexed { index, (session, bounds, color) ->
        canvas.drawPanel(bounds)
        val header = RectF(bounds.left, bounds.top, bounds.right, bounds.top + 48f)
        canvas.drawRoundRect(header, 8f, 8f, Paint(Paint.ANTI_ALIAS_FLAG).apply {
            this.color = alphaColor(color, 25)
        })
        // The label box is 121 units wide, from 14 to 135, and holds a single line, so a long
        // translation shrinks instead of wrapping. The date box starts at 150, and ALIGN_OPPOSITE
        // pushes the date to the far edge of the band.
        canvas.paragraph(context.getString(if (index == 0) R.string.before_recording else R.string.after_recording),
            RectF(header.left + 14f, header.top + 11f, header.left + 135f, header.bottom - 5f),
            17f,
            color,
            true,
            1
        )
        canvas.paragraph(formatDate(session.measuredAtEpochMs),
            RectF(header.left + 150f, header.top + 12f, header.right - 14f, header.bottom - 5f),
            13f,
            GRAPHITE,
            maxLines = 1,
            alignment = Layout.Alignment.ALIGN_OPPOSITE
        )
        // The body is inset 13 units on the sides and bottom and 12 below the band; every card in
        // the document uses these same insets.
        drawIntegralSession(context, canvas, session, RectF(bounds.left + 13f, header.bottom + 12f, bounds.right - 13f, bounds.bottom - 13f))
    }
    drawFooter(context, canvas, 1)
    document.finishPage(page)
}

/**
 * Page 2 shows ECG strips for both sessions in cards from 292 to 720. Below them, the coherence
 * trace and index dynamics sit in cards from 817 to 1645, each card built the same way as on page
 * 1.
 */
private fun drawEcgAndChangesPage(
    context: Context,
    document: PdfDocument,
    report: ComparisonReportPresentation
) {
    val page = document.startPage(PdfDocument.PageInfo.Builder(PDF_PAGE_WIDTH, PDF_PAGE_HEIGHT, 2).create())
    val canvas = page.canvas
    canvas.drawColor(Color.WHITE)
    canvas.scale(PDF_CONTENT_SCALE, PDF_CONTENT_SCALE)
    JournalPdfGraphics.backdrop(canvas, PAGE_WIDTH, PAGE_HEIGHT)
    drawHeader(context, canvas, report)
    JournalPdfGraphics.chapter(context, canvas, 2, true, sharedStyle())
    sectionTitle(canvas, context.getString(R.string.ecg_live_graph_title), 250f)

    val ecgArea = RectF(MARGIN, 292f, PAGE_WIDTH - MARGIN, 720f)
    val ecgWidth = (ecgArea.width() - 22f) / 2f
    val ecgColumns = listOf(
        RectF(ecgArea.left, ecgArea.top, ecgArea.left + ecgWidth, ecgArea.bottom),
        RectF(ecgArea.left + ecgWidth + 22f, ecgArea.top, ecgArea.right, ecgArea.bottom)
    )
    listOf(
        Triple(report.before, ecgColumns[0], BEFORE_BLUE),
        Triple(report.after, ecgColumns[1], AFTER_GOLD)
    ).forEachIndexed { index, (session, area, color) ->
        canvas.drawPanel(area)
        val header = RectF(area.left, area.top, area.right, area.top + 48f)
        canvas.drawRoundRect(header, 8f, 8f, Paint(Paint.ANTI_ALIAS_FLAG).apply {
            this.color = alphaColor(color, 25)
        })
        canvas.paragraph(context.getString(if (index == 0) R.string.before_recording else R.string.after_recording), RectF(header.left + 14f, header.top + 11f, header.left + 135f, header.bottom - 5f), 17f, color, true, 1)
        canvas.paragraph(formatDate(session.measuredAtEpochMs), RectF(header.left + 150f, header.top + 12f, header.right - 14f, header.bottom - 5f), 13f, GRAPHITE, maxLines = 1, alignment = Layout.Alignment.ALIGN_OPPOSITE)
        // The ECG body is 551 - 26 = 525 wide and 428 - 73 = 355 tall after the band and insets.
        drawEcgSession(context, canvas, session, RectF(area.left + 13f, header.bottom + 12f, area.right - 13f, area.bottom - 13f))
    }

    // The second title sits 55 units below the ECG cards and 42 above the next cards, the same
    // title-to-card spacing that page 1 uses.
    sectionTitle(canvas, context.getString(R.string.live_body_changes), 775f)
    val deltaArea = RectF(MARGIN, 817f, PAGE_WIDTH - MARGIN, FOOTER_TOP - 45f)
    val deltaWidth = (deltaArea.width() - 22f) / 2f
    val deltaColumns = listOf(
        RectF(deltaArea.left, deltaArea.top, deltaArea.left + deltaWidth, deltaArea.bottom),
        RectF(deltaArea.left + deltaWidth + 22f, deltaArea.top, deltaArea.right, deltaArea.bottom)
    )
    listOf(
        Triple(report.before, deltaColumns[0], BEFORE_BLUE),
        Triple(report.after, deltaColumns[1], AFTER_GOLD)
    ).forEachIndexed { index, (session, area, color) ->
        canvas.drawPanel(area)
        val header = RectF(area.left, area.top, area.right, area.top + 48f)
        canvas.drawRoundRect(header, 8f, 8f, Paint(Paint.ANTI_ALIAS_FLAG).apply {
            this.color = alphaColor(color, 25)
        })
        canvas.paragraph(context.getString(if (index == 0) R.string.before_recording else R.string.after_recording), RectF(header.left + 14f, header.top + 11f, header.left + 135f, header.bottom - 5f), 17f, color, true, 1)
        canvas.paragraph(formatDate(session.measuredAtEpochMs), RectF(header.left + 150f, header.top + 12f, header.right - 14f, header.bottom - 5f), 13f, GRAPHITE, maxLines = 1, alignment = Layout.Alignment.ALIGN_OPPOSITE)
        // The dynamics body is 828 - 73 = 755 units tall, which holds the 215-unit trace, the
        // index chart and the 155-unit legend strip.
        drawDynamicsSession(context, canvas, session, RectF(area.left + 13f, header.bottom + 12f, area.right - 13f, area.bottom - 13f))
    }
    drawFooter(context, canvas, 2)
    document.finishPage(page)
}


    /**
     * Accent and date colours for pages 3 and 4; they hold the same values as BEFORE_BLUE,
     * AFTER_GOLD and GRAPHITE.
     */
    private const val BLUE_BEFORE = 0xFF4F85C7.toInt()
    private const val AMBER_AFTER = 0xFFC79A3C.toInt()
    private const val DATE_INK = 0xFF243A33.toInt()

    /**
     * Page 3 has four stacked bands of before and after cards. They are HRV metrics from 285 to
     * 575, rhythmogram from 660 to 915, RR histogram from 1000 to 1285 and scatterogram from 1370
     * to 1645. Each band's title sits 40 units above its cards.
     */
    private fun drawHeartActivityPage(context: Context, document: PdfDocument, report: ComparisonReportPresentation) {
        val pageInfo = PdfDocument.PageInfo.Builder(PDF_PAGE_WIDTH, PDF_PAGE_HEIGHT, 3).create()
        val page = document.startPage(pageInfo)
        val canvas = page.canvas
        canvas.drawColor(Color.WHITE)
        // Layout is done on a 1240 x 1754 grid and scaled down to the A4 page.
        canvas.scale(0.4798387f, 0.4798387f)
        JournalPdfGraphics.backdrop(canvas, 1240f, 1754f)
        drawHeader(context, canvas, report)
        JournalPdfGraphics.chapter(context, canvas, 3, true, sharedStyle())

        sectionTitle(canvas, context.getString(R.string.standard_hrv), 245f)
        val top = 285f
        val rows = RectF(58f, top, 1182f, 575f)
        val gap = 22f
        val cardWidth = (rows.width() - gap) / 2f
        val left = RectF(rows.left, rows.top, rows.left + cardWidth, rows.bottom)
        val right = RectF(left.right + gap, rows.top, rows.right, rows.bottom)
        listOf(
            Triple(report.before, left, BLUE_BEFORE),
            Triple(report.after, right, AMBER_AFTER),
        ).forEachIndexed { index, (session, bounds, color) ->
            canvas.drawPanel(bounds)
            val headerBand = RectF(bounds.left, bounds.top, bounds.right, bounds.top + 48f)
            val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { this.color = alphaColor(color, 25) }
            canvas.drawRoundRect(headerBand, 8f, 8f, paint)
            canvas.paragraph(context.getString(if (index == 0) R.string.before_recording else R.string.after_recording),
                RectF(headerBand.left + 14f, headerBand.top + 11f, headerBand.left + 135f, headerBand.bottom - 5f),
                17f,
                color,
                true,
                1,
            )
            canvas.paragraph(formatDate(session.measuredAtEpochMs),
                RectF(headerBand.left + 150f, headerBand.top + 12f, headerBand.right - 14f, headerBand.bottom - 5f),
                13f,
                DATE_INK,
                maxLines = 1,
                alignment = Layout.Alignment.ALIGN_OPPOSITE,
            )
            // The metric grid gets the 290-unit card minus the 48-unit band and the insets,
            // leaving 217 units of height for its rows.
            drawHrvMetrics(context, canvas, session, RectF(bounds.left + 13f, headerBand.bottom + 12f, bounds.right - 13f, bounds.bottom - 13f))
        }

        sectionTitle(canvas, context.getString(R.string.rhythmogram), 620f)
        val chartTop = 660f
        val chartsArea = RectF(58f, chartTop, 1182f, 915f)
        val chartGap = 22f
        val chartWidth = (chartsArea.width() - chartGap) / 2f
        val chartLeft = RectF(chartsArea.left, chartsArea.top, chartsArea.left + chartWidth, chartsArea.bottom)
        val chartRight = RectF(chartLeft.right + chartGap, chartsArea.top, chartsArea.right, chartsArea.bottom)
        listOf(
            Triple(report.before, chartLeft, BLUE_BEFORE),
            Triple(report.after, chartRight, AMBER_AFTER),
        ).forEachIndexed { index, (session, bounds, color) ->
            canvas.drawPanel(bounds)
            val headerBand = RectF(bounds.left, bounds.top, bounds.right, bounds.top + 48f)
            val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { this.color = alphaColor(color, 25) }
            canvas.drawRoundRect(headerBand, 8f, 8f, paint)
            canvas.paragraph(context.getString(if (index == 0) R.string.before_recording else R.string.after_recording),
                RectF(headerBand.left + 14f, headerBand.top + 11f, headerBand.left + 135f, headerBand.bottom - 5f),
                17f,
                color,
                true,
                1,
            )
            canvas.paragraph(formatDate(session.measuredAtEpochMs),
                RectF(headerBand.left + 150f, headerBand.top + 12f, headerBand.right - 14f, headerBand.bottom - 5f),
                13f,
                DATE_INK,
                maxLines = 1,
                alignment = Layout.Alignment.ALIGN_OPPOSITE,
            )
            val chartBounds = RectF(
                bounds.left + 13f,
                headerBand.bottom + 12f,
                bounds.right - 13f,
                bounds.bottom - 13f,
            )
            // Each chart card is 255 tall; after the band and insets the rhythmogram gets 182
            // units of height and 525 of width.
            drawRhythmogram(canvas, session, chartBounds)
        }

        sectionTitle(canvas, context.getString(R.string.rr_histogram), 960f)
        val histogramTop = 1000f
        val histogramArea = RectF(58f, histogramTop, 1182f, 1285f)
        val histogramGap = 22f
        val histogramWidth = (histogramArea.width() - histogramGap) / 2f
        val histogramLeft = RectF(histogramArea.left, histogramArea.top, histogramArea.left + histogramWidth, histogramArea.bottom)
        val histogramRight = RectF(histogramLeft.right + histogramGap, histogramArea.top, histogramArea.right, histogramArea.bottom)
        listOf(
            Triple(report.before, histogramLeft, BLUE_BEFORE),
            Triple(report.after, histogramRight, AMBER_AFTER),
        ).forEachIndexed { index, (session, bounds, color) ->
            canvas.drawPanel(bounds)
            val headerBand = RectF(bounds.left, bounds.top, bounds.right, bounds.top + 48f)
            val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { this.color = alphaColor(color, 25) }
            canvas.drawRoundRect(headerBand, 8f, 8f, paint)
            canvas.paragraph(context.getString(if (index == 0) R.string.before_recording else R.string.after_recording),
                RectF(headerBand.left + 14f, headerBand.top + 11f, headerBand.left + 135f, headerBand.bottom - 5f),
                17f,
                color,
                true,
                1,
            )
            canvas.paragraph(formatDate(session.measuredAtEpochMs),
                RectF(headerBand.left + 150f, headerBand.top + 12f, headerBand.right - 14f, headerBand.bottom - 5f),
                13f,
                DATE_INK,
                maxLines = 1,
                alignment = Layout.Alignment.ALIGN_OPPOSITE,
            )
            val histogramBounds = RectF(
                bounds.left + 13f,
                headerBand.bottom + 12f,
                bounds.right - 13f,
                bounds.bottom - 13f,
            )
            // The histogram gets the same 525-unit width and 212 units of height (285 - 73);
            // drawHistogram then keeps the top 36 for its caption.
            drawHistogram(context, canvas, session, histogramBounds)
        }

        sectionTitle(canvas, context.getString(R.string.scatterogram), 1330f)
        val scatterTop = 1370f
        val scatterArea = RectF(58f, scatterTop, 1182f, 1645f)
        val scatterGap = 22f
        val scatterWidth = (scatterArea.width() - scatterGap) / 2f
        val scatterLeft = RectF(scatterArea.left, scatterArea.top, scatterArea.left + scatterWidth, scatterArea.bottom)
        val scatterRight = RectF(scatterLeft.right + scatterGap, scatterArea.top, scatterArea.right, scatterArea.bottom)
        listOf(
            Triple(report.before, scatterLeft, BLUE_BEFORE),
            Triple(report.after, scatterRight, AMBER_AFTER),
        ).forEachIndexed { index, (session, bounds, color) ->
            canvas.drawPanel(bounds)
            val headerBand = RectF(bounds.left, bounds.top, bounds.right, bounds.top + 48f)
            val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { this.color = alphaColor(color, 25) }
            canvas.drawRoundRect(headerBand, 8f, 8f, paint)
            canvas.paragraph(context.getString(if (index == 0) R.string.before_recording else R.string.after_recording),
                RectF(headerBand.left + 14f, headerBand.top + 11f, headerBand.left + 135f, headerBand.bottom - 5f),
                17f,
                color,
                true,
                1,
            )
            canvas.paragraph(formatDate(session.measuredAtEpochMs),
                RectF(headerBand.left + 150f, headerBand.top + 12f, headerBand.right - 14f, headerBand.bottom - 5f),
                13f,
                DATE_INK,
                maxLines = 1,
                alignment = Layout.Alignment.ALIGN_OPPOSITE,
            )
            val scatterBounds = RectF(
                bounds.left + 13f,
                headerBand.bottom + 12f,
                bounds.right - 13f,
                bounds.bottom - 13f,
            )
            // Scatter cards are 275 tall, leaving 202 units for the caption and the plot.
            drawScatter(context, canvas, session, scatterBounds)
        }

        drawFooter(context, canvas, 3)
        document.finishPage(page)
    }

    /**
     * Page 4 shows spectrum donuts and band descriptions in tall cards from 292 to 1510. A shared
     * educational note follows below both cards.
     */
    private fun drawSpectrumPage(context: Context, document: PdfDocument, report: ComparisonReportPresentation) {
        val pageInfo = PdfDocument.PageInfo.Builder(PDF_PAGE_WIDTH, PDF_PAGE_HEIGHT, 4).create()
        val page = document.startPage(pageInfo)
        val canvas = page.canvas
        canvas.drawColor(Color.WHITE)
        canvas.scale(0.4798387f, 0.4798387f)
        JournalPdfGraphics.backdrop(canvas, 1240f, 1754f)
        drawHeader(context, canvas, report)
        JournalPdfGraphics.chapter(context, canvas, 4, true, sharedStyle())
        sectionTitle(canvas, context.getString(R.string.spectrum_diagram), 250f)
        val top = 292f
        val rows = RectF(58f, top, 1182f, 1510f)
        val gap = 22f
        val cardWidth = (rows.width() - gap) / 2f
        val left = RectF(rows.left, rows.top, rows.left + cardWidth, rows.bottom)
        val right = RectF(left.right + gap, rows.top, rows.right, rows.bottom)
        listOf(
            Triple(report.before, left, BLUE_BEFORE),
            Triple(report.after, right, AMBER_AFTER),
        ).forEachIndexed { index, (session, bounds, color) ->
            canvas.drawPanel(bounds)
            val headerBand = RectF(bounds.left, bounds.top, bounds.right, bounds.top + 48f)
            val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { this.color = alphaColor(color, 25) }
            canvas.drawRoundRect(headerBand, 8f, 8f, paint)
            canvas.paragraph(context.getString(if (index == 0) R.string.before_recording else R.string.after_recording),
                RectF(headerBand.left + 14f, headerBand.top + 11f, headerBand.left + 135f, headerBand.bottom - 5f),
                17f,
                color,
                true,
                1,
            )
            canvas.paragraph(formatDate(session.measuredAtEpochMs),
                RectF(headerBand.left + 150f, headerBand.top + 12f, headerBand.right - 14f, headerBand.bottom - 5f),
                13f,
                DATE_INK,
                maxLines = 1,
                alignment = Layout.Alignment.ALIGN_OPPOSITE,
            )
            drawSpectrumSession(context, canvas, session, RectF(bounds.left + 13f, headerBand.bottom + 12f, bounds.right - 13f, bounds.bottom - 13f))
        }
        // The note spans the full content width from 1540 to 1645 and is cut to four lines, ending
        // in an ellipsis.
        drawExplanation(canvas, context.getString(R.string.report_neutral_educational_note), RectF(58f, 1540f, 1182f, 1645f), maxLines = 4)
        drawFooter(context, canvas, 4)
        document.finishPage(page)
    }


    /**
     * Page 5 shows neurodynamic matrix cards from 338 to 815 under a size-20 subheading. Energy
     * pyramid cards follow from 907 to 1645.
     */
    private fun drawFunctionalOverviewPage(context: Context, document: PdfDocument, report: ComparisonReportPresentation) {
        val page = document.startPage(PdfDocument.PageInfo.Builder(PDF_PAGE_WIDTH, PDF_PAGE_HEIGHT, 5).create())
        val canvas = page.canvas
        canvas.drawColor(Color.WHITE)
        // Content is laid out on a 1240 x 1754 grid and scaled down to the A4 page in points.
        val scale = 0.4798387f
        canvas.scale(scale, scale)
        JournalPdfGraphics.backdrop(canvas, 1240f, 1754f)
        drawHeader(context, canvas, report); JournalPdfGraphics.chapter(context, canvas, 5, true, sharedStyle())
        sectionTitle(canvas, context.getString(R.string.functional_state_graphics), 245f)
        sectionTitle(canvas, context.getString(R.string.neurodynamic_matrix), 300f, 20f)
        val nBase = RectF(58f, 338f, 1182f, 815f); val nGap = 22f; val nWidth = (nBase.width() - nGap) / 2f; val nLeft = RectF(nBase.left, nBase.top, nBase.left + nWidth, nBase.bottom); val nRight = RectF(nLeft.right + nGap, nBase.top, nBase.right, nBase.bottom)
        // Same card layout as the other pages, written on one line. The tint alpha is (255 *
        // 0.10f).toInt(), which is 25, equal to the literal used elsewhere.
        listOf(Triple(report.before, nLeft, 0xFF4F85C7.toInt()), Triple(report.after, nRight, 0xFFC79A3C.toInt())).forEachIndexed { index, (session, bounds, accent) -> canvas.drawPanel(bounds); val header = RectF(bounds.left, bounds.top, bounds.right, bounds.top + 48f); canvas.drawRoundRect(header, 8f, 8f, Paint(Paint.ANTI_ALIAS_FLAG).apply { color = alphaColor(accent, (255 * 0.10f).toInt()) }); canvas.paragraph(context.getString(if (index == 0) R.string.before_recording else R.string.after_recording), RectF(header.left + 14f, header.top + 11f, header.left + 135f, header.bottom - 5f), 17f, accent, bold = true, maxLines = 1); canvas.paragraph(formatDate(session.measuredAtEpochMs), RectF(header.left + 150f, header.top + 12f, header.right - 14f, header.bottom - 5f), 13f, 0xFF243A33.toInt(), maxLines = 1, alignment = Layout.Alignment.ALIGN_OPPOSITE); drawNeurodynamicSession(context, canvas, session, RectF(bounds.left + 13f, header.bottom + 12f, bounds.right - 13f, bounds.bottom - 13f)) }
        sectionTitle(canvas, context.getString(R.string.energy_pyramid), 865f)
        // The energy row reuses nGap, so both rows on this page share the 22-unit gap and the
        // 551-unit column width.
        val eBase = RectF(58f, 907f, 1182f, 1645f); val eWidth = (eBase.width() - nGap) / 2f; val eLeft = RectF(eBase.left, eBase.top, eBase.left + eWidth, eBase.bottom); val eRight = RectF(eLeft.right + nGap, eBase.top, eBase.right, eBase.bottom)
        listOf(Triple(report.before, eLeft, 0xFF4F85C7.toInt()), Triple(report.after, eRight, 0xFFC79A3C.toInt())).forEachIndexed { index, (session, bounds, accent) -> canvas.drawPanel(bounds); val header = RectF(bounds.left, bounds.top, bounds.right, bounds.top + 48f); canvas.drawRoundRect(header, 8f, 8f, Paint(Paint.ANTI_ALIAS_FLAG).apply { color = alphaColor(accent, (255 * 0.10f).toInt()) }); canvas.paragraph(context.getString(if (index == 0) R.string.before_recording else R.string.after_recording), RectF(header.left + 14f, header.top + 11f, header.left + 135f, header.bottom - 5f), 17f, accent, bold = true, maxLines = 1); canvas.paragraph(formatDate(session.measuredAtEpochMs), RectF(header.left + 150f, header.top + 12f, header.right - 14f, header.bottom - 5f), 13f, 0xFF243A33.toInt(), maxLines = 1, alignment = Layout.Alignment.ALIGN_OPPOSITE); drawEnergySession(context, canvas, session, RectF(bounds.left + 13f, header.bottom + 12f, bounds.right - 13f, bounds.bottom - 13f)) }
        drawFooter(context, canvas, 5); document.finishPage(page)
    }

    /**
     * Page 6 has three bands of before and after cards. They are mind and emotions from 285 to
     * 660, nervous system patterns from 745 to 1085, and circulation regulation from 1170 to 1645.
     */
    private fun drawFunctionalDetailPage(context: Context, document: PdfDocument, report: ComparisonReportPresentation) {
        val page = document.startPage(PdfDocument.PageInfo.Builder(PDF_PAGE_WIDTH, PDF_PAGE_HEIGHT, 6).create())
        val canvas = page.canvas
        canvas.drawColor(Color.WHITE)
        // Content is laid out on a 1240 x 1754 grid and scaled down to the A4 page in points.
        val scale = 0.4798387f
        canvas.scale(scale, scale)
        JournalPdfGraphics.backdrop(canvas, 1240f, 1754f)
        drawHeader(context, canvas, report)
        JournalPdfGraphics.chapter(context, canvas, 6, true, sharedStyle())

        sectionTitle(canvas, context.getString(R.string.mind_and_emotions), 245f)
        val mindBase = RectF(58f, 285f, 1182f, 660f)
        val mindGap = 22f
        val mindWidth = (mindBase.width() - mindGap) / 2f
        val mindLeft = RectF(mindBase.left, mindBase.top, mindBase.left + mindWidth, mindBase.bottom)
        val mindRight = RectF(mindLeft.right + mindGap, mindBase.top, mindBase.right, mindBase.bottom)
        listOf(Triple(report.before, mindLeft, 0xFF4F85C7.toInt()), Triple(report.after, mindRight, 0xFFC79A3C.toInt())).forEachIndexed { index, (session, bounds, accent) ->
            canvas.drawPanel(bounds)
            val header = RectF(bounds.left, bounds.top, bounds.right, bounds.top + 48f)
            canvas.drawRoundRect(header, 8f, 8f, Paint(Paint.ANTI_ALIAS_FLAG).apply { color = alphaColor(accent, (255 * 0.10f).toInt()) })
            canvas.paragraph(context.getString(if (index == 0) R.string.before_recording else R.string.after_recording), RectF(header.left + 14f, header.top + 11f, header.left + 135f, header.bottom - 5f), 17f, accent, bold = true, maxLines = 1)
            canvas.paragraph(formatDate(session.measuredAtEpochMs), RectF(header.left + 150f, header.top + 12f, header.right - 14f, header.bottom - 5f), 13f, 0xFF243A33.toInt(), maxLines = 1, alignment = Layout.Alignment.ALIGN_OPPOSITE)
            drawMindSession(context, canvas, session, RectF(bounds.left + 13f, header.bottom + 12f, bounds.right - 13f, bounds.bottom - 13f))
        }

        sectionTitle(canvas, context.getString(R.string.nervous_system_patterns), 705f)
        val nervousBase = RectF(58f, 745f, 1182f, 1085f)
        val nervousGap = 22f
        val nervousWidth = (nervousBase.width() - nervousGap) / 2f
        val nervousLeft = RectF(nervousBase.left, nervousBase.top, nervousBase.left + nervousWidth, nervousBase.bottom)
        val nervousRight = RectF(nervousLeft.right + nervousGap, nervousBase.top, nervousBase.right, nervousBase.bottom)
        listOf(Triple(report.before, nervousLeft, 0xFF4F85C7.toInt()), Triple(report.after, nervousRight, 0xFFC79A3C.toInt())).forEachIndexed { index, (session, bounds, accent) ->
            canvas.drawPanel(bounds)
            val header = RectF(bounds.left, bounds.top, bounds.right, bounds.top + 48f)
            canvas.drawRoundRect(header, 8f, 8f, Paint(Paint.ANTI_ALIAS_FLAG).apply { color = alphaColor(accent, (255 * 0.10f).toInt()) })
            canvas.paragraph(context.getString(if (index == 0) R.string.before_recording else R.string.after_recording), RectF(header.left + 14f, header.top + 11f, header.left + 135f, header.bottom - 5f), 17f, accent, bold = true, maxLines = 1)
            canvas.paragraph(formatDate(session.measuredAtEpochMs), RectF(header.left + 150f, header.top + 12f, header.right - 14f, header.bottom - 5f), 13f, 0xFF243A33.toInt(), maxLines = 1, alignment = Layout.Alignment.ALIGN_OPPOSITE)
            drawNervousSession(context, canvas, session, RectF(bounds.left + 13f, header.bottom + 12f, bounds.right - 13f, bounds.bottom - 13f))
        }

        sectionTitle(canvas, context.getString(R.string.circulation_regulation), 1130f)
        val cvrBase = RectF(58f, 1170f, 1182f, 1645f)
        val cvrGap = 22f
        val cvrWidth = (cvrBase.width() - cvrGap) / 2f
        val cvrLeft = RectF(cvrBase.left, cvrBase.top, cvrBase.left + cvrWidth, cvrBase.bottom)
        val cvrRight = RectF(cvrLeft.right + cvrGap, cvrBase.top, cvrBase.right, cvrBase.bottom)
        listOf(Triple(report.before, cvrLeft, 0xFF4F85C7.toInt()), Triple(report.after, cvrRight, 0xFFC79A3C.toInt())).forEachIndexed { index, (session, bounds, accent) ->
            canvas.drawPanel(bounds)
            val header = RectF(bounds.left, bounds.top, bounds.right, bounds.top + 48f)
            canvas.drawRoundRect(header, 8f, 8f, Paint(Paint.ANTI_ALIAS_FLAG).apply { color = alphaColor(accent, (255 * 0.10f).toInt()) })
            canvas.paragraph(context.getString(if (index == 0) R.string.before_recording else R.string.after_recording), RectF(header.left + 14f, header.top + 11f, header.left + 135f, header.bottom - 5f), 17f, accent, bold = true, maxLines = 1)
            canvas.paragraph(formatDate(session.measuredAtEpochMs), RectF(header.left + 150f, header.top + 12f, header.right - 14f, header.bottom - 5f), 13f, 0xFF243A33.toInt(), maxLines = 1, alignment = Layout.Alignment.ALIGN_OPPOSITE)
            drawCvrSession(context, canvas, session, RectF(bounds.left + 13f, header.bottom + 12f, bounds.right - 13f, bounds.bottom - 13f))
        }

        drawFooter(context, canvas, 6)
        document.finishPage(page)
    }


    // ============================================================
    // Page Layout
    // ============================================================

    private const val PageWidth = 1240
    /**
     * Int copies of the page grid, used with the float Margin and ColumnGap by pages 7 and 8.
     * PageWidth - Margin is 1182f, the same right edge as on the other pages.
     */
    private const val PageHeight = 1754
    private const val Margin = 58f
    private const val ColumnGap = 22f

    // ============================================================
    // Page Builders
    // ============================================================

    private fun drawAgeForecastPage(
        context: Context,
        document: PdfDocument,
        report: ComparisonReportPresentation
    ) {
        // Page 7 shows biological age cards from 285 to 805, then daily forecast cards from 890 to
        // 1645.
        val info = PdfDocument.PageInfo.Builder(PDF_PAGE_WIDTH, PDF_PAGE_HEIGHT, 7).create()
        val page = document.startPage(info)
        val canvas = page.canvas
        canvas.drawColor(Color.WHITE)
        // Scales the 1240 x 1754 layout down to the A4 page
        canvas.scale(0.4798387f, 0.4798387f)

        JournalPdfGraphics.backdrop(canvas, PageWidth.toFloat(), PageHeight.toFloat())
        drawHeader(context, canvas, report)
        JournalPdfGraphics.chapter(context, canvas, 7, true, sharedStyle())

        sectionTitle(canvas, context.getString(R.string.biological_age), 245f)
        val panelBounds = RectF(Margin, 285f, PageWidth - Margin, 805f)
        val panelWidth = (panelBounds.width() - ColumnGap) / 2f
        val leftPanel = RectF(panelBounds.left, panelBounds.top, panelBounds.left + panelWidth, panelBounds.bottom)
        val rightPanel = RectF(leftPanel.right + ColumnGap, panelBounds.top, panelBounds.right, panelBounds.bottom)
        val beforeColor = 0xFF4F85C7.toInt()
        val afterColor = 0xFFC79A3C.toInt()
        listOf(
            Triple(report.before, leftPanel, beforeColor),
            Triple(report.after, rightPanel, afterColor)
        ).forEachIndexed { index, (session, bounds, color) ->
            canvas.drawPanel(bounds)
            val banner = RectF(bounds.left, bounds.top, bounds.right, bounds.top + 48f)
            canvas.drawRoundRect(banner, 8f, 8f, Paint(Paint.ANTI_ALIAS_FLAG).apply {
                this.color = alphaColor(color, 25)
            })
            canvas.paragraph(context.getString(if (index == 0) R.string.before_recording else R.string.after_recording),
                RectF(banner.left + 14f, banner.top + 11f, banner.left + 135f, banner.bottom - 5f),
                17f,
                color,
                bold = true,
                maxLines = 1
            )
            canvas.paragraph(formatDate(session.measuredAtEpochMs),
                RectF(banner.left + 150f, banner.top + 12f, banner.right - 14f, banner.bottom - 5f),
                13f,
                0xFF243A33.toInt(),
                maxLines = 1,
                alignment = Layout.Alignment.ALIGN_OPPOSITE
            )
            // drawAgeSession gets an area 525 wide and 520 - 73 = 447 tall.
            drawAgeSession(context, canvas, session, RectF(bounds.left + 13f, banner.bottom + 12f, bounds.right - 13f, bounds.bottom - 13f))
        }

        sectionTitle(canvas, context.getString(R.string.daily_forecast), 850f)
        val forecastBounds = RectF(Margin, 890f, PageWidth - Margin, 1645f)
        val forecastColumnWidth = (forecastBounds.width() - ColumnGap) / 2f
        val forecastLeft = RectF(forecastBounds.left, forecastBounds.top, forecastBounds.left + forecastColumnWidth, forecastBounds.bottom)
        val forecastRight = RectF(forecastLeft.right + ColumnGap, forecastBounds.top, forecastBounds.right, forecastBounds.bottom)
        listOf(
            Triple(report.before, forecastLeft, beforeColor),
            Triple(report.after, forecastRight, afterColor)
        ).forEachIndexed { index, (session, bounds, color) ->
            canvas.drawPanel(bounds)
            val banner = RectF(bounds.left, bounds.top, bounds.right, bounds.top + 48f)
            canvas.drawRoundRect(banner, 8f, 8f, Paint(Paint.ANTI_ALIAS_FLAG).apply {
                this.color = alphaColor(color, 25)
            })
            canvas.paragraph(context.getString(if (index == 0) R.string.before_recording else R.string.after_recording),
                RectF(banner.left + 14f, banner.top + 11f, banner.left + 135f, banner.bottom - 5f),
                17f,
                color,
                bold = true,
                maxLines = 1
            )
            canvas.paragraph(formatDate(session.measuredAtEpochMs),
                RectF(banner.left + 150f, banner.top + 12f, banner.right - 14f, banner.bottom - 5f),
                13f,
                0xFF243A33.toInt(),
                maxLines = 1,
                alignment = Layout.Alignment.ALIGN_OPPOSITE
            )
            // The forecast body is 755 - 73 = 682 units tall.
            drawForecastSession(context, canvas, session, RectF(bounds.left + 13f, banner.bottom + 12f, bounds.right - 13f, bounds.bottom - 13f))
        }

        drawFooter(context, canvas, 7)
        document.finishPage(page)
    }

    private fun drawAuraChakraPage(
        context: Context,
        document: PdfDocument,
        report: ComparisonReportPresentation
    ) {
        // Page 8 shows aura field cards from 333 to 875 under two headings. Chakra map cards
        // follow from 960 to 1645.
        val info = PdfDocument.PageInfo.Builder(PDF_PAGE_WIDTH, PDF_PAGE_HEIGHT, 8).create()
        val page = document.startPage(info)
        val canvas = page.canvas
        canvas.drawColor(Color.WHITE)
        // Scales the 1240 x 1754 layout down to the A4 page
        canvas.scale(0.4798387f, 0.4798387f)

        JournalPdfGraphics.backdrop(canvas, PageWidth.toFloat(), PageHeight.toFloat())
        drawHeader(context, canvas, report)
        JournalPdfGraphics.chapter(context, canvas, 8, true, sharedStyle())

        sectionTitle(canvas, context.getString(R.string.aura_and_chakras), 240f)
        // The subheading is size 20 and sits 55 units below the page title; the cards start 38
        // units under it.
        sectionTitle(canvas, context.getString(R.string.aura_field), 295f, 20f)
        val panelBounds = RectF(Margin, 333f, PageWidth - Margin, 875f)
        val panelWidth = (panelBounds.width() - ColumnGap) / 2f
        val leftPanel = RectF(panelBounds.left, panelBounds.top, panelBounds.left + panelWidth, panelBounds.bottom)
        val rightPanel = RectF(leftPanel.right + ColumnGap, panelBounds.top, panelBounds.right, panelBounds.bottom)
        val beforeColor = 0xFF4F85C7.toInt()
        val afterColor = 0xFFC79A3C.toInt()
        listOf(
            Triple(report.before, leftPanel, beforeColor),
            Triple(report.after, rightPanel, afterColor)
        ).forEachIndexed { index, (session, bounds, color) ->
            canvas.drawPanel(bounds)
            val banner = RectF(bounds.left, bounds.top, bounds.right, bounds.top + 48f)
            canvas.drawRoundRect(banner, 8f, 8f, Paint(Paint.ANTI_ALIAS_FLAG).apply {
                this.color = alphaColor(color, 25)
            })
            canvas.paragraph(context.getString(if (index == 0) R.string.before_recording else R.string.after_recording),
                RectF(banner.left + 14f, banner.top + 11f, banner.left + 135f, banner.bottom - 5f),
                17f,
                color,
                bold = true,
                maxLines = 1
            )
            canvas.paragraph(formatDate(session.measuredAtEpochMs),
                RectF(banner.left + 150f, banner.top + 12f, banner.right - 14f, banner.bottom - 5f),
                13f,
                0xFF243A33.toInt(),
                maxLines = 1,
                alignment = Layout.Alignment.ALIGN_OPPOSITE
            )
            drawAuraSession(context, canvas, session, RectF(bounds.left + 13f, banner.bottom + 12f, bounds.right - 13f, bounds.bottom - 13f))
        }

        sectionTitle(canvas, context.getString(R.string.chakra_activity_map), 920f)
        val chakraBounds = RectF(Margin, 960f, PageWidth - Margin, 1645f)
        val chakraColumnWidth = (chakraBounds.width() - ColumnGap) / 2f
        val chakraLeft = RectF(chakraBounds.left, chakraBounds.top, chakraBounds.left + chakraColumnWidth, chakraBounds.bottom)
        val chakraRight = RectF(chakraLeft.right + ColumnGap, chakraBounds.top, chakraBounds.right, chakraBounds.bottom)
        listOf(
            Triple(report.before, chakraLeft, beforeColor),
            Triple(report.after, chakraRight, afterColor)
        ).forEachIndexed { index, (session, bounds, color) ->
            canvas.drawPanel(bounds)
            val banner = RectF(bounds.left, bounds.top, bounds.right, bounds.top + 48f)
            canvas.drawRoundRect(banner, 8f, 8f, Paint(Paint.ANTI_ALIAS_FLAG).apply {
                this.color = alphaColor(color, 25)
            })
            canvas.paragraph(context.getString(if (index == 0) R.string.before_recording else R.string.after_recording),
                RectF(banner.left + 14f, banner.top + 11f, banner.left + 135f, banner.bottom - 5f),
                17f,
                color,
                bold = true,
                maxLines = 1
            )
            canvas.paragraph(formatDate(session.measuredAtEpochMs),
                RectF(banner.left + 150f, banner.top + 12f, banner.right - 14f, banner.bottom - 5f),
                13f,
                0xFF243A33.toInt(),
                maxLines = 1,
                alignment = Layout.Alignment.ALIGN_OPPOSITE
            )
            drawChakraSession(context, canvas, session, RectF(bounds.left + 13f, banner.bottom + 12f, bounds.right - 13f, bounds.bottom - 13f))
        }

        drawFooter(context, canvas, 8)
        document.finishPage(page)
    }


    /**
     * 595 by 842 points is the A4 page size at 72 points per inch; the 1240 by 1754 layout scaled
     * by Scale is about 595 by 841.6, so it fits the height.
     */
    // Scales the 1240-unit-wide layout down to the PDF page width.
    private const val Scale = PDF_PAGE_WIDTH / 1240f

    /**
     * Page 9 shows meridian activity charts for both sessions, then a compact five-element
     * percentage grid. Both bands go through drawPairPanels, whose lambda receives the session and
     * the card's inner area.
     */
    private fun drawMeridianPage(
        context: Context,
        document: PdfDocument,
        report: ComparisonReportPresentation,
    ) {
        val page = document.startPage(PdfDocument.PageInfo.Builder(PDF_PAGE_WIDTH, PDF_PAGE_HEIGHT, 9).create())
        val canvas = page.canvas
        canvas.drawColor(android.graphics.Color.WHITE)
        canvas.scale(Scale, Scale)
        JournalPdfGraphics.backdrop(canvas, 1240f, 1754f)
        drawHeader(context, canvas, report)
        JournalPdfGraphics.chapter(context, canvas, 9, true, sharedStyle())
        sectionTitle(canvas, context.getString(R.string.meridian_chart), 245f)
        val top = 285f
        drawPairPanels(context, canvas, report, RectF(58f, top, 1182f, 1405f)) { session, bounds ->
            val profile = session.analysis.meridianActivityProfile()
            // Names are localized in the order of analysis.meridians and passed alongside the
            // activity profile. activeMeridianIndexAt picks the highlighted entry from the
            // measurement time.
            JournalPdfGraphics.meridians(
                context,
                canvas,
                bounds,
                profile,
                session.analysis.meridians.map { localizedScoreName(context, it.name) },
                activeMeridianIndexAt(session.measuredAtEpochMs),
                sharedStyle(),
            )
        }
        sectionTitle(canvas, context.getString(R.string.five_elements), 1445f)
        // This card is only 160 units tall. After the 48-unit band and the insets the grid has 87
        // units, which with five entries in three columns becomes two rows of 43.5.
        drawPairPanels(context, canvas, report, RectF(58f, 1485f, 1182f, 1645f)) { session, bounds ->
            val presentation = buildMeridianWheelPresentation(
                session.analysis.meridians,
                session.analysis.elements,
            )
            val values = presentation.elementValues
            // values.getValue requires all five keys; a missing element throws
            // NoSuchElementException instead of printing a blank.
            drawMetricGrid(
                canvas,
                listOf(
                    "WOOD" to R.string.element_wood,
                    "METAL" to R.string.element_metal,
                    "EARTH" to R.string.element_earth,
                    "FIRE" to R.string.element_fire,
                    "WATER" to R.string.element_water,
                ).map { (key, resource) ->
                    context.getString(resource) to "${values.getValue(key)}%"
                },
                bounds,
                columns = 3,
            )
        }
        drawFooter(context, canvas, 9)
        document.finishPage(page)
    }

    private inline fun withPage(
        context: Context,
        document: PdfDocument,
        report: ComparisonReportPresentation,
        number: Int,
        draw: (Canvas) -> Unit,
    ) {
        val page = document.startPage(PdfDocument.PageInfo.Builder(PDF_PAGE_WIDTH, PDF_PAGE_HEIGHT, number).create())
        val canvas = page.canvas
        canvas.drawColor(android.graphics.Color.WHITE)
        canvas.scale(Scale, Scale)
        JournalPdfGraphics.backdrop(canvas, 1240f, 1754f)
        drawHeader(context, canvas, report)
        JournalPdfGraphics.chapter(context, canvas, number, true, sharedStyle())
        draw(canvas)
        drawFooter(context, canvas, number)
        document.finishPage(page)
    }

    /**
     * Draws the standard before and after card pair into bounds and calls draw once per session
     * with that card's inner area, before first, then after. Column width is (bounds width - 22) /
     * 2, the same split the inline page code uses.
     */
    private fun drawPairPanels(
        context: Context,
        canvas: Canvas,
        report: ComparisonReportPresentation,
        bounds: RectF,
        draw: (MeasurementReportPresentation, RectF) -> Unit,
    ) {
        val gap = 22f
        val width = (bounds.width() - gap) / 2f
        val leftPanel = RectF(bounds.left, bounds.top, bounds.left + width, bounds.bottom)
        val rightPanel = RectF(leftPanel.right + gap, bounds.top, bounds.right, bounds.bottom)
        val rects = listOf(leftPanel, rightPanel)
        listOf(
            Triple(report.before, R.string.before_recording, 0xFF4F85C7.toInt()),
            Triple(report.after, R.string.after_recording, 0xFFC79A3C.toInt()),
        ).forEachIndexed { index, (session, title, color) ->
            val panel = rects[index]
            canvas.drawPanel(panel)
            val header = RectF(panel.left, panel.top, panel.right, panel.top + 48f)
            canvas.drawRoundRect(header, 8f, 8f, Paint(Paint.ANTI_ALIAS_FLAG).apply {
                this.color = alphaColor(color, 25)
            })
            canvas.paragraph(context.getString(title),
                RectF(header.left + 14f, header.top + 11f, header.left + 135f, header.bottom - 5f),
                17f,
                color,
                bold = true,
                maxLines = 1,
            )
            canvas.paragraph(formatDate(session.measuredAtEpochMs),
                RectF(header.left + 150f, header.top + 12f, header.right - 14f, header.bottom - 5f),
                13f,
                0xFF243A33.toInt(),
                maxLines = 1,
                alignment = Layout.Alignment.ALIGN_OPPOSITE,
            )
            draw(
                session,
                RectF(
                    panel.left + 13f,
                    header.bottom + 12f,
                    panel.right - 13f,
                    panel.bottom - 13f,
                ),
            )
        }
    }

    /**
     * Fills a page-1 card. A two-by-two metric grid takes the top 142 units, then five index rows
     * share the rest, each with a gauge, a bold label and a description.
     */
    private fun drawIntegralSession(
        context: Context,
        canvas: Canvas,
        session: MeasurementReportPresentation,
        bounds: RectF,
    ) {
        // Heart rate and reliability are rounded to whole numbers. The reliability row is named by
        // hrvQualityLabel rather than a fixed string, and the RR count is the raw total from the
        // result.
        val metrics = listOf(
            context.getString(R.string.heart_rate) to "${session.heartRateBpm.roundToInt()} bpm",
            hrvQualityLabel(context, session.analysis) to "${session.reliabilityPercent.roundToInt()}%",
            context.getString(R.string.duration) to formatDuration(session.durationMs),
            context.getString(R.string.rr_intervals) to session.result.totalRr.toString(),
        )
        val metricBottom = bounds.top + 142f
        drawMetricGrid(canvas, metrics, RectF(bounds.left, bounds.top, bounds.right, metricBottom), 2)
        val core = session.analysis.core
        // The five core indices in display order, each with its own gauge colour. The value goes
        // straight to drawSmallGauge, which clamps it to 0 to 100.
        val indices = listOf(
            IndexItem(context.getString(R.string.overall_condition), context.getString(R.string.overall_condition_description), core.fsi, 0xFFDC5C5C.toInt()),
            IndexItem(context.getString(R.string.body_balance), context.getString(R.string.body_balance_description), core.vri, 0xFF3F9854.toInt()),
            IndexItem(context.getString(R.string.nerve_hormone_balance), context.getString(R.string.nerve_hormone_balance_description), core.nri, 0xFF86632C.toInt()),
            IndexItem(context.getString(R.string.rhythm_stress_repair), context.getString(R.string.stress_recovery_description), core.psi, 0xFF9A4CC2.toInt()),
            IndexItem(context.getString(R.string.ability_to_adapt), context.getString(R.string.ability_to_adapt_description), core.api, 0xFF4F85C7.toInt()),
        )
        val rowTop = metricBottom + 24f
        // On page 1 the body runs from 352 to 1632, so rows start at 518 and each is (1632 - 518)
        // / 5 = 222.8 tall.
        val rowHeight = (bounds.bottom - rowTop) / indices.size
        indices.forEachIndexed { index, item ->
            val row = RectF(bounds.left, rowTop + index * rowHeight, bounds.right, rowTop + (index + 1) * rowHeight)
            // A divider goes above every row except the first, so the list has lines only between
            // rows.
            if (index > 0) {
                canvas.drawLine(row.left, row.top, row.right, row.top, stroke(0x228C8580, 1f))
            }
            // The radius is capped at 43. With 222.8-unit rows, 32 percent would be 71.3, so 43 is
            // used; shorter rows shrink the gauge in proportion.
            drawSmallGauge(
                canvas,
                item.value,
                item.color,
                row.left + 54f,
                row.centerY(),
                minOf(43f, rowHeight * 0.32f),
            )
            // Label and description sit at fixed offsets from the row top. The description box
            // ends 18 units above the row bottom and ellipsizes after four lines.
            canvas.paragraph(item.label,
                RectF(row.left + 112f, row.top + 30f, row.right - 10f, row.top + 70f),
                17f,
                0xFF243A33.toInt(),
                bold = true,
                maxLines = 2,
            )
            canvas.paragraph(item.description,
                RectF(row.left + 112f, row.top + 78f, row.right - 10f, row.bottom - 18f),
                13f,
                0xFF68736E.toInt(),
                maxLines = 4,
            )
        }
    }


    /**
     * Draws a caption with duration and heart rate, then a 25 by 10 grid, then at most the first
     * five seconds of ECG as one clipped path.
     */
    private fun drawEcgSession(
        context: Context,
        canvas: Canvas,
        session: MeasurementReportPresentation,
        bounds: RectF
    ) {
        canvas.paragraph("${formatDuration(session.durationMs)}  |  ${session.heartRateBpm.roundToInt()} bpm",
            RectF(bounds.left, bounds.top, bounds.right, bounds.top + 28f),
            14f,
            -9931922,
            true,
            1
        )
        val chart = RectF(bounds.left, bounds.top + 40f, bounds.right, bounds.bottom)
        drawChartGrid(canvas, chart, 25, 10)
        val samples = session.ecgSamples
        // With fewer than two samples there is no line to draw, so only the caption and the empty
        // grid remain.
        if (samples.size < 2) {
            return
        }

        // Floored at 1 so that a zero or negative rate still yields a window of at least five
        // samples rather than an empty copy.
        val sourceHz = session.sampleRateHz.coerceAtLeast(1)
        // Normalize the first five seconds and thin them out to at most about 1600 points.
        val displaySamples = samples
            .copyOfRange(0, (sourceHz * 5).coerceAtMost(samples.size))
            .let { EcgDisplayTransform.normalize(it, sourceHz).toList() }
            .let { list ->
                val stride = (list.size / 1_600).coerceAtLeast(1)
                // Example: at 1000 Hz the window holds 5000 samples, and the stride is 5000 / 1600
                // = 3, leaving 1667 points. At 500 Hz the stride is 1 and all 2500 samples stay.
                list.filterIndexed { index, _ -> index % stride == 0 }
            }
        val path = Path()
        displaySamples.forEachIndexed { index, rawVolt ->
            val x = chart.left + index / maxOf(1, displaySamples.lastIndex).toFloat() * chart.width()
            // Values are divided by 1.18 and clamped to ±1, so the trace stays within 37 percent
            // of the height above or below the centre line. A value of 0.59 plots at 0.5, about
            // 18.5 percent of the height above centre.
            val y = chart.centerY() - (rawVolt / 1.18f).coerceIn(-1f, 1f) * chart.height() * 0.37f
            if (index == 0) {
                path.moveTo(x, y)
            } else {
                path.lineTo(x, y)
            }
        }
        // The clip keeps stroke overhang at the chart edges inside the grid, and restore removes
        // it before any later drawing.
        canvas.save()
        canvas.clipRect(chart)
        canvas.drawPath(path, stroke(-9931922, 2.2f))
        canvas.restore()
    }

    /**
     * Six localized strings passed by position to CoherenceTraceLabels, so their order must match
     * that constructor's parameters.
     */
    private fun coherenceTraceLabels(context: Context): CoherenceTraceLabels =
        CoherenceTraceLabels(
            context.getString(R.string.coherence_trace),
            context.getString(R.string.coherence_initializing),
            context.getString(R.string.coherence_imbalance),
            context.getString(R.string.coherence_normal),
            context.getString(R.string.coherence_balance),
            context.getString(R.string.coherence_not_recorded)
        )

    /**
     * Built from the current typefaces on each call, so it follows the fonts that
     * configureTypography chose for this export.
     */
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

    /**
     * Fills a page-2 lower card. The coherence trace takes the top 215 units, a chart of the five
     * core indices over time sits below it, and a two-column colour legend fills the bottom 155.
     */
    private fun drawDynamicsSession(
        context: Context,
        canvas: Canvas,
        session: MeasurementReportPresentation,
        bounds: RectF
    ) {
        drawCoherenceTraceNative(
            canvas,
            session.coherenceDynamics,
            RectF(bounds.left, bounds.top, bounds.right, bounds.top + 215f),
            coherenceTraceLabels(context),
            coherenceTraceStyle()
        )

        val points = session.physiologicalDynamics
        val top = bounds.top + 235f
        val chart = RectF(bounds.left + 35f, top + 8f, bounds.right - 8f, bounds.bottom - 155f)
        drawChartGrid(canvas, chart, 8, 4)

        // selectors, colors and labels are parallel lists read by the same index. The n-th series,
        // its colour and its legend entry must therefore stay at the same position in all three.
        val selectors = listOf<(PhysiologicalDynamicsPoint) -> Int>(
            { it.indices.fsi },
            { it.indices.vri },
            { it.indices.nri },
            { it.indices.psi },
            { it.indices.api }
        )
        val colors = listOf(-2335652, -12609452, -7970004, -6665022, -11565625)
        // A path needs at least two points; with fewer, the grid and legend are still drawn but no
        // lines.
        if (points.size >= 2) {
            selectors.forEachIndexed { seriesIndex, selector ->
                val path = Path()
                points.forEachIndexed { pointIndex, point ->
                    val x = chart.left + pointIndex / maxOf(1, points.lastIndex).toFloat() * chart.width()
                    // Each index is clamped to 0 to 100 and drawn as a share of the chart height
                    // from the bottom; a value of 75 lands three quarters of the way up.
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
        // Legend items fill two columns over three rows of 39 units: items 0 and 1, then 2 and 3,
        // then item 4 alone in the left column.
        labels.forEachIndexed { index, label ->
            val column = index % 2
            val row = index / 2
            val x = bounds.left + column * bounds.width() / 2f
            val y = chart.bottom + 24f + row * 39f
            val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = colors[index] }
            canvas.drawCircle(x + 7f, y + 8f, 6f, paint)
            canvas.paragraph(label,
                RectF(x + 20f, y - 3f, x + bounds.width() / 2f - 8f, y + 31f),
                12f,
                -14403021,
                true,
                2
            )
        }
    }

    /**
     * Takes the row content from hrvMetricRows and lays it out as a two-column grid over the whole
     * area.
     */
    private fun drawHrvMetrics(
        context: Context,
        canvas: Canvas,
        session: MeasurementReportPresentation,
        bounds: RectF
    ) {
        val metrics = hrvMetricRows(context, session)

        drawMetricGrid(canvas, metrics, bounds, 2)
    }

    /**
     * Builds the rhythmogram presentation from the session's RR intervals and hands the drawing to
     * PdfRhythmogramRenderer.
     */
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
        // The caption shows the tension index rounded to a whole number, followed by the short and
        // long RR labels; the chart below starts 36 units down.
        canvas.paragraph(context.getString(R.string.tension_index) + "  " + session.result.tensionIndex.roundToInt() + "    " +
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
        // The rhythm index is appended with two decimals in Locale.US, so the decimal point does
        // not change with the report language.
        canvas.paragraph((context.getString(R.string.vegetative_rhythm_index) + "  %.2f").format(Locale.US, session.result.vegetativeHeartRhythmIndex),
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

    /**
     * Draws a spectrum card. It shows either a note alone when the HRV method has no spectrum, or
     * the donut, the method note and three band rows.
     */
    private fun drawSpectrumSession(
        context: Context,
        canvas: Canvas,
        session: MeasurementReportPresentation,
        bounds: RectF
    ) {
        // Only an explicit false skips the chart; a null hrvMethod counts as spectrum available.
        if (session.analysis.hrvMethod?.spectrumAvailable == false) {
            drawExplanation(canvas, hrvMethodNote(context, session), bounds, 12)
            return
        }
        // The donut box is inset 35 on each side and 418 units tall; total power is printed,
        // rounded, as its centre label.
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

        // Fixed VLF, LF, HF order. Colours come from SHARED_SPECTRUM_COLORS_ARGB by index, so that
        // list needs at least three entries.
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
        // On page 4 the body runs from 352 to 1497, so rows start at 942 and each band gets (1497
        // - 942) / 3 = 185 units.
        val rowHeight = (bounds.bottom - rowTop2) / bands.size
        bands.forEachIndexed { index, band ->
            val y = rowTop2 + index * rowHeight
            // The percent is looked up by band name, ignoring case; a band missing from
            // frequencyPercent shows 0%.
            val value = session.analysis.frequencyPercent
                .firstOrNull { it.name.equals(band.label, ignoreCase = true) }
                ?.value ?: 0
            if (index > 0) {
                canvas.drawLine(bounds.left, y, bounds.right, y, stroke(0x228C8580, 1f))
            }
            val dot = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = band.color }
            canvas.drawCircle(bounds.left + 8f, y + 18f, 6f, dot)
            canvas.paragraph("${band.label}  $value%",
                RectF(bounds.left + 22f, y + 4f, bounds.right, y + 34f),
                16f,
                -14403021,
                true,
                1
            )
            canvas.paragraph(band.text,
                RectF(bounds.left + 4f, y + 42f, bounds.right, y + rowHeight - 10f),
                13f,
                -9931922,
                false,
                4
            )
        }
    }

    /**
     * Shows a caption with the nri percentage, then the neurodynamic matrix from 36 below the top
     * to 84 above the bottom. Score rows fill the last 78 units.
     */
    private fun drawNeurodynamicSession(
        context: Context,
        canvas: Canvas,
        session: MeasurementReportPresentation,
        bounds: RectF
    ) {
        canvas.paragraph(context.getString(R.string.nerve_hormone_balance) + "  " + session.analysis.core.nri + "%",
            RectF(bounds.left, bounds.top, bounds.right, bounds.top + 28f),
            14f,
            -14403021,
            true,
            1
        )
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



    /**
     * Builds one pyramid presentation and uses it for the metric grid, the figure and both
     * summaries, so all four show the same resources, balance and totals.
     */
    private fun drawEnergySession(context: Context, canvas: Canvas, session: MeasurementReportPresentation, bounds: RectF) {
            val energyResources = session.analysis.energyResources
            val energyPresentation = buildEnergyPyramidPresentation(
                resources = energyResources,
                balance = session.analysis.energyBalance,
                binCount = energyPyramidScreenBinCount(energyResources),
                model = session.analysis.nortaTraModel
            )
            // Two metrics in one row of 92 units; balance is printed with two decimals in
            // Locale.US.
            drawMetricGrid(
                canvas,
                listOf(
                    context.getString(R.string.energy_resources) to energyPresentation.resources.toString(),
                    context.getString(R.string.energy_balance) to String.format(Locale.US, "%.2f", energyPresentation.balance)
                ),
                RectF(bounds.left, bounds.top, bounds.right, bounds.top + 92f),
                2
            )
            // The figure fills the space between the metric row, which ends 92 below the top, and
            // the summaries, which start 92 above the bottom. That leaves 20 and 23 units of
            // clearance.
            val energyFigureBounds = RectF(bounds.left + 8f, bounds.top + 112f, bounds.right - 8f, bounds.bottom - 115f)
            JournalPdfGraphics.energy(canvas, energyFigureBounds, energyPresentation, sharedStyle())
            val summaryGap = 14f
            // Two halves with a 14-unit gap: accumulation on the left, expenditure on the right.
            val summaryWidth = (bounds.width() - summaryGap) / 2f
            drawEnergySummary(
                canvas,
                context.getString(R.string.energy_accumulation_recovery),
                energyPresentation.accumulationTotal,
                0xFF1A5B4C.toInt(),
                RectF(bounds.left, bounds.bottom - 92f, bounds.left + summaryWidth, bounds.bottom)
            )
            drawEnergySummary(
                canvas,
                context.getString(R.string.energy_expenditure_consumption),
                energyPresentation.expenditureTotal,
                0xFFBC5545.toInt(),
                RectF(bounds.right - summaryWidth, bounds.bottom - 92f, bounds.right, bounds.bottom)
            )
    }

    private fun drawMindSession(context: Context, canvas: Canvas, session: MeasurementReportPresentation, bounds: RectF) {
            // Psychoemotional portrait built from psi and the session's model, drawn by
            // SharedReportPortraitRenderer together with the brain image.
            val psychoemotionalPresentation = buildPsychoemotionalPortraitPresentation(
                session.analysis.core.psi,
                session.analysis.nortaTraModel
            )
            // Decoded from resources on every call, so the page decodes it twice, once per
            // session.
            val brain = BitmapFactory.decodeResource(context.resources, R.drawable.psycho_brain_v2)
            SharedReportPortraitRenderer.drawPsychoemotional(
                canvas = canvas,
                bounds = bounds,
                presentation = psychoemotionalPresentation,
                brainImage = brain
            )
    }

    private fun drawNervousSession(context: Context, canvas: Canvas, session: MeasurementReportPresentation, bounds: RectF) {
            // The nervous spectrum takes all but the bottom 100 units; the rhythm rows take the
            // last 95, leaving a 5-unit gap.
            SharedReportChartRenderer.drawNervousSpectrum(
                canvas = canvas,
                bounds = RectF(bounds.left, bounds.top, bounds.right, bounds.bottom - 100f),
                presentation = buildNervousSpectrumChartPresentation(
                    session.analysis.nervousRhythms.map { it.value },
                    session.analysis.nortaTraModel
                ),
                style = sharedStyle()
            )
            drawScoreRows(
                context = context,
                canvas = canvas,
                scores = session.analysis.nervousRhythms,
                bounds = RectF(bounds.left, bounds.bottom - 95f, bounds.right, bounds.bottom),
                nervous = true
            )
    }

    private fun drawCvrSession(context: Context, canvas: Canvas, session: MeasurementReportPresentation, bounds: RectF) {
            // Re-runs CvrAnalyzer on the session's RR intervals, classifications, age and sex. It
            // then swaps in the recorded secondary HRV figures and shows the result as a grid plus
            // an optional status warning.
            val assessment = CvrAnalyzer.analyze(
                    rrIntervalsMs = session.rrIntervalsMs,
                    classifications = session.rrClassifications,
                    ageYears = session.calendarAge,
                    sex = session.gender
                ).withRecordedHrv(
                result = session.analysis.secondaryHrv(session.result),
                method = session.analysis.secondaryMethod()
            )
            // The score row appears only when score is not null, so the grid holds four or five
            // entries. With two columns that gives (4 + 1) / 2 = 2 rows of 112.5 units, or (5 + 1)
            // / 2 = 3 rows of 75, in the 225-unit area.
            drawMetricGrid(
                canvas = canvas,
                metrics = buildList {
                    assessment.score?.let { add(context.getString(R.string.circulation_regulation_score) to "$it%") }
                    // A missing RMSSD or SDNN shows as a dash instead of a number.
                    add("RMSSD" to (assessment.rmssdMs?.let { String.format(Locale.US, "%.1f ms", it) } ?: "-"))
                    add("SDNN" to (assessment.sdnnMs?.let { String.format(Locale.US, "%.1f ms", it) } ?: "-"))
                    add(context.getString(R.string.valid_heartbeats) to String.format(Locale.US, "%.0f%%", assessment.validNnPercent))
                    add(context.getString(R.string.scan_confidence) to "${assessment.confidence}%")
                },
                bounds = RectF(bounds.left, bounds.top + 10f, bounds.right, bounds.top + 235f),
                columns = 2
            )
            // The when covers every CvrStatus value, so a new status fails to compile until it is
            // handled. VALID and CALIBRATION_UNAVAILABLE show no message.
            val statusMessage = when (assessment.status) {
                CvrStatus.INVALID_SIGNAL_QUALITY -> context.getString(R.string.cvr_signal_unreliable)
                CvrStatus.INSUFFICIENT_DATA -> context.getString(R.string.cvr_not_enough_data)
                CvrStatus.VALID, CvrStatus.CALIBRATION_UNAVAILABLE -> null
            }
            statusMessage?.let { message ->
                canvas.paragraph(text = message,
                    bounds = RectF(bounds.left, bounds.top + 260f, bounds.right, bounds.bottom),
                    size = 16f,
                    color = 0xFFDC5C5C.toInt(),
                    bold = true,
                    maxLines = 3
                )
            }
    }

    /**
     * Draws the age chart and a younger or older line, or a not-calculated message for ages under
     * 21.
     */
    private fun drawAgeSession(context: Context, canvas: Canvas, session: MeasurementReportPresentation, bounds: RectF) {
        // Below 21 the chart is skipped entirely, and two centred messages fill the card instead.
        if (session.calendarAge < 21) {
            canvas.paragraph(text = context.getString(R.string.biological_age_not_calculated),
                bounds = RectF(bounds.left + 24f, bounds.top + 85f, bounds.right - 24f, bounds.top + 140f),
                size = 23f,
                color = 0xFF86632C.toInt(),
                bold = true,
                maxLines = 2,
                alignment = Layout.Alignment.ALIGN_CENTER
            )
            canvas.paragraph(text = context.getString(R.string.biological_age_minimum_age),
                bounds = RectF(bounds.left + 45f, bounds.top + 175f, bounds.right - 45f, bounds.bottom - 50f),
                size = 16f,
                color = 0xFF243A33.toInt(),
                bold = false,
                maxLines = 6,
                alignment = Layout.Alignment.ALIGN_CENTER
            )
            return
        }
        // Labels go through westernizeDigits, so axis ticks and ages print in Western digits
        // whatever the locale.
        val agePresentation = buildBiologicalAgeChartPresentation(
            calendarAge = session.calendarAge,
            biologicalAge = session.analysis.biologicalAge
        )
        JournalPdfGraphics.age(
            canvas = canvas,
            bounds = RectF(bounds.left, bounds.top, bounds.right, bounds.bottom - 70f),
            presentation = agePresentation,
            labels = BiologicalAgeChartLabels(
                calendarAgeLabel = context.getString(R.string.age_at_measurement),
                biologicalAgeLabel = context.getString(R.string.biological_age),
                calendarAgeValue = ReportLocalePolicy.westernizeDigits(context.getString(R.string.years_value, session.calendarAge)),
                biologicalAgeValue = ReportLocalePolicy.westernizeDigits(context.getString(R.string.years_value, session.analysis.biologicalAge)),
                xTickLabels = agePresentation.xTicks.map {
                    ReportLocalePolicy.westernizeDigits(context.getString(R.string.age_axis_year_short, it))
                }
            ),
            style = sharedStyle()
        )
        // Example: calendar age 40 and biological age 36 give -4, printed as four years younger in
        // green. Zero prints the aligned text, also in green, and any positive delta is red.
        val delta = session.analysis.biologicalAge - session.calendarAge
        canvas.paragraph(text = when {
                delta < 0 -> context.getString(R.string.years_younger, abs(delta))
                delta > 0 -> context.getString(R.string.years_older, delta)
                else -> context.getString(R.string.ages_aligned)
            },
            bounds = RectF(bounds.left, bounds.bottom - 55f, bounds.right, bounds.bottom),
            size = 17f,
            color = if (delta <= 0) 0xFF3F9854.toInt() else 0xFFDC5C5C.toInt(),
            bold = true,
            maxLines = 2,
            alignment = Layout.Alignment.ALIGN_CENTER
        )
    }

    private fun drawForecastSession(context: Context, canvas: Canvas, session: MeasurementReportPresentation, bounds: RectF) {
            // Forecast chart built from the stored daily values and placed relative to the
            // measurement time.
            JournalPdfGraphics.forecast(
                context = context,
                canvas = canvas,
                bounds = bounds,
                presentation = buildDailyForecastChartPresentation(
                    values = session.dailyForecastValues,
                    measuredAtEpochMs = session.measuredAtEpochMs
                ),
                scanTimeLabel = context.getString(R.string.scan_time),
                style = sharedStyle()
            )
    }

    private fun drawAuraSession(context: Context, canvas: Canvas, session: MeasurementReportPresentation, bounds: RectF) {
            // Draws the analyzed aura when AuraFieldAnalyzer returns one, otherwise the static
            // portrait. Along the bottom 92 units it then adds a gauge, a colour swatch, the
            // colour name and its meaning.
            val auraInstrument = AuraFieldAnalyzer.analyze(
                rrIntervalsMs = session.rrIntervalsMs,
                classifications = session.rrClassifications,
                reliabilityPercent = session.transportQualityPercent,
                phase = AuraFieldPhase.FINAL,
                ageYears = session.calendarAge
            )
            // Built even when the analyzer succeeds, because its palette also supplies the swatch
            // colour when there is no primary colour.
            val fallbackPortrait = buildAuraPortraitPresentation(
                score = session.analysis.core.fsi,
                gender = session.gender,
                chakraScores = session.analysis.chakras
            )
            val portraitBounds = RectF(bounds.left, bounds.top, bounds.right, bounds.bottom - 92f)
            // Clamped once and used both for the renderer percentage and for the gauge and its
            // colour.
            val fsi = session.analysis.core.fsi.coerceIn(0, 100)
            // Without an analyzed aura field the static portrait is drawn instead.
            if (auraInstrument != null) {
                JournalAuraPdfRenderer.draw(
                    context = context,
                    canvas = canvas,
                    bounds = portraitBounds,
                    aura = auraInstrument,
                    percentage = fsi,
                    chakras = session.analysis.chakras,
                    gender = session.gender
                )
            } else {
                SharedAuraPortraitRenderer.draw(
                    canvas = canvas,
                    bounds = portraitBounds,
                    presentation = fallbackPortrait
                )
            }
            // At radius 27 the arc width floors at 7 and the text size at 12, since 27 times 0.22
            // and 27 times 0.36 fall below those minimums.
            drawSmallGauge(canvas, fsi, auraPercentageArgb(fsi), bounds.left + 48f, bounds.bottom - 45f, 27f)
            val colorArgb = auraInstrument?.primaryColor?.argb ?: fallbackPortrait.palette.figureArgb
            // The swatch is filled first, then outlined on top at the same radius.
            canvas.drawCircle(bounds.left + 98f, bounds.bottom - 57f, 8f, Paint(Paint.ANTI_ALIAS_FLAG).apply { color = colorArgb })
            canvas.drawCircle(
                bounds.left + 98f,
                bounds.bottom - 57f,
                8f,
                stroke(0x55392B1E, 1f)
            )
            // Without an analyzed primary colour, the name and the meaning are empty, and
            // paragraph draws nothing for blank text.
            val colorName = auraInstrument?.primaryColor?.name?.let { localizedAuraColorName(context, it) }
            canvas.paragraph(text = colorName ?: "",
                bounds = RectF(bounds.left + 112f, bounds.bottom - 70f, bounds.right, bounds.bottom - 42f),
                size = 15f,
                color = 0xFF243A33.toInt(),
                bold = true,
                maxLines = 1
            )
            canvas.paragraph(text = auraInstrument?.primaryColor?.name?.let { localizedAuraColorMeaning(context, it) }.orEmpty(),
                bounds = RectF(bounds.left + 92f, bounds.bottom - 39f, bounds.right, bounds.bottom - 3f),
                size = 11f,
                color = 0xFF68736E.toInt(),
                maxLines = 2
            )
    }

    private fun drawChakraSession(context: Context, canvas: Canvas, session: MeasurementReportPresentation, bounds: RectF) {
            // Chakra artwork takes the top 68 percent, and the score rows sit below it after an
            // 8-unit gap.
            val chakraArt = RectF(bounds.left, bounds.top, bounds.right, bounds.top + bounds.height() * 0.68f)
            SharedEasternReportRenderer.drawChakraArt(
                canvas = canvas,
                bounds = chakraArt,
                presentation = buildChakraMapPresentation(session.analysis.chakras),
                gender = session.gender
            )
            drawScoreRows(
                context = context,
                canvas = canvas,
                scores = session.analysis.chakras,
                bounds = RectF(bounds.left, chakraArt.bottom + 8f, bounds.right, bounds.bottom),
                nervous = false
            )
    }

    private fun drawMeridianWheel(context: Context, canvas: Canvas, session: MeasurementReportPresentation, bounds: RectF) {
            SharedEasternReportRenderer.drawMeridianWheel(
                canvas = canvas,
                bounds = bounds,
                presentation = buildMeridianWheelPresentation(session.analysis.meridians, session.analysis.elements),
                localizedElementNames = listOf(
                    context.getString(R.string.element_wood),
                    context.getString(R.string.element_metal),
                    context.getString(R.string.element_earth),
                    context.getString(R.string.element_fire),
                    context.getString(R.string.element_water)
                ),
                activeMeridianIndex = activeMeridianIndexAt(session.measuredAtEpochMs),
                style = SharedEasternNativeStyle(regularTypeface, boldTypeface, 1.1f)
            )
    }


    /**
     * 1240 - 2 * 58 = 1124, the width of the section titles, the header method line and the header
     * rule.
     */
    private const val CONTENT_WIDTH = PAGE_WIDTH - MARGIN * 2f


    private fun drawMeridianActivity(
        context: Context,
        canvas: Canvas,
        session: MeasurementReportPresentation,
        bounds: RectF
    ) {
        val analysis = session.analysis
        val profile = analysis.meridianActivityProfile()
        val activeIndex = activeMeridianIndexAt(session.measuredAtEpochMs)
        val rowHeight = bounds.height() / max(1, profile.channels.size)

        profile.channels.forEachIndexed { index, channel ->
            val row = RectF(bounds.left, bounds.top + index * rowHeight, bounds.right, bounds.top + (index + 1) * rowHeight)
            if (index == activeIndex) canvas.drawRoundRect(row, 7f, 7f, Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = alphaColor(0xFF86632C.toInt(), 38)
            })
            if (index > 0) canvas.drawLine(row.left, row.top, row.right, row.top, stroke(0x228C8580, 1f))
            val color = when (channel.state) {
                MeridianActivityState.COLD -> 0xFF079CC4L.toInt()
                MeridianActivityState.BALANCED -> 0xFF3F9854L.toInt()
                MeridianActivityState.HEAT -> 0xFFE54736L.toInt()
            }
            canvas.paragraph(localizedScoreName(context, channel.name),
                RectF(row.left + 8f, row.top + 8f, row.left + 205f, row.bottom - 5f),
                12f,
                0xFF243A33.toInt(),
                true,
                2
            )
            val barBounds = RectF(row.left + 215f, row.centerY() - 8f, row.right - 62f, row.centerY() + 8f)
            canvas.drawRoundRect(barBounds, 8f, 8f, Paint(Paint.ANTI_ALIAS_FLAG).apply { this.color = 0xFFECE7DF.toInt() })
            val fill = RectF(barBounds.left, barBounds.top, barBounds.left + barBounds.width() * channel.score / 100f, barBounds.bottom)
            canvas.drawRoundRect(fill, 8f, 8f, Paint(Paint.ANTI_ALIAS_FLAG).apply { this.color = color })
            canvas.drawText("${channel.score}%", row.right - 6f, row.centerY() + 6f, paint(12f, color, true).apply { textAlign = Paint.Align.RIGHT })
        }
    }

    /**
     * Lists named scores as equal-height rows, each with a coloured dot, a label and a
     * right-aligned percent. The nervous flag selects band prefixes and spectrum colours.
     */
    private fun drawScoreRows(
        context: Context,
        canvas: Canvas,
        scores: List<NamedScore>,
        bounds: RectF,
        nervous: Boolean
    ) {
        // Returning on empty input also avoids dividing the height by zero below.
        if (scores.isEmpty()) return
        val bands = listOf("Delta", "Theta", "Alpha", "Beta", "Gamma")
        val rowHeight = bounds.height() / scores.size
        scores.forEachIndexed { index, score ->
            // Nervous-system rows are prefixed with their frequency band name.
            val label = if (nervous) {
                // Example: the third nervous row reads Alpha | followed by its localized name;
                // rows past the fifth get no prefix.
                bands.getOrNull(index)?.let { "$it | ${localizedScoreName(context, score.name)}" }
                    ?: localizedScoreName(context, score.name)
            } else { localizedScoreName(context, score.name) }
            // Nervous colours cycle through the modulo, so more rows than colours repeat from the
            // start of the list.
            val color = if (nervous) SHARED_NERVOUS_SPECTRUM_COLORS_ARGB[index % SHARED_NERVOUS_SPECTRUM_COLORS_ARGB.size] else 0xFF86632C.toInt()
            val centerY = bounds.top + index * rowHeight + rowHeight / 2f
            canvas.drawCircle(bounds.left + 6f, centerY, 5f, Paint(Paint.ANTI_ALIAS_FLAG).apply { this.color = color })
            canvas.paragraph(label,
                RectF(bounds.left + 17f, bounds.top + index * rowHeight + 2f, bounds.right - 55f, bounds.top + (index + 1) * rowHeight - 2f),
                11f,
                0xFF243A33.toInt(),
                true,
                2
            )
            // The percent is right-aligned on the bounds edge, and the label box stops 55 units
            // short of it to leave room.
            canvas.drawText("${score.value}%", bounds.right, centerY + 5f, paint(11f, color, true).apply { textAlign = Paint.Align.RIGHT })
        }
    }

    /**
     * Splits bounds into equal cells filled row by row, with a grey label in the upper part of
     * each cell and a bold value below it.
     */
    private fun drawMetricGrid(
        canvas: Canvas,
        metrics: List<Pair<String, String>>,
        bounds: RectF,
        columns: Int
    ) {
        if (metrics.isEmpty()) return
        // Ceiling division: five metrics in three columns give (5 + 2) / 3 = 2 rows, the second
        // holding two cells.
        val rows = (metrics.size + columns - 1) / columns
        val columnWidth = bounds.width() / columns
        val rowHeight = bounds.height() / rows
        metrics.forEachIndexed { index, (label, value) ->
            val column = index % columns
            val row = index / columns
            val cell = RectF(
                bounds.left + column * columnWidth,
                bounds.top + row * rowHeight,
                bounds.left + (column + 1) * columnWidth,
                bounds.top + (row + 1) * rowHeight
            )
            // Dividers go only between cells. A vertical line sits left of every cell after the
            // first column, and a horizontal line sits above every cell after the first row, each
            // inset a little from the corners.
            if (column > 0) canvas.drawLine(cell.left, cell.top + 4f, cell.left, cell.bottom - 4f, stroke(0x228C8580, 1f))
            if (row > 0) canvas.drawLine(cell.left + 6f, cell.top, cell.right - 6f, cell.top, stroke(0x228C8580, 1f))
            // The label takes up to 52 percent of the cell height in two lines. The value starts
            // at 53 percent on one line and shrinks to fit the cell width.
            canvas.paragraph(label, RectF(cell.left + 8f, cell.top + 5f, cell.right - 8f, cell.top + rowHeight * 0.52f), 11f, 0xFF68736E.toInt(), maxLines = 2)
            canvas.paragraph(value, RectF(cell.left + 8f, cell.top + rowHeight * 0.53f, cell.right - 8f, cell.bottom - 3f), 15f, 0xFF243A33.toInt(), true, 1)
        }
    }

    /**
     * Draws a dot, a two-line label and a large number; the dot and number use the given colour,
     * the label a dark ink.
     */
    private fun drawEnergySummary(
        canvas: Canvas,
        label: String,
        value: Int,
        color: Int,
        bounds: RectF
    ) {
        canvas.drawCircle(bounds.left + 7f, bounds.top + 17f, 6f, Paint(Paint.ANTI_ALIAS_FLAG).apply { this.color = color })
        canvas.paragraph(label, RectF(bounds.left + 19f, bounds.top + 2f, bounds.right, bounds.top + 48f), 11f, 0xFF243A33.toInt(), true, 2)
        canvas.paragraph("$value", RectF(bounds.left + 19f, bounds.top + 51f, bounds.right, bounds.bottom), 18f, color, true, 1)
    }

    /**
     * A 270-degree ring gauge with the clamped value printed at its centre.
     */
    private fun drawSmallGauge(canvas: Canvas, value: Int, color: Int, cx: Float, cy: Float, radius: Float) {
        val safe = value.coerceIn(0, 100)
        val bounds = RectF(cx - radius, cy - radius, cx + radius, cy + radius)
        // Canvas angles run clockwise from three o'clock, so starting at 135 leaves the gap at the
        // bottom. The track uses the colour at alpha 38, and the value arc sweeps value times 2.7
        // degrees, so 60 gives 162. Stroke width is 22 percent of the radius but at least 7.
        canvas.drawArc(bounds, 135f, 270f, false, stroke(alphaColor(color, 38), max(7f, radius * 0.22f)))
        canvas.drawArc(bounds, 135f, safe * 2.7f, false, stroke(color, max(7f, radius * 0.22f)))
        canvas.drawText("$safe%", cx, cy + radius * 0.18f, paint(max(12f, radius * 0.36f), 0xFF243A33.toInt(), true).apply {
            textAlign = Paint.Align.CENTER
        })
    }

    /**
     * Draws a white background, then columns + 1 vertical and rows + 1 horizontal lines with every
     * fifth one heavier, then a border on top.
     */
    private fun drawChartGrid(canvas: Canvas, bounds: RectF, columns: Int, rows: Int) {
        canvas.drawRect(bounds, Paint().apply { color = Color.WHITE })
        for (x in 0..columns) {
            val px = bounds.left + bounds.width() * x / columns
            val major = x % 5 == 0
            canvas.drawLine(px, bounds.top, px, bounds.bottom, stroke(if (major) 0x44C79A3C else 0x22C79A3C, if (major) 1.1f else 0.7f))
        }
        for (y in 0..rows) {
            val py = bounds.top + bounds.height() * y / rows
            val major = y % 5 == 0
            canvas.drawLine(bounds.left, py, bounds.right, py, stroke(if (major) 0x44C79A3C else 0x22C79A3C, if (major) 1.1f else 0.7f))
        }
        canvas.drawRect(bounds, stroke(0x55C79A3C, 1f))
    }

    /**
     * The shared top band of every page, 215 units tall. Report title, brand line, client name and
     * note sit on the left, two session boxes on the right, and a bottom line names each session's
     * HRV method.
     */
    private fun drawHeader(context: Context, canvas: Canvas, report: ComparisonReportPresentation) {
        canvas.drawRect(0f, 0f, PAGE_WIDTH, 215f, Paint().apply { color = 0xFFF4ECDE.toInt() })
        // Uppercasing uses activeLocale, so locale-specific case rules apply.
        canvas.paragraph(context.getString(R.string.before_after_comparison).uppercase(activeLocale), RectF(58f, 31f, 790f, 72f), 23f, 0xFF243A33.toInt(), true, 1)
        canvas.paragraph(context.getString(R.string.brand_wellness_journal), RectF(805f, 30f, 1182f, 62f), 15f, 0xFF86632C.toInt(), false, 1)
        // The name comes from the before presentation alone.
        canvas.paragraph(report.before.clientName, RectF(58f, 88f, 650f, 137f), 32f, 0xFF243A33.toInt(), true, 1)
        canvas.paragraph(context.getString(R.string.report_hybrid_note), RectF(58f, 150f, 650f, 195f), 12f, 0xFF68736E.toInt(), maxLines = 2)

        drawHeaderSession(
            canvas,
            context.getString(R.string.before_recording),
            formatDate(report.before.measuredAtEpochMs),
            0xFF4F85C7.toInt(),
            RectF(690f, 74f, 922f, 178f)
        )
        drawHeaderSession(
            canvas,
            context.getString(R.string.after_recording),
            formatDate(report.after.measuredAtEpochMs),
            0xFFC79A3C.toInt(),
            RectF(944f, 74f, 1182f, 178f)
        )
        val beforeHrv = hrvMethodLabel(context, report.before.analysis)
        val afterHrv = hrvMethodLabel(context, report.after.analysis)
        // Example: labels A and B print as A / B followed by the mixed-methods note, while equal
        // labels print A / A with no note.
        canvas.paragraph("${beforeHrv} / ${afterHrv}${if (beforeHrv != afterHrv) " | ${context.getString(R.string.hrv_mixed_methods)}" else ""}",
            RectF(MARGIN, 191f, MARGIN + CONTENT_WIDTH, 214f),
            11f,
            0xFF68736E.toInt(),
            maxLines = 1
        )
        canvas.drawLine(MARGIN, 215f, MARGIN + CONTENT_WIDTH, 215f, stroke(0xFF86632C.toInt(), 2f))
    }

    /**
     * Draws a white box with an accent outline at alpha 135 and a 7-unit accent strip on its left
     * edge. The label follows in the accent colour, with the date below it.
     */
    private fun drawHeaderSession(canvas: Canvas, label: String, date: String, color: Int, bounds: RectF) {
        canvas.drawRoundRect(bounds, 10f, 10f, Paint(Paint.ANTI_ALIAS_FLAG).apply { this.color = Color.WHITE })
        canvas.drawRoundRect(bounds, 10f, 10f, stroke(alphaColor(color, 135), 1.5f))
        canvas.drawRect(bounds.left, bounds.top, bounds.left + 7f, bounds.bottom, Paint().apply { this.color = color })
        canvas.paragraph(label, RectF(bounds.left + 17f, bounds.top + 11f, bounds.right - 9f, bounds.top + 43f), 16f, color, true, 1)
        canvas.paragraph(date, RectF(bounds.left + 17f, bounds.top + 51f, bounds.right - 9f, bounds.bottom - 8f), 13f, 0xFF243A33.toInt(), maxLines = 2)
    }

    /**
     * Footer with the app name and page number. The total is fixed at 12, matching the nine
     * content pages plus the three guide pages that create draws.
     */
    private fun drawFooter(context: Context, canvas: Canvas, page: Int) {
        canvas.drawLine(58f, 1690f, 1182f, 1690f, stroke(0x338C8580, 1f))
        canvas.paragraph(context.getString(R.string.app_name), RectF(58f, 1704f, 500f, 1736f), 16f, 0xFF68736E.toInt(), maxLines = 1)
        canvas.paragraph(ReportLocalePolicy.westernizeDigits(context.getString(R.string.report_page_number, page, 12)),
            RectF(810f, 1704f, 1182f, 1736f),
            16f,
            0xFF68736E.toInt(),
            maxLines = 1,
            alignment = Layout.Alignment.ALIGN_OPPOSITE
        )
    }

    private fun drawWatermark(context: Context, canvas: Canvas) {
        val logo = BitmapFactory.decodeResource(context.resources, R.drawable.logo_brand) ?: return
        val watermarkWidth = 500f
        val watermarkHeight = logo.height * watermarkWidth / logo.width
        val centerX = PAGE_WIDTH / 2f
        val centerY = PAGE_HEIGHT / 2f
        val bounds = RectF(centerX - watermarkWidth / 2f, centerY - watermarkHeight / 2f, centerX + watermarkWidth / 2f, centerY + watermarkHeight / 2f)
        val watermarkPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { alpha = 0x10 }
        canvas.drawBitmap(logo, null, bounds, watermarkPaint)
    }

    /**
     * The title box is size * 1.55 tall, 37.2 at the default size of 24, and spans the content
     * width.
     */
    private fun sectionTitle(canvas: Canvas, text: String, y: Float, size: Float = 24f) {
        canvas.paragraph(text, RectF(MARGIN, y, MARGIN + CONTENT_WIDTH, y + size * 1.55f), size, 0xFF243A33.toInt(), true, 2)
    }

    /**
     * A panel with text inset 15 units on the sides and about 12 top and bottom; maxLines limits
     * the note, and longer text ends in an ellipsis.
     */
    private fun drawExplanation(canvas: Canvas, text: String, bounds: RectF, maxLines: Int) {
        canvas.drawPanel(bounds)
        canvas.paragraph(text, RectF(bounds.left + 15f, bounds.top + 13f, bounds.right - 15f, bounds.bottom - 11f), 14f, 0xFF243A33.toInt(), maxLines = maxLines)
    }

    /**
     * Set by configureTypography at the start of every create and read by all the text helpers;
     * being lateinit, any use before that call throws.
     */
    private lateinit var regularTypeface: Typeface
    private lateinit var boldTypeface: Typeface
    private lateinit var activeLocale: Locale

    /**
     * White rounded card outlined in the after accent colour at low alpha, drawn behind every card
     * and explanation box.
     */
    private fun Canvas.drawPanel(bounds: RectF) { val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE }; drawRoundRect(bounds, 8f, 8f, fill); drawRoundRect(bounds, 8f, 8f, stroke(0x44C79A3C, 1.2f)) }

    /**
     * Lays out text with StaticLayout inside bounds and draws it clipped there; almost all text in
     * the report goes through this helper.
     */
    private fun Canvas.paragraph(text: String, bounds: RectF, size: Float, color: Int, bold: Boolean = false, maxLines: Int, alignment: Layout.Alignment = Layout.Alignment.ALIGN_NORMAL) {
        // Blank text, empty bounds or zero lines draw nothing, so callers can pass empty strings
        // without a check of their own.
        if (text.isBlank() || bounds.width() <= 0 || bounds.height() <= 0 || maxLines <= 0) return
        // The text and the active language tag go to ReportLocalePolicy.paragraphText, and its
        // result is what gets measured and laid out.
        val displayText = ReportLocalePolicy.paragraphText(text, activeLocale.toLanguageTag())
        val textPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            this.color = color
            textSize = size
            typeface = if (bold) boldTypeface else regularTypeface
        }
        // Single-line text is shrunk to fit the width, but never below the smaller of its size and 9.
        if (maxLines == 1) { val width = textPaint.measureText(displayText); if (width > bounds.width()) textPaint.textSize = (size * (bounds.width() - 2f) / width).coerceAtLeast(size.coerceAtMost(9f)) }
        // For single-line text, 17-unit text measuring 150 in a 121-wide box shrinks to 17 * 119 /
        // 150 ≈ 13.5. The layout uses the box width, rounded, with padding off and 12 percent of
        // the nominal size added between lines. Lines past maxLines are dropped, and the last one
        // ends in an ellipsis. Arabic uses first-strong RTL direction; every other language uses
        // first-strong LTR.
        val layout = StaticLayout.Builder.obtain(displayText, 0, displayText.length, textPaint, bounds.width().roundToInt()).setAlignment(alignment).setIncludePad(false).setLineSpacing(size * 0.12f, 1f).setMaxLines(maxLines).setEllipsize(TextUtils.TruncateAt.END).setTextDirection(if (activeLocale.language == "ar") TextDirectionHeuristics.FIRSTSTRONG_RTL else TextDirectionHeuristics.FIRSTSTRONG_LTR).build()
        // The clip is set before the translate, so it is in page coordinates; anything taller than
        // the box is cut off, and restore drops both.
        save(); clipRect(bounds); translate(bounds.left, bounds.top); layout.draw(this); restore()
    }

    /**
     * Maps analysis score names to localized strings. The key is trimmed and uppercased in
     * Locale.US, so spacing and case do not matter, and an unknown name is returned as given.
     */
    private fun localizedScoreName(context: Context, name: String): String =
        when (name.trim().uppercase(Locale.US)) {
            "NORMAL" -> context.getString(R.string.state_normal)
            "WITH CHANGES" -> context.getString(R.string.state_with_changes)
            "WITH VIOLATIONS" -> context.getString(R.string.state_with_violations)
            "ACTIVE" -> context.getString(R.string.rhythm_active)
            "CALM" -> context.getString(R.string.rhythm_calm)
            "HIGH PROCESSING" -> context.getString(R.string.rhythm_high_processing)
            "RELAXATION" -> context.getString(R.string.rhythm_relaxation)
            "STRESS / REPAIR" -> context.getString(R.string.rhythm_stress_repair)
            "BL" -> context.getString(R.string.meridian_bladder)
            "GB" -> context.getString(R.string.meridian_gallbladder)
            "HT" -> context.getString(R.string.meridian_heart)
            "KD" -> context.getString(R.string.meridian_kidney)
            "LI" -> context.getString(R.string.meridian_large_intestine)
            "LR" -> context.getString(R.string.meridian_liver)
            "LU" -> context.getString(R.string.meridian_lung)
            "PC" -> context.getString(R.string.meridian_pericardium)
            "SI" -> context.getString(R.string.meridian_small_intestine)
            "SP" -> context.getString(R.string.meridian_spleen_pancreas)
            "ST" -> context.getString(R.string.meridian_stomach)
            "TE" -> context.getString(R.string.meridian_triple_heater)
            "ANAHATA" -> context.getString(R.string.chakra_anahata)
            "AJNA" -> context.getString(R.string.chakra_ajna)
            "MANIPURA" -> context.getString(R.string.chakra_manipura)
            "MULADHARA" -> context.getString(R.string.chakra_muladhara)
            "SAHASRARA" -> context.getString(R.string.chakra_sahasrara)
            "SVADHISTHANA" -> context.getString(R.string.chakra_svadhisthana)
            "VISUDDHA" -> context.getString(R.string.chakra_visuddha)
            else -> name
        }

    /**
     * Exact, case-sensitive match on the analyzer's colour name; any name not listed, including a
     * different spelling, gets the magenta string.
     */
    private fun localizedAuraColorName(context: Context, name: String): String =
        context.getString(
            when (name) {
                "White" -> R.string.aura_color_white
                "Lavender" -> R.string.aura_color_lavender
                "Violet" -> R.string.aura_color_violet
                "Indigo" -> R.string.aura_color_indigo
                "Blue" -> R.string.aura_color_blue
                "Turquoise" -> R.string.aura_color_turquoise
                "Green" -> R.string.aura_color_green
                "Deep Green" -> R.string.aura_color_deep_green
                "Yellow" -> R.string.aura_color_yellow
                "Orange-Yellow" -> R.string.aura_color_orange_yellow
                "Orange" -> R.string.aura_color_orange
                "Deep Red" -> R.string.aura_color_deep_red
                "Red" -> R.string.aura_color_red
                else -> R.string.aura_color_magenta
            },
        )

    /**
     * Same mapping for the meanings; its names must stay in step with localizedAuraColorName so
     * that a colour name and its meaning agree.
     */
    private fun localizedAuraColorMeaning(context: Context, name: String): String =
        context.getString(
            when (name) {
                "White" -> R.string.aura_color_meaning_white
                "Lavender" -> R.string.aura_color_meaning_lavender
                "Violet" -> R.string.aura_color_meaning_violet
                "Indigo" -> R.string.aura_color_meaning_indigo
                "Blue" -> R.string.aura_color_meaning_blue
                "Turquoise" -> R.string.aura_color_meaning_turquoise
                "Green" -> R.string.aura_color_meaning_green
                "Deep Green" -> R.string.aura_color_meaning_deep_green
                "Yellow" -> R.string.aura_color_meaning_yellow
                "Orange-Yellow" -> R.string.aura_color_meaning_orange_yellow
                "Orange" -> R.string.aura_color_meaning_orange
                "Deep Red" -> R.string.aura_color_meaning_deep_red
                "Red" -> R.string.aura_color_meaning_red
                else -> R.string.aura_color_meaning_magenta
            },
        )

    private fun lightenColor(color: Int, amount: Float): Int {
        val clamped = amount.coerceIn(0f, 1f)
        return Color.rgb(
            (Color.red(color) + (255 - Color.red(color)) * clamped).roundToInt(),
            (Color.green(color) + (255 - Color.green(color)) * clamped).roundToInt(),
            (Color.blue(color) + (255 - Color.blue(color)) * clamped).roundToInt(),
        )
    }

    /**
     * Creates a new style object on each call from the current typefaces.
     */
    private fun sharedStyle(): SharedReportChartNativeStyle =
        SharedReportChartNativeStyle(regularTypeface, boldTypeface)

    /**
     * Reads the first configured locale. For ar, th, zh and ja it uses system sans-serif;
     * otherwise it uses the bundled Rubik faces. If a font resource cannot be loaded, it falls
     * back to sans-serif or a bold derived from the regular face.
     */
    private fun configureTypography(context: Context) {
        activeLocale = context.resources.configuration.locales[0] ?: Locale.getDefault()
        val usesNonLatinFallback = activeLocale.language in setOf("ar", "th", "zh", "ja")
        regularTypeface = if (usesNonLatinFallback) Typeface.create("sans-serif", Typeface.NORMAL) else ResourcesCompat.getFont(context, R.font.rubik_regular) ?: Typeface.SANS_SERIF
        boldTypeface = if (usesNonLatinFallback) Typeface.create("sans-serif", Typeface.BOLD) else ResourcesCompat.getFont(context, R.font.rubik_bold) ?: Typeface.create(regularTypeface, Typeface.BOLD)
    }

    /**
     * Uses the pattern d MMM yyyy  HH:mm with month names in activeLocale, then westernizes the
     * digits; SimpleDateFormat formats in the device's default time zone.
     */
    private fun formatDate(epochMs: Long): String =
        ReportLocalePolicy.westernizeDigits(
            SimpleDateFormat("d MMM yyyy  HH:mm", activeLocale).format(Date(epochMs)),
        )

    /**
     * Negative durations clamp to zero, and 125000 ms prints 02:05. Minutes are not wrapped into
     * hours, so 3725 s prints 62:05.
     */
    private fun formatDuration(milliseconds: Long): String { val seconds = milliseconds.coerceAtLeast(0L) / 1000L; return String.format(Locale.US, "%02d:%02d", seconds / 60L, seconds % 60L) }
    /**
     * Text paint using the shared typefaces; callers set alignment on the returned object.
     */
    private fun paint(size: Float, color: Int, bold: Boolean = false): Paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { this.color = color; textSize = size; typeface = if (bold) boldTypeface else regularTypeface }
    /**
     * Stroke paint with round caps and joins, so line ends and path corners draw rounded.
     */
    private fun stroke(color: Int, width: Float): Paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; this.color = color; strokeWidth = width; strokeCap = Paint.Cap.ROUND; strokeJoin = Paint.Join.ROUND }
    /**
     * Keeps the RGB of color and replaces its alpha, clamped to 0 to 255; an alpha of 25 gives
     * about ten percent opacity.
     */
    private fun alphaColor(color: Int, alpha: Int): Int = Color.argb(alpha.coerceIn(0, 255), Color.red(color), Color.green(color), Color.blue(color))

    /**
     * One row of the page-1 index list: label, description, raw index value, which the gauge
     * clamps to 0 to 100, and gauge colour.
     */
    private data class IndexItem(val label: String, val description: String, val value: Int, val color: Int)
}
