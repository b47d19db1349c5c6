package com.nortatra.biomatrixscan.report

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.graphics.pdf.PdfDocument
import android.text.Layout
import com.nortatra.biomatrixscan.R
import com.nortatra.biomatrixscan.data.local.MeasurementEntity
import com.nortatra.biomatrixscan.data.local.UserEntity
import java.io.File
import java.util.Locale

// Builds the side-by-side comparison PDF report for two measurements of one user.
object SideBySideComparisonPdfExporter {

private const val PAGE_WIDTH = 1240f
private const val PAGE_HEIGHT = 1754f
private const val MARGIN = 58f

private const val PEARL = 0xFFF4ECDE.toInt()
private const val GRAPHITE = 0xFF243A33.toInt()
private const val ASH = 0xFF68736E.toInt()
private const val PANEL = 0xFFFFFFFF.toInt()
private const val BLUE = 0xFF4F85C7.toInt()
private const val PURPLE = 0xFF9A4CC2.toInt()
private const val GOLD = 0xFF86632C.toInt()
private const val BROWN = 0xFF68736E.toInt()
private const val BEFORE_BLUE = 0xFF4F85C7.toInt()
private const val AFTER_GOLD = 0xFFC79A3C.toInt()
private const val RED = 0xFFDC5C5C.toInt()
private const val GREEN = 0xFF3F9854.toInt()
private const val EXPENDITURE_RED = 0xFFBC5545.toInt()
private const val ACCUMULATION_GREEN = 0xFF1A5B4C.toInt()

private const val FOOTER_TOP = 1690f
/**
 * Equals 595 / 1240, so the 1240-unit layout width fills the 595-point page; the 1754-unit height
 * becomes 1754 × 0.4798 ≈ 841.6, which fits the 842-point height.
 */
private const val PDF_CONTENT_SCALE = 0.4798387f

private const val PDF_PAGE_WIDTH = 595

private const val PDF_PAGE_HEIGHT = 842

private var regularTypeface: Typeface = Typeface.SANS_SERIF

private var boldTypeface: Typeface = Typeface.DEFAULT_BOLD

private var activeLocale: Locale = Locale.getDefault()

/**
 * The object holds mutable typeface and locale fields, so calls are serialized so that one
 * report's settings are not swapped mid-build by another call.
 */
@Synchronized
fun create(
    context: Context,
    user: UserEntity,
    first: MeasurementEntity,
    second: MeasurementEntity
): File {
    configureTypography(context)
    val report = buildComparisonReportPresentation(user, first, second)

    // The document is closed in finally, so it is released even when drawing, directory creation
    // or writing throws.
    val document = PdfDocument()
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
            val page = document.startPage(
                PdfDocument.PageInfo.Builder(
                    PDF_PAGE_WIDTH,
                    PDF_PAGE_HEIGHT,
                    pageNumber
                ).create()
            )
            val canvas = page.canvas
            // The fill runs before scaling; every later coordinate is in the 1240 × 1754 layout
            // units.
            canvas.drawColor(Color.WHITE)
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

        val cacheDirectory = File(context.cacheDir, "reports")
        // Fails only when the directory is absent and cannot be created; an existing directory is
        // reused.
        if (!cacheDirectory.exists() && !cacheDirectory.mkdirs()) {
            error("Unable to create report cache directory")
        }
        val file = File(cacheDirectory, comparisonReportFileName(user.fullName))
        // Writing must finish before the close in finally.
        file.outputStream().use(document::writeTo)
        return file
    } finally {
        document.close()
    }
}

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

    // The bottom stops at FOOTER_TOP - 45 = 1645, so the panels stay clear of the footer.
    val area = RectF(MARGIN, 292f, PAGE_WIDTH - MARGIN, FOOTER_TOP - 45f)
    // The 22-unit gutter is taken out before halving: (1124 - 22) / 2 = 551, so the right column
    // starts at 58 + 551 + 22 = 631.
    val columnWidth = (area.width() - 22f) / 2f
    val columns = listOf(
        RectF(area.left, area.top, area.left + columnWidth, area.bottom),
        RectF(area.left + columnWidth + 22f, area.top, area.right, area.bottom)
    )
    // Index 0 is always the before session in blue and index 1 the after session in gold; the
    // label choice below depends on this order.
    listOf(
        Triple(report.before, columns[0], BEFORE_BLUE),
        Triple(report.after, columns[1], AFTER_GOLD)
    ).forEachIndexed { index, (session, bounds, color) ->
        drawPanel(canvas, bounds)
        val header = RectF(bounds.left, bounds.top, bounds.right, bounds.top + 48f)
        canvas.drawRoundRect(header, 8f, 8f, Paint(Paint.ANTI_ALIAS_FLAG).apply {
            this.color = alphaColor(color, 25)
        })
        // The label box spans 121 units and the date starts 15 units past it, right-aligned on one
        // line, so the two do not overlap.
        paragraph(
            canvas,
            context.getString(if (index == 0) R.string.before_recording else R.string.after_recording),
            RectF(header.left + 14f, header.top + 11f, header.left + 135f, header.bottom - 5f),
            17f,
            color,
            true,
            1
        )
        paragraph(
            canvas,
            formatDate(session.measuredAtEpochMs),
            RectF(header.left + 150f, header.top + 12f, header.right - 14f, header.bottom - 5f),
            13f,
            GRAPHITE,
            maxLines = 1,
            align = Layout.Alignment.ALIGN_OPPOSITE
        )
        // The session body sits 12 units below the 48-unit header and is inset 13 units from the
        // panel edges.
        drawIntegralSession(context, canvas, session, RectF(bounds.left + 13f, header.bottom + 12f, bounds.right - 13f, bounds.bottom - 13f))
    }
    drawFooter(context, canvas, 1)
    document.finishPage(page)
}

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

    // The ECG panels end at 720, leaving room for the second section title at 775 and the change
    // panels from 817 down to 1645.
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
        drawPanel(canvas, area)
        val header = RectF(area.left, area.top, area.right, area.top + 48f)
        canvas.drawRoundRect(header, 8f, 8f, Paint(Paint.ANTI_ALIAS_FLAG).apply {
            this.color = alphaColor(color, 25)
        })
        paragraph(canvas, context.getString(if (index == 0) R.string.before_recording else R.string.after_recording), RectF(header.left + 14f, header.top + 11f, header.left + 135f, header.bottom - 5f), 17f, color, true, 1)
        paragraph(canvas, formatDate(session.measuredAtEpochMs), RectF(header.left + 150f, header.top + 12f, header.right - 14f, header.bottom - 5f), 13f, GRAPHITE, maxLines = 1, align = Layout.Alignment.ALIGN_OPPOSITE)
        drawEcgSession(context, canvas, session, RectF(area.left + 13f, header.bottom + 12f, area.right - 13f, area.bottom - 13f))
    }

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
        drawPanel(canvas, area)
        val header = RectF(area.left, area.top, area.right, area.top + 48f)
        canvas.drawRoundRect(header, 8f, 8f, Paint(Paint.ANTI_ALIAS_FLAG).apply {
            this.color = alphaColor(color, 25)
        })
        paragraph(canvas, context.getString(if (index == 0) R.string.before_recording else R.string.after_recording), RectF(header.left + 14f, header.top + 11f, header.left + 135f, header.bottom - 5f), 17f, color, true, 1)
        paragraph(canvas, formatDate(session.measuredAtEpochMs), RectF(header.left + 150f, header.top + 12f, header.right - 14f, header.bottom - 5f), 13f, GRAPHITE, maxLines = 1, align = Layout.Alignment.ALIGN_OPPOSITE)
        drawDynamicsSession(context, canvas, session, RectF(area.left + 13f, header.bottom + 12f, area.right - 13f, area.bottom - 13f))
    }
    drawFooter(context, canvas, 2)
    document.finishPage(page)
}

}
