package com.nortatra.biomatrixscan.report

import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.text.Layout
import com.nortatra.biomatrixscan.R
import com.nortatra.biomatrixscan.signal.MeridianActivityState
import com.nortatra.biomatrixscan.signal.NamedScore
import com.nortatra.biomatrixscan.signal.meridianActivityProfile
import java.util.Locale
import kotlin.math.max

object SideBySideComparisonPdfExporter {
    private const val PAGE_WIDTH = 1240
    private const val PAGE_HEIGHT = 1754
    private const val MARGIN = 58f
    /**
     * 1240 − 2 × 58 = 1124 px of usable width. 1240×1754 is A4 at 150 dpi.
     */
    private const val CONTENT_WIDTH = PAGE_WIDTH - MARGIN * 2f

    private var activeLocale: Locale = Locale.getDefault()

    private fun drawMeridianActivity(
        context: Context,
        canvas: Canvas,
        session: MeasurementReportPresentation,
        bounds: RectF
    ) {
        val analysis = session.analysis
        val profile = meridianActivityProfile(analysis)
        val activeIndex = activeMeridianIndexAt(session.measuredAtEpochMs)
        // max(1, …) avoids dividing by zero when the profile has no channels; the loop then draws
        // nothing.
        val rowHeight = bounds.height() / max(1, profile.channels.size)

        profile.channels.forEachIndexed { index, channel ->
            val row = RectF(bounds.left, bounds.top + index * rowHeight, bounds.right, bounds.top + (index + 1) * rowHeight)
            // Only the row whose index equals the active meridian index is highlighted; if no
            // index matches, no row is.
            if (index == activeIndex) canvas.drawRoundRect(row, 7f, 7f, Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = alphaColor(0xFF86632C.toInt(), 38)
            })
            // Separators go on each row's top edge, so the first row gets none and the block has
            // no top line.
            if (index > 0) canvas.drawLine(row.left, row.top, row.right, row.top, stroke(0x228C8580, 1f))
            val color = when (channel.state) {
                MeridianActivityState.COLD -> 0xFF079CC4L.toInt()
                MeridianActivityState.BALANCED -> 0xFF3F9854L.toInt()
                MeridianActivityState.HEAT -> 0xFFE54736L.toInt()
            }
            paragraph(
                canvas,
                localizedScoreName(context, channel.name),
                RectF(row.left + 8f, row.top + 8f, row.left + 205f, row.bottom - 5f),
                12f,
                0xFF243A33.toInt(),
                true,
                2
            )
            val barBounds = RectF(row.left + 215f, row.centerY() - 8f, row.right - 62f, row.centerY() + 8f)
            canvas.drawRoundRect(barBounds, 8f, 8f, Paint(Paint.ANTI_ALIAS_FLAG).apply { this.color = 0xFFECE7DF.toInt() })
            // Fill width is proportional to the score out of 100: a 500 px bar at score 40 fills
            // 200 px.
            val fill = RectF(barBounds.left, barBounds.top, barBounds.left + barBounds.width() * channel.score / 100f, barBounds.bottom)
            canvas.drawRoundRect(fill, 8f, 8f, Paint(Paint.ANTI_ALIAS_FLAG).apply { this.color = color })
            canvas.drawText("${channel.score}%", row.right - 6f, row.centerY() + 6f, paint(12f, color, true).apply { textAlign = Paint.Align.RIGHT })
        }
    }

    private fun drawScoreRows(
        context: Context,
        canvas: Canvas,
        scores: List<NamedScore>,
        bounds: RectF,
        nervous: Boolean
    ) {
        // Returning on an empty list also keeps the row-height division below from dividing by
        // zero.
        if (scores.isEmpty()) return
        val bands = listOf("Delta", "Theta", "Alpha", "Beta", "Gamma")
        val rowHeight = bounds.height() / scores.size
        scores.forEachIndexed { index, score ->
            // Nervous-system rows are prefixed with their frequency band name.
            val label = if (nervous) {
                // Only the first five rows have a band name; any further row falls back to the
                // plain localized name.
                bands.getOrNull(index)?.let { "$it | ${localizedScoreName(context, score.name)}" }
                    ?: localizedScoreName(context, score.name)
            } else { localizedScoreName(context, score.name) }
            // The modulo cycles the spectrum colours when there are more rows than colours.
            val color = if (nervous) SHARED_NERVOUS_SPECTRUM_COLORS_ARGB[index % SHARED_NERVOUS_SPECTRUM_COLORS_ARGB.size] else 0xFF86632C.toInt()
            val centerY = bounds.top + index * rowHeight + rowHeight / 2f
            canvas.drawCircle(bounds.left + 6f, centerY, 5f, Paint(Paint.ANTI_ALIAS_FLAG).apply { this.color = color })
            paragraph(
                canvas,
                label,
                RectF(bounds.left + 17f, bounds.top + index * rowHeight + 2f, bounds.right - 55f, bounds.top + (index + 1) * rowHeight - 2f),
                11f,
                0xFF243A33.toInt(),
                true,
                2
            )
            canvas.drawText("${score.value}%", bounds.right, centerY + 5f, paint(11f, color, true).apply { textAlign = Paint.Align.RIGHT })
        }
    }

    private fun drawMetricGrid(
        canvas: Canvas,
        metrics: List<Pair<String, String>>,
        bounds: RectF,
        columns: Int
    ) {
        if (metrics.isEmpty()) return
        // Ceiling division, so a partly filled last row still gets a row: 5 metrics in 2 columns
        // give 3 rows. Columns must be above zero, or the integer division throws.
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
            if (column > 0) canvas.drawLine(cell.left, cell.top + 4f, cell.left, cell.bottom - 4f, stroke(0x228C8580, 1f))
            if (row > 0) canvas.drawLine(cell.left + 6f, cell.top, cell.right - 6f, cell.top, stroke(0x228C8580, 1f))
            // The label takes the upper 52% of the cell and the value starts at 53%, leaving a
            // small gap between them.
            paragraph(canvas, label, RectF(cell.left + 8f, cell.top + 5f, cell.right - 8f, cell.top + rowHeight * 0.52f), 11f, 0xFF68736E.toInt(), maxLines = 2)
            paragraph(canvas, value, RectF(cell.left + 8f, cell.top + rowHeight * 0.53f, cell.right - 8f, cell.bottom - 3f), 15f, 0xFF243A33.toInt(), true, 1)
        }
    }

    private fun drawEnergySummary(
        canvas: Canvas,
        label: String,
        value: Int,
        color: Int,
        bounds: RectF
    ) {
        canvas.drawCircle(bounds.left + 7f, bounds.top + 17f, 6f, Paint(Paint.ANTI_ALIAS_FLAG).apply { this.color = color })
        paragraph(canvas, label, RectF(bounds.left + 19f, bounds.top + 2f, bounds.right, bounds.top + 48f), 11f, 0xFF243A33.toInt(), true, 2)
        paragraph(canvas, "$value", RectF(bounds.left + 19f, bounds.top + 51f, bounds.right, bounds.bottom), 18f, color, true, 1)
    }

    private fun drawSmallGauge(canvas: Canvas, value: Int, color: Int, cx: Float, cy: Float, radius: Float) {
        // Clamping keeps the value arc inside its track and makes the printed percentage match the
        // arc.
        val safe = value.coerceIn(0, 100)
        val bounds = RectF(cx - radius, cy - radius, cx + radius, cy + radius)
        canvas.drawArc(bounds, 135f, 270f, false, stroke(alphaColor(color, 38), max(7f, radius * 0.22f)))
        // The sweep maps 0–100 onto the 270° track, so 100 fills it exactly and 50 sweeps 135°.
        // The track starts at 135°, the lower left, and opens at the bottom.
        canvas.drawArc(bounds, 135f, safe * 2.7f, false, stroke(color, max(7f, radius * 0.22f)))
        canvas.drawText("$safe%", cx, cy + radius * 0.18f, paint(max(12f, radius * 0.36f), 0xFF243A33.toInt(), true).apply {
            textAlign = Paint.Align.CENTER
        })
    }

    private fun drawChartGrid(canvas: Canvas, bounds: RectF, columns: Int, rows: Int) {
        canvas.drawRect(bounds, Paint().apply { color = Color.WHITE })
        // The inclusive range draws columns + 1 lines, so both outer edges get a line.
        for (x in 0..columns) {
            val px = bounds.left + bounds.width() * x / columns
            // Every fifth line is drawn darker and thicker as a major division.
            val major = x % 5 == 0
            canvas.drawLine(px, bounds.top, px, bounds.bottom, stroke(if (major) 0x44C79A3C else 0x22C79A3C, if (major) 1.1f else 0.7f))
        }
        for (y in 0..rows) {
            val py = bounds.top + bounds.height() * y / rows
            val major = y % 5 == 0
            canvas.drawLine(bounds.left, py, bounds.right, py, stroke(if (major) 0x44C79A3C else 0x22C79A3C, if (major) 1.1f else 0.7f))
        }
        // The border is drawn last so it sits over the grid lines' ends.
        canvas.drawRect(bounds, stroke(0x55C79A3C, 1f))
    }

    private fun drawHeader(context: Context, canvas: Canvas, report: ComparisonReportPresentation) {
        canvas.drawRect(0f, 0f, PAGE_WIDTH.toFloat(), 215f, Paint().apply { color = 0xFFF4ECDE.toInt() })
        // The title is uppercased with the report locale, not the device default, so
        // locale-specific casing follows the report language.
        paragraph(canvas, context.getString(R.string.before_after_comparison).uppercase(activeLocale), RectF(58f, 31f, 790f, 72f), 23f, 0xFF243A33.toInt(), true, 1)
        paragraph(canvas, context.getString(R.string.brand_wellness_journal), RectF(805f, 30f, 1182f, 62f), 15f, 0xFF86632C.toInt(), false, 1)
        paragraph(canvas, report.before.clientName, RectF(58f, 88f, 650f, 137f), 32f, 0xFF243A33.toInt(), true, 1)
        paragraph(canvas, context.getString(R.string.report_hybrid_note), RectF(58f, 150f, 650f, 195f), 12f, 0xFF68736E.toInt(), maxLines = 2)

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
        // The mixed-methods note is appended only when the two recordings report different HRV
        // methods.
        paragraph(
            canvas,
            "${beforeHrv} / ${afterHrv}${if (beforeHrv != afterHrv) " | ${context.getString(R.string.hrv_mixed_methods)}" else ""}",
            RectF(MARGIN, 191f, MARGIN + CONTENT_WIDTH, 214f),
            11f,
            0xFF68736E.toInt(),
            maxLines = 1
        )
        // This rule sits at y = 215, the bottom edge of the header band drawn above.
        canvas.drawLine(MARGIN, 215f, MARGIN + CONTENT_WIDTH, 215f, stroke(0xFF86632C.toInt(), 2f))
    }

    private fun drawHeaderSession(canvas: Canvas, label: String, date: String, color: Int, bounds: RectF) {
        canvas.drawRoundRect(bounds, 10f, 10f, Paint(Paint.ANTI_ALIAS_FLAG).apply { this.color = Color.WHITE })
        canvas.drawRoundRect(bounds, 10f, 10f, stroke(alphaColor(color, 135), 1.5f))
        canvas.drawRect(bounds.left, bounds.top, bounds.left + 7f, bounds.bottom, Paint().apply { this.color = color })
        paragraph(canvas, label, RectF(bounds.left + 17f, bounds.top + 11f, bounds.right - 9f, bounds.top + 43f), 16f, color, true, 1)
        paragraph(canvas, date, RectF(bounds.left + 17f, bounds.top + 51f, bounds.right - 9f, bounds.bottom - 8f), 13f, 0xFF243A33.toInt(), maxLines = 2)
    }

    private fun drawFooter(context: Context, canvas: Canvas, page: Int) {
        canvas.drawLine(58f, 1690f, 1182f, 1690f, stroke(0x338C8580, 1f))
        paragraph(canvas, context.getString(R.string.app_name), RectF(58f, 1704f, 500f, 1736f), 16f, 0xFF68736E.toInt(), maxLines = 1)
        paragraph(
            canvas,
            ReportLocalePolicy.westernizeDigits(context.getString(R.string.report_page_number, page, 12)),
            RectF(810f, 1704f, 1182f, 1736f),
            16f,
            0xFF68736E.toInt(),
            maxLines = 1,
            alignment = Layout.Alignment.ALIGN_OPPOSITE
        )
    }

    private fun drawWatermark(context: Context, canvas: Canvas) {
        // If the drawable cannot be decoded, the page is left without a watermark.
        val logo = BitmapFactory.decodeResource(context.resources, R.drawable.logo_brand) ?: return
        val watermarkWidth = 500f
        // The height is scaled to keep the logo's aspect ratio: a 1000×400 logo drawn 500 wide
        // gets 200 high.
        val watermarkHeight = logo.height * watermarkWidth / logo.width
        val centerX = PAGE_WIDTH / 2f
        val centerY = PAGE_HEIGHT / 2f
        val bounds = RectF(centerX - watermarkWidth / 2f, centerY - watermarkHeight / 2f, centerX + watermarkWidth / 2f, centerY + watermarkHeight / 2f)
        // Alpha 0x10 is 16/255, about 6% opacity, so the logo stays faint behind content.
        val watermarkPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { alpha = 0x10 }
        canvas.drawBitmap(logo, null, bounds, watermarkPaint)
    }

    private fun sectionTitle(canvas: Canvas, text: String, y: Float, size: Float = 24f) {
        // The box height of 1.55 × size, about 37 px at 24 px, gives room for the two allowed
        // lines only at smaller sizes.
        paragraph(canvas, text, RectF(MARGIN, y, MARGIN + CONTENT_WIDTH, y + size * 1.55f), size, 0xFF243A33.toInt(), true, 2)
    }

    private fun drawExplanation(canvas: Canvas, text: String, bounds: RectF, maxLines: Int) {
        drawPanel(canvas, bounds)
        paragraph(canvas, text, RectF(bounds.left + 15f, bounds.top + 13f, bounds.right - 15f, bounds.bottom - 11f), 14f, 0xFF243A33.toInt(), maxLines = maxLines)
    }
}
