/*
 * Draws the report charts onto an Android Canvas: a rhythmogram trace (single or paired), a
 * spectrum donut, a histogram, a scatter plot, a hexagon matrix and a stacked-band spectrum. Every
 * public method returns early on non-positive bounds, then derives its layout from the bounds,
 * mostly by paddings scaled to the bounds height. Most of them paint a paper-and-grid plot first,
 * then the data, then the tick labels over it. Presentation objects give positions as fractions of
 * the plot, with y measured down from the top. Paints are built fresh on each call, so no state is
 * kept between draws.
 */
package com.nortatra.biomatrixscan.report

import android.graphics.Canvas
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin

internal object SharedReportChartRenderer {
    /**
     * Draws a single R-R trace with its own inline grid, ticks and title, unlike the charts that
     * use drawSharedGrid and drawSharedAxes; grid and labels are drawn even when there are too few
     * points for a trace.
     */
    fun drawRhythmogram(
        canvas: Canvas,
        bounds: RectF,
        presentation: RhythmogramChartPresentation,
        style: SharedReportChartNativeStyle = SharedReportChartNativeStyle(),
    ) {
        if (bounds.width() <= 0f || bounds.height() <= 0f) return
        val axisSize = bounds.height()
        // Worked example: bounds 1000x400 give axisSize 400, padX min(200, 88) = 88, padTop 20,
        // padRight min(60, 20) = 20 and padBottom 64, leaving a 892x316 plot.
        val padX = minOf(bounds.width() * 0.20f, axisSize * 0.22f)
        val padTop = axisSize * 0.05f
        val padRight = minOf(bounds.width() * 0.06f, padTop)
        val padBottom = axisSize * 0.16f
        val plot = RectF(
            bounds.left + padX,
            bounds.top + padTop,
            bounds.right - padRight,
            bounds.bottom - padBottom,
        )
        // Very small bounds can make the paddings exceed the size, so an empty or inverted plot
        // stops drawing here.
        if (plot.width() <= 0f || plot.height() <= 0f) return

        val divisions = 8
        canvas.drawRect(plot, fillPaint(SHARED_REPORT_PAPER_ARGB))
        // Draws divisions + 1 lines each way, so the edges are included; even indices are major,
        // giving five major lines (1.6 px at axisSize 400) and four minor ones (1.0 px).
        for (index in 0..divisions) {
            val fraction = index.toFloat() / divisions
            val x = plot.left + plot.width() * fraction
            val y = plot.top + plot.height() * fraction
            val major = index % 2 == 0
            val paint = strokePaint(
                if (major) SHARED_REPORT_GRID_MAJOR_ARGB else SHARED_REPORT_GRID_MINOR_ARGB,
                if (major) axisSize * 0.004f else axisSize * 0.0025f,
            )
            canvas.drawLine(x, plot.top, x, plot.bottom, paint)
            canvas.drawLine(plot.left, y, plot.right, y, paint)
        }
        // The border is drawn over the grid's edge lines and never thinner than 0.8 px.
        canvas.drawRect(
            plot,
            strokePaint(
                SHARED_REPORT_GRID_MAJOR_ARGB,
                (axisSize * 0.0045f).coerceAtLeast(0.8f),
            ),
        )

        // Text size follows the top padding, kept between 10 and 34; at axisSize 400 it is 20.
        val axisTextSize = padTop.coerceIn(10f, 34f)
        val xAxisPaint = textPaint(
            size = axisTextSize,
            colorArgb = SHARED_REPORT_MUTED_ARGB,
            align = Paint.Align.CENTER,
            typeface = style.regularTypeface,
        )
        // Takes the higher of the two baselines so labels stay inside bounds; with bounds 400 high
        // and text size 20 this is min(bottom - 2, bottom - 37), i.e. 37 px above the bottom.
        val labelY = min(
            bounds.bottom - axisTextSize * 0.10f,
            plot.bottom + axisTextSize * 1.35f,
        )
        presentation.xTicks.forEach { tick ->
            val x = plot.left + plot.width() * tick.positionFraction.coerceIn(0f, 1f)
            canvas.drawText(tick.label, x, labelY, xAxisPaint)
        }
        // The same paint is reused for the y ticks, now right-aligned so each label ends 0.48 text
        // sizes left of the plot.
        xAxisPaint.textAlign = Paint.Align.RIGHT
        presentation.yTicks.forEach { tick ->
            val y = plot.top + plot.height() * tick.positionFraction.coerceIn(0f, 1f)
            canvas.drawText(
                tick.label,
                plot.left - axisTextSize * 0.48f,
                y + axisTextSize * 0.35f,
                xAxisPaint,
            )
        }
        // Uses the bold typeface when given; otherwise the regular one is used with bold = true.
        val rTypeface = style.boldTypeface ?: style.regularTypeface
        val rPaint = textPaint(
            size = axisTextSize * 1.12f,
            colorArgb = SHARED_REPORT_INK_ARGB,
            align = Paint.Align.LEFT,
            typeface = rTypeface,
            bold = style.boldTypeface == null,
        )
        canvas.drawText(
            "R-R",
            bounds.left + axisSize * 0.015f,
            bounds.top + axisTextSize * 1.25f,
            rPaint,
        )

        // Fewer than two points cannot form a line, so only the grid, ticks and title are drawn.
        if (presentation.points.size < 2) return
        val path = Path()
        presentation.points.forEachIndexed { index, point ->
            val x = plot.left + plot.width() * point.xFraction.coerceIn(0f, 1f)
            val y = plot.top + plot.height() * point.yFraction.coerceIn(0f, 1f)
            if (index == 0) path.moveTo(x, y) else path.lineTo(x, y)
        }
        // The clip keeps the round-capped stroke inside the plot; restore removes it so nothing
        // drawn afterwards on this canvas is clipped.
        canvas.save()
        canvas.clipRect(plot)
        val tracePaint = strokePaint(
            SHARED_REPORT_TRACE_ARGB,
            (axisSize * 0.006f).coerceIn(1.5f, 3.4f),
        )
        tracePaint.strokeCap = Paint.Cap.ROUND
        tracePaint.strokeJoin = Paint.Join.ROUND
        canvas.drawPath(path, tracePaint)
        canvas.restore()
    }

    /**
     * Overlays two R-R traces on one plot with the same layout as drawRhythmogram but the shared
     * 8x8 grid; the axes come from the before presentation only.
     */
    fun drawPairedRhythmogram(
        canvas: Canvas,
        bounds: RectF,
        before: RhythmogramChartPresentation,
        after: RhythmogramChartPresentation,
        beforeColorArgb: Int,
        afterColorArgb: Int,
        style: SharedReportChartNativeStyle = SharedReportChartNativeStyle(),
    ) {
        if (bounds.width() <= 0f || bounds.height() <= 0f) return
        val axisSize = bounds.height()
        val padX = minOf(bounds.width() * 0.20f, axisSize * 0.22f)
        val padTop = axisSize * 0.05f
        val padRight = minOf(bounds.width() * 0.06f, padTop)
        val padBottom = axisSize * 0.16f
        val plot = RectF(
            bounds.left + padX,
            bounds.top + padTop,
            bounds.right - padRight,
            bounds.bottom - padBottom,
        )
        // axisSize is passed as chart height, so grid stroke widths scale the same way as the
        // trace widths.
        drawSharedGrid(canvas, plot, horizontal = 8, vertical = 8, chartHeight = axisSize)
        // Tick labels sit outside the plot rectangle, as in the single-series chart;
        // both series share the ticks of the "before" presentation.
        val axisTextSize = padTop.coerceIn(10f, 34f)
        val axisPaint = textPaint(
            size = axisTextSize,
            colorArgb = SHARED_REPORT_MUTED_ARGB,
            align = Paint.Align.CENTER,
            typeface = style.regularTypeface,
        )
        before.xTicks.forEach { tick ->
            val x = plot.left + plot.width() * tick.positionFraction
            canvas.drawText(tick.label, x, plot.bottom + axisTextSize * 1.35f, axisPaint)
        }
        axisPaint.textAlign = Paint.Align.RIGHT
        before.yTicks.forEach { tick ->
            val y = plot.top + plot.height() * tick.positionFraction
            canvas.drawText(tick.label, plot.left - axisTextSize * 0.48f, y + axisTextSize * 0.35f, axisPaint)
        }
        // Order matters: the after series is drawn second and so lies on top where the traces
        // cross.
        drawSeries(canvas, plot, axisSize, before, beforeColorArgb)
        drawSeries(canvas, plot, axisSize, after, afterColorArgb)
    }

    /**
     * Builds a polyline from the point fractions and strokes it clipped to the plot, with width
     * 0.6% of axisSize held within 1.5 to 3.4 px.
     */
    private fun drawSeries(
        canvas: Canvas,
        plot: RectF,
        axisSize: Float,
        presentation: RhythmogramChartPresentation,
        colorArgb: Int,
    ) {
        if (presentation.points.size < 2) return
        val path = Path()
        presentation.points.forEachIndexed { index, point ->
            val x = plot.left + plot.width() * point.xFraction
            val y = plot.top + plot.height() * point.yFraction
            if (index == 0) path.moveTo(x, y) else path.lineTo(x, y)
        }
        canvas.save()
        canvas.clipRect(plot)
        canvas.drawPath(
            path,
            strokePaint(colorArgb, (axisSize * 0.006f).coerceIn(1.5f, 3.4f)),
        )
        canvas.restore()
    }

    /**
     * Draws the frequency bands as pie wedges, cuts a paper-coloured hole in the centre and writes
     * an optional value and a one- or two-line label inside it.
     */
    fun drawSpectrumDonut(
        canvas: Canvas,
        bounds: RectF,
        presentation: FrequencyBandChartPresentation,
        centerValue: String? = null,
        centerLabel: String? = null,
        style: SharedReportChartNativeStyle = SharedReportChartNativeStyle(),
    ) {
        if (bounds.width() <= 0f || bounds.height() <= 0f) return
        val size = min(bounds.width(), bounds.height())
        val outerDiameter = size * 0.88f
        val cx = bounds.centerX()
        val cy = bounds.centerY()
        val outer = RectF(
            cx - outerDiameter / 2f,
            cy - outerDiameter / 2f,
            cx + outerDiameter / 2f,
            cy + outerDiameter / 2f,
        )
        presentation.arcs.forEach { arc ->
            if (!(arc.sweepDegrees > 0f)) return@forEach
            // useCenter = true draws filled wedges from the centre; the hole drawn next turns them
            // into a ring.
            canvas.drawArc(outer, arc.startDegrees, arc.sweepDegrees, true, fillPaint(arc.colorArgb))
        }
        // Used as the hole's radius: with size 200 the outer diameter is 176 and the hole radius
        // 45.76.
        val inner = outerDiameter * 0.26f
        canvas.drawCircle(cx, cy, inner, fillPaint(SHARED_REPORT_PAPER_ARGB))
        canvas.drawCircle(
            cx,
            cy,
            inner,
            strokePaint(
                SHARED_REPORT_GRID_MAJOR_ARGB,
                (size * 0.009f).coerceIn(1.5f, 2.5f),
            ),
        )
        centerValue?.let { value ->
            canvas.drawText(
                value,
                cx,
                cy + size * 0.030f,
                textPaint(
                    size = size * 0.108f,
                    colorArgb = SHARED_REPORT_INK_ARGB,
                    align = Paint.Align.CENTER,
                    typeface = style.boldTypeface ?: style.regularTypeface,
                    bold = style.boldTypeface == null,
                ),
            )
        }
        centerLabel?.let { label ->
            // Split the label into at most two lines, at the word boundary that
            // best balances the lengths of both lines.
            val words = label.trim().split(Regex("\\s+")).filter { it.isNotBlank() }
            val lines: List<String> = when {
                // A single word, or a blank label, is drawn as given, untrimmed.
                words.size <= 1 -> listOf(label)
                else -> {
                    // Example: "Heart rate variability" scores 11 at i = 1 (5 vs 16 characters)
                    // and 1 at i = 2 (10 vs 11), so it splits after "rate"; on a tie minByOrNull
                    // keeps the first index.
                    val splitIndex = (1 until words.size).minByOrNull { i ->
                        val leftLen = words.take(i).joinToString(" ").length
                        val rightLen = words.drop(i).joinToString(" ").length
                        abs(leftLen - rightLen)
                    } ?: 1
                    listOf(
                        words.take(splitIndex).joinToString(" "),
                        words.drop(splitIndex).joinToString(" "),
                    )
                }
            }
            val maxWidth = inner * 1.72f
            // A factory rather than one paint, so shrinking the text size for one line does not
            // carry over to the next.
            val labelPaint = {
                textPaint(
                    size = size * 0.063f,
                    colorArgb = SHARED_REPORT_MUTED_ARGB,
                    align = Paint.Align.CENTER,
                    typeface = style.regularTypeface,
                )
            }
            val linePositions: List<Float> = when {
                lines.size == 1 -> listOf(cy + size * 0.133f)
                else -> listOf(cy + size * 0.102f, cy + size * 0.164f)
            }
            lines.forEachIndexed { i, line ->
                val paint = labelPaint()
                val width = paint.measureText(line)
                if (width > maxWidth) {
                    // Scales the text to fit but not below 3.8% of size: with size 200, maxWidth
                    // is 78.7; a 100 px line at 12.6 px text shrinks to about 9.9 px, with a floor
                    // of 7.6 px.
                    paint.textSize = (size * 0.063f * maxWidth / width).coerceAtLeast(size * 0.038f)
                }
                canvas.drawText(line, cx, linePositions[i], paint)
            }
        }
    }

    /**
     * Draws bins as bars over a grid of 9 by 6 cells, with tinted zones and dashed lines at the
     * two limit fractions and fixed x labels.
     */
    fun drawHistogram(
        canvas: Canvas,
        bounds: RectF,
        presentation: HistogramChartPresentation,
        style: SharedReportChartNativeStyle = SharedReportChartNativeStyle(),
    ) {
        if (bounds.width() <= 0f || bounds.height() <= 0f) return
        val padX = bounds.height() * 0.19f
        val padTop = bounds.height() * 0.04f
        val padRight = bounds.height() * 0.045f
        val padBottom = bounds.height() * 0.135f
        val plot = RectF(
            bounds.left + padX,
            bounds.top + padTop,
            bounds.right - padRight,
            bounds.bottom - padBottom,
        )
        drawSharedGrid(canvas, plot, horizontal = 9, vertical = 6, chartHeight = bounds.height())
        // Over the grid's paper, the area left of sx gets a red tint and the area right of px a
        // blue one; the limit fractions are not clamped.
        val sx = plot.left + presentation.sympatheticLimitFraction * plot.width()
        val px = plot.left + presentation.parasympatheticLimitFraction * plot.width()
        // Drawn before the bars so the bars cover the tint; the dashed limit lines are drawn after
        // the bars to stay visible.
        canvas.drawRect(plot.left, plot.top, sx, plot.bottom, fillPaint(0x16FF5555))
        canvas.drawRect(px, plot.top, plot.right, plot.bottom, fillPaint(0x145A85FF))
        // The floor of 1 keeps the division defined when every bin is empty, and barWidth likewise
        // divides by at least one bin.
        val maxPeak = presentation.peakCount.coerceAtLeast(1)
        val barWidth = plot.width() / presentation.bins.size.coerceAtLeast(1)
        presentation.bins.forEachIndexed { index, count ->
            val h = count.toFloat() / maxPeak * plot.height() * 0.86f
            // The 1 px inset on each side leaves a 2 px gap between neighbours; with a 540 px plot
            // and 18 bins, bar 0 spans from 1 to 29 px.
            val rect = RectF(
                plot.left + index * barWidth + 1f,
                plot.bottom - h,
                plot.left + (index + 1) * barWidth - 1f,
                plot.bottom,
            )
            canvas.drawRect(rect, fillPaint(0xFFC7AD84.toInt()))
            canvas.drawRect(rect, strokePaint(0x6B6A4B21, 0.8f))
        }
        // Dash pattern is 7 px drawn then 5 px skipped.
        val savedSympaticLine = strokePaint(0xC7FF5555.toInt(), 1.4f).apply {
            pathEffect = DashPathEffect(floatArrayOf(7f, 5f), 0f)
        }
        val savedParasympaticLine = strokePaint(0xC75A85FF.toInt(), 1.4f).apply {
            pathEffect = DashPathEffect(floatArrayOf(7f, 5f), 0f)
        }
        canvas.drawLine(sx, plot.top, sx, plot.bottom, savedSympaticLine)
        canvas.drawLine(px, plot.top, px, plot.bottom, savedParasympaticLine)
        val xLabels = listOf(
            0f to "0.4 s",
            0.22222222f to "0.6 s",
            0.44444445f to "0.8 s",
            0.6666667f to "1.0 s",
            0.8888889f to "1.2 s",
        )
        // Fraction 0 is the top of the plot, so the peak is labelled at the top and zero at the
        // bottom; the middle label uses integer division, so a peak of 7 reads 3.
        val yLabels = listOf(
            0f to maxPeak.toString(),
            0.5f to (maxPeak / 2).toString(),
            1f to "0",
        )
        drawSharedAxes(
            canvas = canvas,
            plot = plot,
            xTicks = xLabels,
            yTicks = yLabels,
            chartHeight = bounds.height(),
            style = style,
        )
    }

    /**
     * Plots each point against its neighbour on a 9x9 grid, with a dashed diagonal from
     * bottom-left to top-right and a thin tinted band along it.
     */
    fun drawScatter(
        canvas: Canvas,
        bounds: RectF,
        presentation: ScatterChartPresentation,
        style: SharedReportChartNativeStyle = SharedReportChartNativeStyle(),
    ) {
        if (bounds.width() <= 0f || bounds.height() <= 0f) return
        val padX = bounds.height() * 0.185f
        val padTop = bounds.height() * 0.035f
        val padRight = bounds.height() * 0.042f
        val padBottom = bounds.height() * 0.130f
        val plot = RectF(
            bounds.left + padX,
            bounds.top + padTop,
            bounds.right - padRight,
            bounds.bottom - padBottom,
        )
        drawSharedGrid(canvas, plot, horizontal = 9, vertical = 9, chartHeight = bounds.height())
        val identity = Path().apply {
            moveTo(plot.left, plot.bottom)
            lineTo(plot.right, plot.top)
        }
        val dashedLine = strokePaint(0x8FFF5555.toInt(), 1.4f).apply {
            pathEffect = DashPathEffect(floatArrayOf(7f, 5f), 0f)
        }
        canvas.drawPath(identity, dashedLine)
        val poincare = Path().apply {
            moveTo(plot.left, plot.bottom - 12f)
            lineTo(plot.right - 12f, plot.top)
            lineTo(plot.right, plot.top)
            lineTo(plot.left, plot.bottom)
            close()
        }
        canvas.drawPath(poincare, fillPaint(0x13C79A3C))
        // A 0.9 px paper-coloured dot inside each 2.5 px dot makes every point a small ring.
        presentation.visiblePoints.forEach { point ->
            val x = plot.left + plot.width() * point.xFraction
            val y = plot.top + plot.height() * point.yFraction
            canvas.drawCircle(x, y, 2.5f, fillPaint(SHARED_REPORT_TRACE_ARGB))
            canvas.drawCircle(x, y, 0.9f, fillPaint(SHARED_REPORT_PAPER_ARGB))
        }
        val xLabels = listOf(
            0f to "0.4 s",
            0.22222222f to "0.6 s",
            0.44444445f to "0.8 s",
            0.6666667f to "1.0 s",
            0.8888889f to "1.2 s",
        )
        // Flips the x fractions so values grow upward, e.g. (0.2222, "0.6 s") becomes (0.7778,
        // "0.6 s"); sorting only changes drawing order.
        val yLabels = xLabels.map { (fraction, label) -> (1f - fraction) to label }.sortedBy { it.first }
        drawSharedAxes(
            canvas = canvas,
            plot = plot,
            xTicks = xLabels,
            yTicks = yLabels,
            chartHeight = bounds.height(),
            style = style,
        )
        // The axis title sits 1 px above the bounds bottom, below the x tick labels at plot.bottom
        // + 1.35 text sizes.
        val axisLabelY = bounds.bottom - 1f
        canvas.drawText(
            "R-R(n)",
            plot.centerX(),
            axisLabelY,
            textPaint(
                size = bounds.height() * 0.048f,
                colorArgb = SHARED_REPORT_INK_ARGB,
                align = Paint.Align.CENTER,
                typeface = style.boldTypeface ?: style.regularTypeface,
                bold = style.boldTypeface == null,
            ),
        )
    }

    /**
     * Lays cells out row-major as an interlocking hexagon grid in a centred 180:105 box, then
     * draws a nine-hexagon colour scale between "0%" and "100%".
     */
    fun drawNeurodynamicMatrix(
        canvas: Canvas,
        bounds: RectF,
        presentation: NeurodynamicMatrixPresentation,
        style: SharedReportChartNativeStyle = SharedReportChartNativeStyle(),
    ) {
        if (bounds.width() <= 0f || bounds.height() <= 0f) return
        val aspectRatio = 180f / 105f
        // Fits the largest box of this ratio: bounds 400x200 give width min(400, 342.9) = 342.9
        // and height 200.
        val targetWidth = min(bounds.width(), bounds.height() * aspectRatio)
        val targetHeight = targetWidth / aspectRatio
        val plot = RectF(
            bounds.centerX() - targetWidth / 2f,
            bounds.centerY() - targetHeight / 2f,
            bounds.centerX() + targetWidth / 2f,
            bounds.centerY() + targetHeight / 2f,
        )
        // The extra half step leaves room for the half-column shift of odd rows; with 10 columns
        // and a 342.9 px box, stepX is 29.6, radius 14.2 and stepY 24.4.
        val stepX = (plot.width() - plot.width() * 0.094f) / (presentation.columns + 0.5f)
        val radius = stepX * 0.48f
        val stepY = radius * 1.72f
        val startX = plot.left + plot.width() * 0.039f + radius
        val startY = plot.top + plot.height() * 0.038f + radius
        // Odd rows are shifted by half a column to interlock the hexagons.
        presentation.cells.forEachIndexed { index, kind ->
            val row = index / presentation.columns
            val col = index % presentation.columns
            val x = startX + col * stepX + if (row % 2 == 1) stepX / 2f else 0f
            val y = startY + row * stepY
            val color = when (kind) {
                NeurodynamicCellClass.Normal -> 0xFF0AA9E8.toInt()
                NeurodynamicCellClass.Changed -> 0xFF8EEB32.toInt()
                NeurodynamicCellClass.Violation -> 0xFFF04444.toInt()
            }
            // Shrinking the radius by 0.8 px leaves a thin gap between neighbouring hexagons.
            drawHexagonNative(canvas, x, y, radius - 0.8f, color)
        }
        val labelY = plot.bottom - plot.height() * 0.076f
        val labelSize = plot.height() * 0.050f
        canvas.drawText(
            "0%",
            plot.left + plot.width() * 0.033f,
            labelY + labelSize * 0.35f,
            textPaint(labelSize, SHARED_REPORT_MUTED_ARGB, Paint.Align.LEFT, style.regularTypeface),
        )
        val zoneColors = intArrayOf(
            0xFFF04444.toInt(),
            0xFFFF5555.toInt(),
            0xFFFF8C32.toInt(),
            0xFFC79A3C.toInt(),
            0xFFD7E636.toInt(),
            0xFF3F9854.toInt(),
            0xFF31DFA0.toInt(),
            0xFF00FFFF.toInt(),
            0xFF0AA9E8.toInt(),
        )
        val scaleStartX = plot.left + plot.width() * 0.139f
        val scaleGap = plot.width() * 0.053f
        // The scale's hexagons share the baseline row of the "0%" and "100%" labels and are spaced
        // by 5.3% of the box width.
        zoneColors.forEachIndexed { index, color ->
            drawHexagonNative(canvas, scaleStartX + index * scaleGap, labelY, plot.width() * 0.0194f, color)
        }
        // Placed one gap past the last hexagon, which sits at index 8.
        canvas.drawText(
            "100%",
            scaleStartX + zoneColors.size * scaleGap,
            labelY + labelSize * 0.35f,
            textPaint(labelSize, SHARED_REPORT_MUTED_ARGB, Paint.Align.LEFT, style.regularTypeface),
        )
    }

    /**
     * Draws each band as a filled area under its point curve on a 10x4 grid; later bands are
     * painted over earlier ones.
     */
    fun drawNervousSpectrum(
        canvas: Canvas,
        bounds: RectF,
        presentation: NervousSpectrumChartPresentation,
        style: SharedReportChartNativeStyle = SharedReportChartNativeStyle(),
    ) {
        if (bounds.width() <= 0f || bounds.height() <= 0f) return
        val padX = bounds.height() * 0.168f
        val padTop = bounds.height() * 0.048f
        val padRight = bounds.height() * 0.040f
        val padBottom = bounds.height() * 0.124f
        val plot = RectF(
            bounds.left + padX,
            bounds.top + padTop,
            bounds.right - padRight,
            bounds.bottom - padBottom,
        )
        drawSharedGrid(canvas, plot, horizontal = 10, vertical = 4, chartHeight = bounds.height())
        presentation.bands.forEachIndexed { bandIndex, points ->
            if (points.isEmpty()) return@forEachIndexed
            val path = Path()
            // The polygon drops from the plot bottom at the first x, follows the points, returns
            // to the bottom at the last x and closes, so the area under the curve is filled.
            path.moveTo(plot.left + plot.width() * points.first().xFraction, plot.bottom)
            points.forEach { point ->
                path.lineTo(plot.left + plot.width() * point.xFraction, plot.top + plot.height() * point.yFraction)
            }
            path.lineTo(plot.left + plot.width() * points.last().xFraction, plot.bottom)
            path.close()
            val color = SHARED_NERVOUS_SPECTRUM_COLORS_ARGB[bandIndex]
            // Keeps the band's RGB and sets alpha to 0x9E, about 62% opacity; the outline uses the
            // original colour.
            canvas.drawPath(path, fillPaint((color and 0xFFFFFF) or 0x9E000000.toInt()))
            canvas.drawPath(path, strokePaint(color, 1.3f))
        }
        drawSharedAxes(canvas, plot, presentation.xTicks, presentation.yTicks, bounds.height(), style)
    }

    /**
     * Paints the paper background and an even split of vertical and horizontal lines, with even
     * indices major, all 0.3% of chart height wide.
     */
    private fun drawSharedGrid(
        canvas: Canvas,
        plot: RectF,
        horizontal: Int,
        vertical: Int,
        chartHeight: Float,
    ) {
        canvas.drawRect(plot, fillPaint(SHARED_REPORT_PAPER_ARGB))
        for (index in 0..horizontal) {
            val x = plot.left + plot.width() * index / horizontal
            canvas.drawLine(
                x,
                plot.top,
                x,
                plot.bottom,
                strokePaint(if (index % 2 == 0) SHARED_REPORT_GRID_MAJOR_ARGB else SHARED_REPORT_GRID_MINOR_ARGB, chartHeight * 0.003f),
            )
        }
        for (index in 0..vertical) {
            val y = plot.top + plot.height() * index / vertical
            canvas.drawLine(
                plot.left,
                y,
                plot.right,
                y,
                strokePaint(if (index % 2 == 0) SHARED_REPORT_GRID_MAJOR_ARGB else SHARED_REPORT_GRID_MINOR_ARGB, chartHeight * 0.003f),
            )
        }
        // The border is drawn last so every edge shows in the major colour at the thicker 0.4%
        // width.
        canvas.drawRect(plot, strokePaint(SHARED_REPORT_GRID_MAJOR_ARGB, chartHeight * 0.004f))
    }

    /**
     * Writes x labels centred below the plot and y labels right-aligned to its left, each at a
     * fraction of the plot size.
     */
    private fun drawSharedAxes(
        canvas: Canvas,
        plot: RectF,
        xTicks: List<Pair<Float, String>>,
        yTicks: List<Pair<Float, String>>,
        chartHeight: Float,
        style: SharedReportChartNativeStyle,
    ) {
        // Text is 4.7% of chart height but at least 9 px, e.g. 200 px gives 9.4 px.
        val axisTextSize = (chartHeight * 0.047f).coerceAtLeast(9f)
        val axisPaint = textPaint(axisTextSize, SHARED_REPORT_MUTED_ARGB, Paint.Align.CENTER, style.regularTypeface)
        xTicks.forEach { (fraction, label) ->
            val x = plot.left + plot.width() * fraction
            canvas.drawText(label, x, plot.bottom + axisTextSize * 1.35f, axisPaint)
        }
        axisPaint.textAlign = Paint.Align.RIGHT
        yTicks.forEach { (fraction, label) ->
            val y = plot.top + plot.height() * fraction
            // Adding 0.35 text sizes to the baseline roughly centres the label on its tick
            // vertically.
            canvas.drawText(label, plot.left - axisTextSize * 0.45f, y + axisTextSize * 0.35f, axisPaint)
        }
    }

    /**
     * Fills a pointy-top hexagon of the given circumradius and outlines it in the paper colour.
     */
    private fun drawHexagonNative(
        canvas: Canvas,
        x: Float,
        y: Float,
        radius: Float,
        color: Int,
    ) {
        val path = Path()
        (0..5).forEach { point ->
            val angle = point * Math.PI / 3.0 + -Math.PI / 2.0
            val px = x + cos(angle).toFloat() * radius
            val py = y + sin(angle).toFloat() * radius
            if (point == 0) path.moveTo(px, py) else path.lineTo(px, py)
        }
        path.close()
        canvas.drawPath(path, fillPaint(color))
        // The 0.8 px paper-coloured outline separates touching hexagons.
        canvas.drawPath(path, strokePaint(SHARED_REPORT_PAPER_ARGB, 0.8f))
    }
}
