package com.nortatra.biomatrixscan.report

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.pdf.PdfDocument
import android.text.Layout
import com.nortatra.biomatrixscan.R

// Lays out and draws the two side-by-side comparison pages (heart activity and spectrum),
// with the panels, section titles and labels they place on each page.
object SideBySideComparisonPdfExporter {
    /**
     * The before session is always drawn in blue on the left and the after session in amber on the
     * right, in every section on both pages.
     */
    private const val BLUE_BEFORE = 0xFF4F85C7.toInt()
    private const val AMBER_AFTER = 0xFFC79A3C.toInt()
    private const val DATE_INK = 0xFF243A33.toInt()

    private fun drawHeartActivityPage(context: Context, document: PdfDocument, report: ComparisonReportPresentation) {
        // Page 3 is 595 x 842 points, the A4 size in PostScript points. The 3 here must match the
        // numbers passed to chapter and drawFooter below.
        val pageInfo = PdfDocument.PageInfo.Builder(595, 842, 3).create()
        val page = document.startPage(pageInfo)
        val canvas = page.canvas
        canvas.drawColor(Color.WHITE)
        // Layout is done on a 1240 x 1754 grid and scaled down to the A4 page.
        canvas.scale(0.4798387f, 0.4798387f)
        // The scale 0.4798387 is 595 / 1240, so the 1240-wide grid fills the page width exactly
        // and 1754 maps to about 841.6, just inside 842. Every coordinate below is in grid units.
        JournalPdfGraphics.backdrop(canvas, 1240f, 1754f)
        drawHeader(context, canvas, report)
        JournalPdfGraphics.chapter(context, canvas, 3, true, sharedStyle())

        sectionTitle(canvas, context.getString(R.string.standard_hrv), 245f)
        val top = 285f
        val rows = RectF(58f, top, 1182f, 575f)
        val gap = 22f
        // Two equal cards split the 1124-wide row: (1124 - 22) / 2 = 551, so the left card spans
        // 58..609 and the right spans 631..1182.
        val cardWidth = (rows.width() - gap) / 2f
        val left = RectF(rows.left, rows.top, rows.left + cardWidth, rows.bottom)
        val right = RectF(left.right + gap, rows.top, rows.right, rows.bottom)
        // List order sets the layout. Index 0 is the before session and picks the before label, so
        // swapping the entries would mislabel the cards.
        listOf(
            Triple(report.before, left, BLUE_BEFORE),
            Triple(report.after, right, AMBER_AFTER),
        ).forEachIndexed { index, (session, bounds, color) ->
            drawPanel(canvas, bounds)
            val headerBand = RectF(bounds.left, bounds.top, bounds.right, bounds.top + 48f)
            // An alpha of 25 out of 255 gives a faint tint of the session colour behind the label
            // and date.
            val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { this.color = alphaColor(color, 25) }
            canvas.drawRoundRect(headerBand, 8f, 8f, paint)
            // The label box is 121 wide and one line tall. The date box starts 15 units after it,
            // so the two never overlap.
            paragraph(
                canvas,
                context.getString(if (index == 0) R.string.before_recording else R.string.after_recording),
                RectF(headerBand.left + 14f, headerBand.top + 11f, headerBand.left + 135f, headerBand.bottom - 5f),
                17f,
                color,
                true,
                1,
            )
            // ALIGN_OPPOSITE right-aligns the date against the band's inner edge for left-to-right
            // text.
            paragraph(
                canvas,
                formatDate(session.measuredAtEpochMs),
                RectF(headerBand.left + 150f, headerBand.top + 12f, headerBand.right - 14f, headerBand.bottom - 5f),
                13f,
                DATE_INK,
                lines = 1,
                alignment = Layout.Alignment.ALIGN_OPPOSITE,
            )
            // Content sits 12 below the band and 13 inside the other edges. For this 290-tall card
            // that leaves 290 - 48 - 12 - 13 = 217 for the metrics.
            drawHrvMetrics(context, canvas, session, RectF(bounds.left + 13f, headerBand.bottom + 12f, bounds.right - 13f, bounds.bottom - 13f))
        }

        // Each section title sits 40 units above its panels. Each pair of panels ends 45 units
        // above the next title: 575 to 620, 915 to 960, and 1285 to 1330.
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
            drawPanel(canvas, bounds)
            val headerBand = RectF(bounds.left, bounds.top, bounds.right, bounds.top + 48f)
            val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { this.color = alphaColor(color, 25) }
            canvas.drawRoundRect(headerBand, 8f, 8f, paint)
            paragraph(
                canvas,
                context.getString(if (index == 0) R.string.before_recording else R.string.after_recording),
                RectF(headerBand.left + 14f, headerBand.top + 11f, headerBand.left + 135f, headerBand.bottom - 5f),
                17f,
                color,
                true,
                1,
            )
            paragraph(
                canvas,
                formatDate(session.measuredAtEpochMs),
                RectF(headerBand.left + 150f, headerBand.top + 12f, headerBand.right - 14f, headerBand.bottom - 5f),
                13f,
                DATE_INK,
                lines = 1,
                alignment = Layout.Alignment.ALIGN_OPPOSITE,
            )
            val chartBounds = RectF(
                bounds.left + 13f,
                headerBand.bottom + 12f,
                bounds.right - 13f,
                bounds.bottom - 13f,
            )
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
            drawPanel(canvas, bounds)
            val headerBand = RectF(bounds.left, bounds.top, bounds.right, bounds.top + 48f)
            val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { this.color = alphaColor(color, 25) }
            canvas.drawRoundRect(headerBand, 8f, 8f, paint)
            paragraph(
                canvas,
                context.getString(if (index == 0) R.string.before_recording else R.string.after_recording),
                RectF(headerBand.left + 14f, headerBand.top + 11f, headerBand.left + 135f, headerBand.bottom - 5f),
                17f,
                color,
                true,
                1,
            )
            paragraph(
                canvas,
                formatDate(session.measuredAtEpochMs),
                RectF(headerBand.left + 150f, headerBand.top + 12f, headerBand.right - 14f, headerBand.bottom - 5f),
                13f,
                DATE_INK,
                lines = 1,
                alignment = Layout.Alignment.ALIGN_OPPOSITE,
            )
            val histogramBounds = RectF(
                bounds.left + 13f,
                headerBand.bottom + 12f,
                bounds.right - 13f,
                bounds.bottom - 13f,
            )
            drawHistogram(context, canvas, session, histogramBounds)
        }

        sectionTitle(canvas, context.getString(R.string.scatterogram), 1330f)
        val scatterTop = 1370f
        // The last row ends at 1645, leaving 109 units at the bottom of the 1754 grid.
        val scatterArea = RectF(58f, scatterTop, 1182f, 1645f)
        val scatterGap = 22f
        val scatterWidth = (scatterArea.width() - scatterGap) / 2f
        val scatterLeft = RectF(scatterArea.left, scatterArea.top, scatterArea.left + scatterWidth, scatterArea.bottom)
        val scatterRight = RectF(scatterLeft.right + scatterGap, scatterArea.top, scatterArea.right, scatterArea.bottom)
        listOf(
            Triple(report.before, scatterLeft, BLUE_BEFORE),
            Triple(report.after, scatterRight, AMBER_AFTER),
        ).forEachIndexed { index, (session, bounds, color) ->
            drawPanel(canvas, bounds)
            val headerBand = RectF(bounds.left, bounds.top, bounds.right, bounds.top + 48f)
            val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { this.color = alphaColor(color, 25) }
            canvas.drawRoundRect(headerBand, 8f, 8f, paint)
            paragraph(
                canvas,
                context.getString(if (index == 0) R.string.before_recording else R.string.after_recording),
                RectF(headerBand.left + 14f, headerBand.top + 11f, headerBand.left + 135f, headerBand.bottom - 5f),
                17f,
                color,
                true,
                1,
            )
            paragraph(
                canvas,
                formatDate(session.measuredAtEpochMs),
                RectF(headerBand.left + 150f, headerBand.top + 12f, headerBand.right - 14f, headerBand.bottom - 5f),
                13f,
                DATE_INK,
                lines = 1,
                alignment = Layout.Alignment.ALIGN_OPPOSITE,
            )
            val scatterBounds = RectF(
                bounds.left + 13f,
                headerBand.bottom + 12f,
                bounds.right - 13f,
                bounds.bottom - 13f,
            )
            drawScatter(context, canvas, session, scatterBounds)
        }

        drawFooter(context, canvas, 3)
        // PdfDocument allows only one open page at a time, so this must run before the next
        // startPage.
        document.finishPage(page)
    }

    private fun drawSpectrumPage(context: Context, document: PdfDocument, report: ComparisonReportPresentation) {
        // Same A4 size as page 3. The 4 here must match the chapter and footer numbers.
        val pageInfo = PdfDocument.PageInfo.Builder(595, 842, 4).create()
        val page = document.startPage(pageInfo)
        val canvas = page.canvas
        canvas.drawColor(Color.WHITE)
        canvas.scale(0.4798387f, 0.4798387f)
        JournalPdfGraphics.backdrop(canvas, 1240f, 1754f)
        drawHeader(context, canvas, report)
        JournalPdfGraphics.chapter(context, canvas, 4, true, sharedStyle())
        sectionTitle(canvas, context.getString(R.string.spectrum_diagram), 250f)
        val top = 292f
        // This page has only the spectrum section, so a single row 1218 units high holds both
        // cards.
        val rows = RectF(58f, top, 1182f, 1510f)
        val gap = 22f
        val cardWidth = (rows.width() - gap) / 2f
        val left = RectF(rows.left, rows.top, rows.left + cardWidth, rows.bottom)
        val right = RectF(left.right + gap, rows.top, rows.right, rows.bottom)
        listOf(
            Triple(report.before, left, BLUE_BEFORE),
            Triple(report.after, right, AMBER_AFTER),
        ).forEachIndexed { index, (session, bounds, color) ->
            drawPanel(canvas, bounds)
            val headerBand = RectF(bounds.left, bounds.top, bounds.right, bounds.top + 48f)
            val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { this.color = alphaColor(color, 25) }
            canvas.drawRoundRect(headerBand, 8f, 8f, paint)
            paragraph(
                canvas,
                context.getString(if (index == 0) R.string.before_recording else R.string.after_recording),
                RectF(headerBand.left + 14f, headerBand.top + 11f, headerBand.left + 135f, headerBand.bottom - 5f),
                17f,
                color,
                true,
                1,
            )
            paragraph(
                canvas,
                formatDate(session.measuredAtEpochMs),
                RectF(headerBand.left + 150f, headerBand.top + 12f, headerBand.right - 14f, headerBand.bottom - 5f),
                13f,
                DATE_INK,
                lines = 1,
                alignment = Layout.Alignment.ALIGN_OPPOSITE,
            )
            drawSpectrumSession(context, canvas, session, RectF(bounds.left + 13f, headerBand.bottom + 12f, bounds.right - 13f, bounds.bottom - 13f))
        }
        // The note box is 105 high and holds at most 4 lines. It fits between the cards ending at
        // 1510 and the 1645 bottom line that page 3 also uses.
        drawExplanation(canvas, context.getString(R.string.report_neutral_educational_note), RectF(58f, 1540f, 1182f, 1645f), maxLines = 4)
        drawFooter(context, canvas, 4)
        document.finishPage(page)
    }

}
