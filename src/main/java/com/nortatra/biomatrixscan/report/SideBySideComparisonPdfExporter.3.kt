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
 * Draws the before/after comparison pages; on every page the earlier session fills the left column
 * and the later one the right.
 */
object SideBySideComparisonPdfExporter {
    /**
     * Page 5 holds the neurodynamic matrix and energy pyramid panels for both sessions.
     */
    private fun drawFunctionalOverviewPage(context: Context, document: PdfDocument, report: ComparisonReportPresentation) {
        // 595 x 842 points is A4. Page number 5 must match the numbers passed to chapter and
        // drawFooter below.
        val page = document.startPage(PdfDocument.PageInfo.Builder(595, 842, 5).create())
        val canvas = page.canvas
        // Filled before scaling, so the white covers the whole page and not just the grid.
        canvas.drawColor(Color.WHITE)
        // Content is laid out on a 1240 x 1754 grid and scaled down to the A4 page in points.
        val scale = 0.4798387f
        canvas.scale(scale, scale)
        JournalPdfGraphics.backdrop(canvas, 1240f, 1754f)
        drawHeader(context, canvas, report); JournalPdfGraphics.chapter(context, canvas, 5, true, sharedStyle())
        sectionTitle(canvas, context.getString(R.string.functional_state_graphics), 245f)
        sectionTitle(canvas, context.getString(R.string.neurodynamic_matrix), 300f, 20f)
        // Two equal columns with a 22 gap: (1124 - 22) / 2 = 551, so the left one spans 58..609
        // and the right one 631..1182.
        val nBase = RectF(58f, 338f, 1182f, 815f); val nGap = 22f; val nWidth = (nBase.width() - nGap) / 2f; val nLeft = RectF(nBase.left, nBase.top, nBase.left + nWidth, nBase.bottom); val nRight = RectF(nLeft.right + nGap, nBase.top, nBase.right, nBase.bottom)
        // Index 0 is the before session with the blue accent and index 1 is the after session with
        // gold. The 48-tall header is tinted at alpha 25 (255 * 0.10 truncated). The label box is
        // 121 wide, and the date box starts 150 in and is aligned to the opposite edge. Session
        // content sits 13 in from the sides and 12 below the header.
        listOf(Triple(report.before, nLeft, 0xFF4F85C7.toInt()), Triple(report.after, nRight, 0xFFC79A3C.toInt())).forEachIndexed { index, (session, bounds, accent) -> drawPanel(canvas, bounds); val header = RectF(bounds.left, bounds.top, bounds.right, bounds.top + 48f); canvas.drawRoundRect(header, 8f, 8f, Paint(Paint.ANTI_ALIAS_FLAG).apply { color = alphaColor(accent, (255 * 0.10f).toInt()) }); paragraph(canvas, context.getString(if (index == 0) R.string.before_recording else R.string.after_recording), RectF(header.left + 14f, header.top + 11f, header.left + 135f, header.bottom - 5f), 17f, accent, bold = true, maxLines = 1); paragraph(canvas, formatDate(session.measuredAtEpochMs), RectF(header.left + 150f, header.top + 12f, header.right - 14f, header.bottom - 5f), 13f, 0xFF243A33.toInt(), maxLines = 1, align = Layout.Alignment.ALIGN_OPPOSITE); drawNeurodynamicSession(context, canvas, session, RectF(bounds.left + 13f, header.bottom + 12f, bounds.right - 13f, bounds.bottom - 13f)) }
        sectionTitle(canvas, context.getString(R.string.energy_pyramid), 865f)
        // Reuses nGap so both sections on this page share the same column split.
        val eBase = RectF(58f, 907f, 1182f, 1645f); val eWidth = (eBase.width() - nGap) / 2f; val eLeft = RectF(eBase.left, eBase.top, eBase.left + eWidth, eBase.bottom); val eRight = RectF(eLeft.right + nGap, eBase.top, eBase.right, eBase.bottom)
        listOf(Triple(report.before, eLeft, 0xFF4F85C7.toInt()), Triple(report.after, eRight, 0xFFC79A3C.toInt())).forEachIndexed { index, (session, bounds, accent) -> drawPanel(canvas, bounds); val header = RectF(bounds.left, bounds.top, bounds.right, bounds.top + 48f); canvas.drawRoundRect(header, 8f, 8f, Paint(Paint.ANTI_ALIAS_FLAG).apply { color = alphaColor(accent, (255 * 0.10f).toInt()) }); paragraph(canvas, context.getString(if (index == 0) R.string.before_recording else R.string.after_recording), RectF(header.left + 14f, header.top + 11f, header.left + 135f, header.bottom - 5f), 17f, accent, bold = true, maxLines = 1); paragraph(canvas, formatDate(session.measuredAtEpochMs), RectF(header.left + 150f, header.top + 12f, header.right - 14f, header.bottom - 5f), 13f, 0xFF243A33.toInt(), maxLines = 1, align = Layout.Alignment.ALIGN_OPPOSITE); drawEnergySession(context, canvas, session, RectF(bounds.left + 13f, header.bottom + 12f, bounds.right - 13f, bounds.bottom - 13f)) }
        // PdfDocument allows only one open page, so this page must be finished before the next
        // startPage.
        drawFooter(context, canvas, 5); document.finishPage(page)
    }

    /**
     * Page 6 holds the mind, nervous system and circulation panels, laid out like page 5 with the
     * same header band, accents and insets.
     */
    private fun drawFunctionalDetailPage(context: Context, document: PdfDocument, report: ComparisonReportPresentation) {
        // Page number 6 is repeated in chapter and drawFooter and must stay in step.
        val page = document.startPage(PdfDocument.PageInfo.Builder(595, 842, 6).create())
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
        // Gives the same 551-wide columns as page 5, so the panels line up across pages.
        val mindWidth = (mindBase.width() - mindGap) / 2f
        val mindLeft = RectF(mindBase.left, mindBase.top, mindBase.left + mindWidth, mindBase.bottom)
        val mindRight = RectF(mindLeft.right + mindGap, mindBase.top, mindBase.right, mindBase.bottom)
        listOf(Triple(report.before, mindLeft, 0xFF4F85C7.toInt()), Triple(report.after, mindRight, 0xFFC79A3C.toInt())).forEachIndexed { index, (session, bounds, accent) ->
            drawPanel(canvas, bounds)
            val header = RectF(bounds.left, bounds.top, bounds.right, bounds.top + 48f)
            canvas.drawRoundRect(header, 8f, 8f, Paint(Paint.ANTI_ALIAS_FLAG).apply { color = alphaColor(accent, (255 * 0.10f).toInt()) })
            paragraph(canvas, context.getString(if (index == 0) R.string.before_recording else R.string.after_recording), RectF(header.left + 14f, header.top + 11f, header.left + 135f, header.bottom - 5f), 17f, accent, bold = true, maxLines = 1)
            paragraph(canvas, formatDate(session.measuredAtEpochMs), RectF(header.left + 150f, header.top + 12f, header.right - 14f, header.bottom - 5f), 13f, 0xFF243A33.toInt(), maxLines = 1, align = Layout.Alignment.ALIGN_OPPOSITE)
            drawMindSession(context, canvas, session, RectF(bounds.left + 13f, header.bottom + 12f, bounds.right - 13f, bounds.bottom - 13f))
        }

        sectionTitle(canvas, context.getString(R.string.nervous_system_patterns), 705f)
        val nervousBase = RectF(58f, 745f, 1182f, 1085f)
        val nervousGap = 22f
        val nervousWidth = (nervousBase.width() - nervousGap) / 2f
        val nervousLeft = RectF(nervousBase.left, nervousBase.top, nervousBase.left + nervousWidth, nervousBase.bottom)
        val nervousRight = RectF(nervousLeft.right + nervousGap, nervousBase.top, nervousBase.right, nervousBase.bottom)
        listOf(Triple(report.before, nervousLeft, 0xFF4F85C7.toInt()), Triple(report.after, nervousRight, 0xFFC79A3C.toInt())).forEachIndexed { index, (session, bounds, accent) ->
            drawPanel(canvas, bounds)
            val header = RectF(bounds.left, bounds.top, bounds.right, bounds.top + 48f)
            canvas.drawRoundRect(header, 8f, 8f, Paint(Paint.ANTI_ALIAS_FLAG).apply { color = alphaColor(accent, (255 * 0.10f).toInt()) })
            paragraph(canvas, context.getString(if (index == 0) R.string.before_recording else R.string.after_recording), RectF(header.left + 14f, header.top + 11f, header.left + 135f, header.bottom - 5f), 17f, accent, bold = true, maxLines = 1)
            paragraph(canvas, formatDate(session.measuredAtEpochMs), RectF(header.left + 150f, header.top + 12f, header.right - 14f, header.bottom - 5f), 13f, 0xFF243A33.toInt(), maxLines = 1, align = Layout.Alignment.ALIGN_OPPOSITE)
            drawNervousSession(context, canvas, session, RectF(bounds.left + 13f, header.bottom + 12f, bounds.right - 13f, bounds.bottom - 13f))
        }

        sectionTitle(canvas, context.getString(R.string.circulation_regulation), 1130f)
        // The last section on both pages ends at y = 1645.
        val cvrBase = RectF(58f, 1170f, 1182f, 1645f)
        val cvrGap = 22f
        val cvrWidth = (cvrBase.width() - cvrGap) / 2f
        val cvrLeft = RectF(cvrBase.left, cvrBase.top, cvrBase.left + cvrWidth, cvrBase.bottom)
        val cvrRight = RectF(cvrLeft.right + cvrGap, cvrBase.top, cvrBase.right, cvrBase.bottom)
        listOf(Triple(report.before, cvrLeft, 0xFF4F85C7.toInt()), Triple(report.after, cvrRight, 0xFFC79A3C.toInt())).forEachIndexed { index, (session, bounds, accent) ->
            drawPanel(canvas, bounds)
            val header = RectF(bounds.left, bounds.top, bounds.right, bounds.top + 48f)
            canvas.drawRoundRect(header, 8f, 8f, Paint(Paint.ANTI_ALIAS_FLAG).apply { color = alphaColor(accent, (255 * 0.10f).toInt()) })
            paragraph(canvas, context.getString(if (index == 0) R.string.before_recording else R.string.after_recording), RectF(header.left + 14f, header.top + 11f, header.left + 135f, header.bottom - 5f), 17f, accent, bold = true, maxLines = 1)
            paragraph(canvas, formatDate(session.measuredAtEpochMs), RectF(header.left + 150f, header.top + 12f, header.right - 14f, header.bottom - 5f), 13f, 0xFF243A33.toInt(), maxLines = 1, align = Layout.Alignment.ALIGN_OPPOSITE)
            drawCvrSession(context, canvas, session, RectF(bounds.left + 13f, header.bottom + 12f, bounds.right - 13f, bounds.bottom - 13f))
        }

        drawFooter(context, canvas, 6)
        // PdfDocument allows only one open page, so this page must be finished before another is
        // started.
        document.finishPage(page)
    }

}
