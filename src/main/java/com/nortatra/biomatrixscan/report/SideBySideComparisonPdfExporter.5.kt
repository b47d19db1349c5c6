package com.nortatra.biomatrixscan.report

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.pdf.PdfDocument
import android.text.Layout
import com.nortatra.biomatrixscan.R
import com.nortatra.biomatrixscan.signal.meridianActivityProfile
import kotlin.math.roundToInt

object SideBySideComparisonPdfExporter {
    /**
     * 595 by 842 points is the A4 page size at 72 points per inch; the 1240 by 1754 layout scaled
     * by Scale is about 595 by 841.6, so it fits the height.
     */
    private const val PageWidth = 595
    private const val PageHeight = 842
    // Scales the 1240-unit-wide layout down to the PDF page width.
    private const val Scale = PageWidth / 1240f

    private fun drawMeridianPage(
        context: Context,
        document: PdfDocument,
        report: ComparisonReportPresentation,
    ) {
        // Page number 9 is repeated for the chapter marker and the footer, so all three must
        // change together.
        val page = document.startPage(PdfDocument.PageInfo.Builder(PageWidth, PageHeight, 9).create())
        val canvas = page.canvas
        canvas.drawColor(android.graphics.Color.WHITE)
        // Scaling comes before any drawing, so every later coordinate is in 1240-unit layout space
        // rather than PDF points.
        canvas.scale(Scale, Scale)
        JournalPdfGraphics.backdrop(canvas, 1240f, 1754f)
        drawHeader(context, canvas, report)
        JournalPdfGraphics.chapter(context, canvas, 9, true, sharedStyle())
        sectionTitle(canvas, context.getString(R.string.meridian_chart), 245f)
        val top = 285f
        drawPairPanels(context, canvas, report, RectF(58f, top, 1182f, 1405f)) { session, bounds ->
            val profile = session.analysis.meridianActivityProfile()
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
        drawPairPanels(context, canvas, report, RectF(58f, 1485f, 1182f, 1645f)) { session, bounds ->
            val presentation = buildMeridianWheelPresentation(
                session.analysis.meridians,
                session.analysis.elements,
            )
            // getValue throws if a key is missing, so the presentation must hold all five element
            // keys below.
            val values = presentation.elementValues
            // Five elements in three columns give a row of three and a row of two.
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

    /**
     * Same open, decorate, draw and finish sequence as the meridian page, with the page number
     * passed through. finishPage must run before the next startPage, because PdfDocument allows
     * only one open page.
     */
    private inline fun withPage(
        context: Context,
        document: PdfDocument,
        report: ComparisonReportPresentation,
        number: Int,
        draw: (Canvas) -> Unit,
    ) {
        val page = document.startPage(PdfDocument.PageInfo.Builder(PageWidth, PageHeight, number).create())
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

    private fun drawPairPanels(
        context: Context,
        canvas: Canvas,
        report: ComparisonReportPresentation,
        bounds: RectF,
        draw: (MeasurementReportPresentation, RectF) -> Unit,
    ) {
        val gap = 22f
        // For bounds 58 to 1182 this gives (1124 - 22) / 2 = 551 units per panel; the right panel
        // ends exactly at bounds.right.
        val width = (bounds.width() - gap) / 2f
        val leftPanel = RectF(bounds.left, bounds.top, bounds.left + width, bounds.bottom)
        val rightPanel = RectF(leftPanel.right + gap, bounds.top, bounds.right, bounds.bottom)
        val rects = listOf(leftPanel, rightPanel)
        // Index 0 (before) takes the left rect and index 1 (after) the right, so this order sets
        // which side each session appears on.
        listOf(
            Triple(report.before, R.string.before_recording, 0xFF4F85C7.toInt()),
            Triple(report.after, R.string.after_recording, 0xFFC79A3C.toInt()),
        ).forEachIndexed { index, (session, title, color) ->
            val panel = rects[index]
            drawPanel(canvas, panel)
            val header = RectF(panel.left, panel.top, panel.right, panel.top + 48f)
            canvas.drawRoundRect(header, 8f, 8f, Paint(Paint.ANTI_ALIAS_FLAG).apply {
                this.color = alphaColor(color, 25)
            })
            // The title box spans 14 to 135 and the date box starts at 150, and maxLines = 1 on
            // both keeps them apart inside the 48-unit header.
            paragraph(
                canvas,
                context.getString(title),
                RectF(header.left + 14f, header.top + 11f, header.left + 135f, header.bottom - 5f),
                17f,
                color,
                bold = true,
                maxLines = 1,
            )
            paragraph(
                canvas,
                formatDate(session.measuredAtEpochMs),
                RectF(header.left + 150f, header.top + 12f, header.right - 14f, header.bottom - 5f),
                13f,
                0xFF243A33.toInt(),
                maxLines = 1,
                alignment = Layout.Alignment.ALIGN_OPPOSITE,
            )
            // Content is inset 13 units from the panel edges and starts 12 units below the header.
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

    private fun drawIntegralSession(
        context: Context,
        canvas: Canvas,
        session: MeasurementReportPresentation,
        bounds: RectF,
    ) {
        val metrics = listOf(
            context.getString(R.string.heart_rate) to "${session.heartRateBpm.roundToInt()} bpm",
            hrvQualityLabel(context, session.analysis) to "${session.reliabilityPercent.roundToInt()}%",
            context.getString(R.string.duration) to formatDuration(session.durationMs),
            context.getString(R.string.rr_intervals) to session.result.totalRr.toString(),
        )
        val metricBottom = bounds.top + 142f
        // Four metrics in two columns form a 2 by 2 grid within 142 units.
        drawMetricGrid(canvas, metrics, RectF(bounds.left, bounds.top, bounds.right, metricBottom), 2)
        val core = session.analysis.core
        val indices = listOf(
            IndexItem(context.getString(R.string.overall_condition), context.getString(R.string.overall_condition_description), core.fsi, 0xFFDC5C5C.toInt()),
            IndexItem(context.getString(R.string.body_balance), context.getString(R.string.body_balance_description), core.vri, 0xFF3F9854.toInt()),
            IndexItem(context.getString(R.string.nerve_hormone_balance), context.getString(R.string.nerve_hormone_balance_description), core.nri, 0xFF86632C.toInt()),
            IndexItem(context.getString(R.string.rhythm_stress_repair), context.getString(R.string.stress_recovery_description), core.psi, 0xFF9A4CC2.toInt()),
            IndexItem(context.getString(R.string.ability_to_adapt), context.getString(R.string.ability_to_adapt_description), core.api, 0xFF4F85C7.toInt()),
        )
        val rowTop = metricBottom + 24f
        // The height left below the grid is split evenly among the five indices.
        val rowHeight = (bounds.bottom - rowTop) / indices.size
        indices.forEachIndexed { index, item ->
            val row = RectF(bounds.left, rowTop + index * rowHeight, bounds.right, rowTop + (index + 1) * rowHeight)
            // Separators go only between rows, never above the first.
            if (index > 0) {
                canvas.drawLine(row.left, row.top, row.right, row.top, stroke(0x228C8580, 1f))
            }
            // The radius is capped at 43, which takes over once rowHeight exceeds about 134 (43 /
            // 0.32).
            drawSmallGauge(
                canvas,
                item.value,
                item.color,
                row.left + 54f,
                row.centerY(),
                minOf(43f, rowHeight * 0.32f),
            )
            paragraph(
                canvas,
                item.label,
                RectF(row.left + 112f, row.top + 30f, row.right - 10f, row.top + 70f),
                17f,
                0xFF243A33.toInt(),
                bold = true,
                maxLines = 2,
            )
            paragraph(
                canvas,
                item.description,
                RectF(row.left + 112f, row.top + 78f, row.right - 10f, row.bottom - 18f),
                13f,
                0xFF68736E.toInt(),
                maxLines = 4,
            )
        }
    }
}
