package com.nortatra.biomatrixscan.report

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.pdf.PdfDocument
import android.text.Layout
import com.nortatra.biomatrixscan.R

/**
 * Draws the before/after comparison pages. Layout works in 1240 x 1754 units, and each page puts
 * the before session on the left and the after session on the right.
 */
object SideBySideComparisonPdfExporter {

    // ============================================================
    // Page Layout
    // ============================================================

    private const val PageWidth = 1240
    /**
     * With the 0.4798387 scale, 1754 maps to about 841.6 points, which fits inside the 842-point
     * page height, as 1240 maps to 595.
     */
    private const val PageHeight = 1754
    private const val Margin = 58f
    /**
     * Each half column is (1240 - 2 x 58 - 22) / 2 = 551 units wide, so the left column spans 58
     * to 609 and the right spans 631 to 1182.
     */
    private const val ColumnGap = 22f

    // ============================================================
    // Page Builders
    // ============================================================

    private fun drawAgeForecastPage(
        context: Context,
        document: PdfDocument,
        report: ComparisonReportPresentation
    ) {
        // Page number 7 here must match the chapter and footer numbers passed below.
        val info = PdfDocument.PageInfo.Builder(595, 842, 7).create()
        val page = document.startPage(info)
        val canvas = page.canvas
        canvas.drawColor(Color.WHITE)
        // Scales the 1240 x 1754 layout down to the A4 page
        canvas.scale(0.4798387f, 0.4798387f)

        // The backdrop is drawn first so the header, chapter mark and panels layer over it.
        JournalPdfGraphics.backdrop(canvas, PageWidth.toFloat(), PageHeight.toFloat())
        drawHeader(context, canvas, report)
        JournalPdfGraphics.chapter(context, canvas, 7, true, sharedStyle())

        sectionTitle(canvas, context.getString(R.string.biological_age), 245f)
        val panelBounds = RectF(Margin, 285f, PageWidth - Margin, 805f)
        val panelWidth = (panelBounds.width() - ColumnGap) / 2f
        val leftPanel = RectF(panelBounds.left, panelBounds.top, panelBounds.left + panelWidth, panelBounds.bottom)
        val rightPanel = RectF(leftPanel.right + ColumnGap, panelBounds.top, panelBounds.right, panelBounds.bottom)
        // The hex literals exceed Int.MAX_VALUE and so are Long. toInt() keeps the ARGB bits as
        // the signed Int that Paint expects.
        val beforeColor = 0xFF4F85C7.toInt()
        val afterColor = 0xFFC79A3C.toInt()
        // Order matters: index 0 is taken as the before session, picking the before label, the
        // left column and the before color.
        listOf(
            Triple(report.before, leftPanel, beforeColor),
            Triple(report.after, rightPanel, afterColor)
        ).forEachIndexed { index, (session, bounds, color) ->
            drawPanel(canvas, bounds)
            // The 48-unit banner holds the label and the date, and the session content starts 12
            // units below it.
            val banner = RectF(bounds.left, bounds.top, bounds.right, bounds.top + 48f)
            canvas.drawRoundRect(banner, 8f, 8f, Paint(Paint.ANTI_ALIAS_FLAG).apply {
                this.color = alphaColor(color, 25)
            })
            // The label box is only 121 units wide and is held to one line, so longer translations
            // are limited by this width.
            paragraph(
                canvas,
                context.getString(if (index == 0) R.string.before_recording else R.string.after_recording),
                RectF(banner.left + 14f, banner.top + 11f, banner.left + 135f, banner.bottom - 5f),
                17f,
                color,
                strong = true,
                maxLines = 1
            )
            // The date starts 150 units in, clear of the label box, and is drawn at the far edge
            // of the box.
            paragraph(
                canvas,
                formatDate(session.measuredAtEpochMs),
                RectF(banner.left + 150f, banner.top + 12f, banner.right - 14f, banner.bottom - 5f),
                13f,
                0xFF243A33.toInt(),
                maxLines = 1,
                alignment = Layout.Alignment.ALIGN_OPPOSITE
            )
            // The content box is inset 13 units from the panel sides and bottom.
            drawAgeSession(context, canvas, session, RectF(bounds.left + 13f, banner.bottom + 12f, bounds.right - 13f, bounds.bottom - 13f))
        }

        sectionTitle(canvas, context.getString(R.string.daily_forecast), 850f)
        // The forecast panels stop at y = 1645, leaving the rest of the 1754-unit height below
        // them.
        val forecastBounds = RectF(Margin, 890f, PageWidth - Margin, 1645f)
        val forecastColumnWidth = (forecastBounds.width() - ColumnGap) / 2f
        val forecastLeft = RectF(forecastBounds.left, forecastBounds.top, forecastBounds.left + forecastColumnWidth, forecastBounds.bottom)
        val forecastRight = RectF(forecastLeft.right + ColumnGap, forecastBounds.top, forecastBounds.right, forecastBounds.bottom)
        listOf(
            Triple(report.before, forecastLeft, beforeColor),
            Triple(report.after, forecastRight, afterColor)
        ).forEachIndexed { index, (session, bounds, color) ->
            drawPanel(canvas, bounds)
            val banner = RectF(bounds.left, bounds.top, bounds.right, bounds.top + 48f)
            canvas.drawRoundRect(banner, 8f, 8f, Paint(Paint.ANTI_ALIAS_FLAG).apply {
                this.color = alphaColor(color, 25)
            })
            paragraph(
                canvas,
                context.getString(if (index == 0) R.string.before_recording else R.string.after_recording),
                RectF(banner.left + 14f, banner.top + 11f, banner.left + 135f, banner.bottom - 5f),
                17f,
                color,
                strong = true,
                maxLines = 1
            )
            paragraph(
                canvas,
                formatDate(session.measuredAtEpochMs),
                RectF(banner.left + 150f, banner.top + 12f, banner.right - 14f, banner.bottom - 5f),
                13f,
                0xFF243A33.toInt(),
                maxLines = 1,
                alignment = Layout.Alignment.ALIGN_OPPOSITE
            )
            // Same banner and inset rules as the biological age panels above, so the two rows line
            // up.
            drawForecastSession(context, canvas, session, RectF(bounds.left + 13f, banner.bottom + 12f, bounds.right - 13f, bounds.bottom - 13f))
        }

        // The footer must be drawn before finishPage, because the page canvas can't be drawn on
        // after that call.
        drawFooter(context, canvas, 7)
        // PdfDocument allows only one open page, so this page must be finished before the next
        // page is started.
        document.finishPage(page)
    }

    private fun drawAuraChakraPage(
        context: Context,
        document: PdfDocument,
        report: ComparisonReportPresentation
    ) {
        // Page number 8 here must match the chapter and footer numbers passed below.
        val info = PdfDocument.PageInfo.Builder(595, 842, 8).create()
        val page = document.startPage(info)
        val canvas = page.canvas
        canvas.drawColor(Color.WHITE)
        // Scales the 1240 x 1754 layout down to the A4 page
        canvas.scale(0.4798387f, 0.4798387f)

        JournalPdfGraphics.backdrop(canvas, PageWidth.toFloat(), PageHeight.toFloat())
        drawHeader(context, canvas, report)
        JournalPdfGraphics.chapter(context, canvas, 8, true, sharedStyle())

        sectionTitle(canvas, context.getString(R.string.aura_and_chakras), 240f)
        // This second title uses the smaller 20f size as a subheading under the aura and chakras
        // title.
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
            drawPanel(canvas, bounds)
            val banner = RectF(bounds.left, bounds.top, bounds.right, bounds.top + 48f)
            canvas.drawRoundRect(banner, 8f, 8f, Paint(Paint.ANTI_ALIAS_FLAG).apply {
                this.color = alphaColor(color, 25)
            })
            paragraph(
                canvas,
                context.getString(if (index == 0) R.string.before_recording else R.string.after_recording),
                RectF(banner.left + 14f, banner.top + 11f, banner.left + 135f, banner.bottom - 5f),
                17f,
                color,
                strong = true,
                maxLines = 1
            )
            paragraph(
                canvas,
                formatDate(session.measuredAtEpochMs),
                RectF(banner.left + 150f, banner.top + 12f, banner.right - 14f, banner.bottom - 5f),
                13f,
                0xFF243A33.toInt(),
                maxLines = 1,
                alignment = Layout.Alignment.ALIGN_OPPOSITE
            )
            drawAuraSession(context, canvas, session, RectF(bounds.left + 13f, banner.bottom + 12f, bounds.right - 13f, bounds.bottom - 13f))
        }

        sectionTitle(canvas, context.getString(R.string.chakra_activity_map), 920f)
        // The chakra panels share the forecast page's bottom edge of 1645.
        val chakraBounds = RectF(Margin, 960f, PageWidth - Margin, 1645f)
        val chakraColumnWidth = (chakraBounds.width() - ColumnGap) / 2f
        val chakraLeft = RectF(chakraBounds.left, chakraBounds.top, chakraBounds.left + chakraColumnWidth, chakraBounds.bottom)
        val chakraRight = RectF(chakraLeft.right + ColumnGap, chakraBounds.top, chakraBounds.right, chakraBounds.bottom)
        // Index 0 is again the before session and the left column.
        listOf(
            Triple(report.before, chakraLeft, beforeColor),
            Triple(report.after, chakraRight, afterColor)
        ).forEachIndexed { index, (session, bounds, color) ->
            drawPanel(canvas, bounds)
            val banner = RectF(bounds.left, bounds.top, bounds.right, bounds.top + 48f)
            canvas.drawRoundRect(banner, 8f, 8f, Paint(Paint.ANTI_ALIAS_FLAG).apply {
                this.color = alphaColor(color, 25)
            })
            paragraph(
                canvas,
                context.getString(if (index == 0) R.string.before_recording else R.string.after_recording),
                RectF(banner.left + 14f, banner.top + 11f, banner.left + 135f, banner.bottom - 5f),
                17f,
                color,
                strong = true,
                maxLines = 1
            )
            paragraph(
                canvas,
                formatDate(session.measuredAtEpochMs),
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

}
