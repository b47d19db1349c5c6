/*
 * Draws a rhythmogram into a rectangle of an Android Canvas. It sizes text from the bounds height,
 * insets a plot area, and paints the background, grid, border, tick labels and an R-R caption.
 * Then it draws the trace as a polyline clipped to the plot. Ticks and points arrive as fractions
 * of the plot, so the presentation does all the data mapping and this code only scales them.
 */
package com.nortatra.biomatrixscan.report

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Typeface
import kotlin.math.max

object PdfRhythmogramRenderer {

    fun draw(
        canvas: Canvas,
        bounds: RectF,
        presentation: RhythmogramChartPresentation,
        style: SharedReportChartNativeStyle,
    ) {
        if (bounds.width() <= 0f || bounds.height() <= 0f) return
        // Text scale is 5.5% of the height, kept within 9..14. A 200-tall box gives 11, and the
        // margins below are multiples of it.
        val scale = (bounds.height() * 0.055f).coerceIn(9f, 14f)
        // The left margin is at least 52 so the y labels fit. With scale 11, 3.8 × 11 = 41.8, so
        // 52 applies.
        val plot = RectF(
            bounds.left + max(52f, scale * 3.8f),
            bounds.top + scale * 2.10f,
            bounds.right - 8f,
            bounds.bottom - scale * 2.00f,
        )
        if (plot.width() <= 0f || plot.height() <= 0f) return

        canvas.drawRect(plot, fill(SHARED_REPORT_PAPER_ARGB))
        // Each axis gets nine lines at eighths of the plot. Even steps, which are the edges,
        // quarters and centre, are drawn as major lines.
        for (step in 0..8) {
            val fraction = step / 8f
            val major = step % 2 == 0
            val gridPaint = stroke(
                if (major) SHARED_REPORT_GRID_MAJOR_ARGB else SHARED_REPORT_GRID_MINOR_ARGB,
                if (major) 1f else 0.65f,
            )
            val x = plot.left + plot.width() * fraction
            val y = plot.top + plot.height() * fraction
            canvas.drawLine(x, plot.top, x, plot.bottom, gridPaint)
            canvas.drawLine(plot.left, y, plot.right, y, gridPaint)
        }
        canvas.drawRect(
            plot,
            stroke(SHARED_REPORT_GRID_MAJOR_ARGB, 1f),
        )

        val tickPaint = text(scale, SHARED_REPORT_MUTED_ARGB, align = Paint.Align.CENTER, typeface = style.regularTypeface)
        presentation.xTicks.forEach { tick ->
            canvas.drawText(tick.label, plot.left + plot.width() * tick.positionFraction, plot.bottom + scale * 1.45f, tickPaint)
        }
        tickPaint.textAlign = Paint.Align.RIGHT
        presentation.yTicks.forEach { tick ->
            canvas.drawText(tick.label, plot.left - 8f, plot.top + plot.height() * tick.positionFraction + scale * 0.35f, tickPaint)
        }

        val labelPaint = text(scale * 1.05f, SHARED_REPORT_INK_ARGB, align = Paint.Align.LEFT, typeface = style.boldTypeface ?: style.regularTypeface)
        canvas.drawText("R-R", plot.left, bounds.top + scale * 1.25f, labelPaint)

        // Fewer than two points make no segment, so only the grid and labels appear.
        if (presentation.points.size < 2) return
        val path = Path()
        presentation.points.forEachIndexed { index, point ->
            val x = plot.left + point.xFraction.coerceIn(0f, 1f) * plot.width()
            // Y grows downward, so a yFraction of 0 is the top edge. Fractions outside 0..1 are
            // pinned to the border.
            val y = plot.top + point.yFraction.coerceIn(0f, 1f) * plot.height()
            if (index == 0) path.moveTo(x, y) else path.lineTo(x, y)
        }

        // Clipping keeps the trace stroke inside the plot border, and restore lifts the clip for
        // any later drawing. The stroke width is 0.8% of the height, within 1.4..2.8.
        canvas.save()
        canvas.clipRect(plot)
        canvas.drawPath(path, stroke(SHARED_REPORT_TRACE_ARGB, (bounds.height() * 0.008f).coerceIn(1.4f, 2.8f)))
        canvas.restore()
    }

    private fun text(size: Float, color: Int, align: Paint.Align, typeface: Typeface?): Paint =
        Paint(Paint.ANTI_ALIAS_FLAG).apply {
            textSize = size
            this.color = color
            textAlign = align
            this.typeface = typeface
        }

    private fun fill(color: Int): Paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { this.color = color }

    private fun stroke(color: Int, width: Float): Paint =
        Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            this.color = color
            strokeWidth = width
        }
}
