/*
 * Draws two report charts onto an Android Canvas: a biological-versus-calendar age chart and a
 * daily forecast chart with a scan-time marker. Each draw method first derives an inner plot
 * rectangle from fractions of the given bounds. It then maps normalized points, whose x and y are
 * fractions of the plot, into pixel positions inside that plot. Stroke widths, radii and text
 * sizes are scaled from the bounds height, so the layout keeps its proportions at any size. Later
 * drawing calls paint over earlier ones, so the order of steps inside each method sets the
 * layering.
 */
package com.nortatra.biomatrixscan.report

import android.graphics.Canvas
import android.graphics.DashPathEffect
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Shader
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

/**
 * Has no fields, so each call builds its own Path, Paint and RectF objects and nothing carries
 * over between calls.
 */
object SharedAgeForecastRenderer {
    /**
     * Paints in layers: the rounded background, the grid and plot frame, the biological fill and
     * line, the calendar fill and line, the marker line, the calendar dot, the difference bubble,
     * the header titles and values, and the x tick labels.
     */
    fun drawBiologicalAge(
        canvas: Canvas,
        bounds: RectF,
        presentation: BiologicalAgeChartPresentation,
        labels: BiologicalAgeChartLabels,
        style: SharedReportChartNativeStyle = SharedReportChartNativeStyle()
    ) {
        // A zero or negative width or height draws nothing, so no inverted plot rectangle is ever
        // built.
        if (bounds.width() <= 0f || bounds.height() <= 0f) return

        // Only the Green tone gives the green stroke; every other tone falls back to the red
        // stroke.
        val chartTone = if (presentation.biologicalAgeTone == BiologicalAgeChartTone.Green) {
            0xFF009C21.toInt()
        } else {
            0xFFD82F38.toInt()
        }
        // The fill has the same hue family as the stroke but a 0x8A alpha, so grid lines and the
        // other curve stay visible through it.
        val chartFill = if (presentation.biologicalAgeTone == BiologicalAgeChartTone.Green) {
            0x8A66EE67.toInt()
        } else {
            0x8AF06A70.toInt()
        }
        canvas.drawRoundRect(
            bounds,
            bounds.height() * 0.025f,
            bounds.height() * 0.025f,
            ageFill(0xFFF6EFD9.toInt())
        )

        // The header takes the top 20.5% and the axis strip the bottom 9.5%, with 1.6% side
        // insets; for a 400-high bounds, the plot starts 82 below the top, ends 38 above the
        // bottom and is 280 tall.
        val headerHeight = bounds.height() * 0.205f
        val axisHeight = bounds.height() * 0.095f
        val plot = RectF(
            bounds.left + bounds.width() * 0.016f,
            bounds.top + headerHeight,
            bounds.right - bounds.width() * 0.016f,
            bounds.bottom - axisHeight
        )
        val minorGrid = ageStroke(0x397A88AC, bounds.height() * 0.002f)
        // The inclusive range 0..10 draws 11 lines, so both plot edges get a line along with the
        // tenths; rows use 0..4 for quarters.
        for (column in 0..10) {
            val x = plot.left + plot.width() * (column / 10f)
            canvas.drawLine(x, plot.top, x, plot.bottom, minorGrid)
        }
        for (row in 0..4) {
            val y = plot.top + plot.height() * (row / 4f)
            canvas.drawLine(plot.left, y, plot.right, y, minorGrid)
        }
        canvas.drawRect(plot, ageStroke(0x665A7650, bounds.height() * 0.0025f))

        val calendarColor = 0xFF006DFF.toInt()
        val calendarFill = 0x8659AFD5.toInt()
        // Each curve is built twice: the closed path is used only for the fill, and the open path
        // is stroked so the line doesn't trace the plot's bottom edge.
        val calendarPath = curvePath(plot, presentation.calendarCurve, closed = true)
        val bioPath = curvePath(plot, presentation.biologicalCurve, closed = true)
        // The biological layer goes down first, so where the curves overlap, the translucent
        // calendar fill tints over it.
        canvas.drawPath(bioPath, ageFill(chartFill))
        canvas.drawPath(
            curvePath(plot, presentation.biologicalCurve, closed = false),
            ageStroke(chartTone, bounds.height() * 0.007f)
        )
        canvas.drawPath(calendarPath, ageFill(calendarFill))
        canvas.drawPath(
            curvePath(plot, presentation.calendarCurve, closed = false),
            ageStroke(calendarColor, bounds.height() * 0.007f)
        )

        // calendarMarkerFraction is used without clamping, so the line lands at the same fraction
        // of the plot width, for example 0.5 at the plot's centre.
        val markerX = plot.left + plot.width() * presentation.calendarMarkerFraction
        canvas.drawLine(markerX, plot.top, markerX, plot.bottom, ageStroke(0x80748F42.toInt(), bounds.height() * 0.0032f))

        val calendarAnchor = agePoint(plot, presentation.calendarPoint)
        // A background-coloured disk 0.014 of the height wide sits under the 0.010 dot and leaves
        // a 0.004-high halo that sets the dot apart from the curves.
        canvas.drawCircle(calendarAnchor.first, calendarAnchor.second, bounds.height() * 0.014f, ageFill(0xFFF6EFD9.toInt()))
        canvas.drawCircle(calendarAnchor.first, calendarAnchor.second, bounds.height() * 0.010f, ageFill(calendarColor))

        val bubble = agePoint(plot, presentation.differenceBubblePoint)
        val bubbleRadius = bounds.height() * 0.055f
        canvas.drawCircle(bubble.first, bubble.second, bubbleRadius, ageFill(0xFFF6EFD9.toInt()))
        canvas.drawCircle(bubble.first, bubble.second, bubbleRadius, ageStroke(chartTone, bounds.height() * 0.006f))
        // Only positive differences get an explicit plus, so 3 shows as "+3", while 0 and -3 show
        // as "0" and "-3".
        val bubbleText = if (presentation.signedDifference > 0) {
            "+${presentation.signedDifference}"
        } else {
            presentation.signedDifference.toString()
        }
        // Bold is requested through the flag only when no bold typeface is supplied; otherwise the
        // bold typeface itself carries the weight.
        val bubblePaint = ageText(
            bounds.height() * 0.045f,
            if (presentation.biologicalAgeTone == BiologicalAgeChartTone.Red) chartTone else 0xFF171A14.toInt(),
            Paint.Align.CENTER,
            bold = style.boldTypeface == null,
            typeface = style.boldTypeface ?: style.regularTypeface
        )
        // Vertically centre the text on the bubble
        canvas.drawText(
            bubbleText,
            bubble.first,
            bubble.second - (bubblePaint.fontMetrics.ascent + bubblePaint.fontMetrics.descent) / 2f,
            bubblePaint
        )

        // The minimums matter for small charts: at a height of 200, 9 is raised to 11 and 12 is
        // raised to 14.
        val yearLabelSize = (bounds.height() * 0.045f).coerceAtLeast(11f)
        val yearValueSize = (bounds.height() * 0.060f).coerceAtLeast(14f)
        // The title baseline sits 1.16 label sizes below the top, and the value baseline sits 86%
        // of the way down the header.
        val ageHeaderTop = bounds.top + yearLabelSize * 1.16f
        val valueBaseline = bounds.top + headerHeight * 0.86f
        // Both titles get paints from fittedAgeText against 45% of the bounds width. The calendar
        // title is left-aligned from the left edge and the biological title right-aligned from the
        // right edge, so the two columns sit at opposite sides.
        val calendarTitlePaint = fittedAgeText(
            labels.calendarAgeLabel,
            yearLabelSize,
            bounds.width() * 0.45f,
            calendarColor,
            Paint.Align.LEFT,
            typeface = style.regularTypeface
        )
        val biologicalTitlePaint = fittedAgeText(
            labels.biologicalAgeLabel,
            yearLabelSize,
            bounds.width() * 0.45f,
            chartTone,
            Paint.Align.RIGHT,
            typeface = style.regularTypeface
        )
        canvas.drawText(
            labels.calendarAgeLabel,
            bounds.left + bounds.width() * 0.028f,
            ageHeaderTop,
            calendarTitlePaint
        )
        canvas.drawText(
            labels.biologicalAgeLabel,
            bounds.right - bounds.width() * 0.028f,
            ageHeaderTop,
            biologicalTitlePaint
        )
        // The values use ageText rather than fittedAgeText, so no width cap is given for them.
        canvas.drawText(
            labels.calendarAgeValue,
            bounds.left + bounds.width() * 0.028f,
            valueBaseline,
            ageText(yearValueSize, calendarColor, Paint.Align.LEFT, bold = style.boldTypeface == null, typeface = style.boldTypeface ?: style.regularTypeface)
        )
        canvas.drawText(
            labels.biologicalAgeValue,
            bounds.right - bounds.width() * 0.028f,
            valueBaseline,
            ageText(yearValueSize, chartTone, Paint.Align.RIGHT, bold = style.boldTypeface == null, typeface = style.boldTypeface ?: style.regularTypeface)
        )

        val scaleSize = (bounds.height() * 0.030f).coerceAtLeast(8f)
        val scalePaint = ageText(scaleSize, 0xFF5E6557.toInt(), Paint.Align.CENTER, typeface = style.regularTypeface)
        // Ticks are on a 0..100 scale, so tick 25 lands at a quarter of the plot width; when
        // xTickLabels is shorter than xTicks, getOrNull falls back to the number itself.
        presentation.xTicks.forEachIndexed { index, tick ->
            val x = plot.left + plot.width() * (tick / 100f)
            val label = labels.xTickLabels.getOrNull(index) ?: tick.toString()
            // The baseline sits a quarter of the text size above the bounds bottom, inside the
            // axis strip below the plot.
            canvas.drawText(label, x, bounds.bottom - scaleSize * 0.25f, scalePaint)
        }
    }

    /**
     * The first point starts the path with moveTo and each later point adds a straight lineTo; an
     * empty list returns an empty Path, and the closing step is skipped for it.
     */
    private fun curvePath(
        plot: RectF,
        points: List<NormalizedReportChartPoint>,
        closed: Boolean
    ): Path {
        val path = Path()
        points.forEachIndexed { index, point ->
            val x = plot.left + plot.width() * point.xFraction
            val y = plot.top + plot.height() * point.yFraction
            if (index == 0) path.moveTo(x, y) else path.lineTo(x, y)
        }
        // A closed path runs down to the plot's bottom edge so it can be filled
        if (closed && points.isNotEmpty()) {
            // The path goes to the bottom-right corner first, then the bottom-left, and close()
            // joins back to the first point, so the filled area spans the full plot width under
            // the curve.
            path.lineTo(plot.right, plot.bottom)
            path.lineTo(plot.left, plot.bottom)
            path.close()
        }
        return path
    }

    /**
     * Paints an optional panel, then a gradient plot with grid, sun arc and sun icon, then the
     * smoothed trajectory, the scan-time line and dot, the time badge, and the hour labels.
     */
    fun drawDailyForecast(
        canvas: Canvas,
        bounds: RectF,
        presentation: DailyForecastChartPresentation,
        scanTimeLabel: String,
        style: SharedReportChartNativeStyle = SharedReportChartNativeStyle(),
        drawPanel: Boolean = false
    ) {
        if (bounds.width() <= 0f || bounds.height() <= 0f) return
        if (drawPanel) {
            // The panel uses a fixed 11-pixel corner radius and a 1.2 stroke, unlike the
            // height-scaled sizes used elsewhere.
            canvas.drawRoundRect(bounds, 11f, 11f, ageFill(SHARED_REPORT_PAPER_ARGB))
            canvas.drawRoundRect(bounds, 11f, 11f, ageStroke(SHARED_REPORT_GRID_MAJOR_ARGB, 1.2f))
        }
        // The bottom inset of 16% of the height leaves room for the hour labels drawn below the
        // plot.
        val plot = RectF(
            bounds.left + bounds.width() * 0.018f,
            bounds.top + bounds.height() * 0.026f,
            bounds.right - bounds.width() * 0.018f,
            bounds.bottom - bounds.height() * 0.160f
        )
        // The gradient runs vertically from the plot top to its bottom, and CLAMP repeats the end
        // colours past those edges.
        val forecastBackground = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            shader = LinearGradient(
                plot.left,
                plot.top,
                plot.left,
                plot.bottom,
                0xFF078BFF.toInt(),
                0xFFDCEEFF.toInt(),
                Shader.TileMode.CLAMP
            )
        }
        canvas.drawRoundRect(plot, bounds.height() * 0.025f, bounds.height() * 0.025f, forecastBackground)
        val grid = ageStroke(0xA8FFFFFF.toInt(), bounds.height() * 0.002f)
        // Nine columns at eighths line up with the 0h to 24h labels drawn at the same fractions;
        // the row lines use a fainter 0x62 alpha than the 0xA8 columns.
        for (column in 0..8) {
            val x = plot.left + plot.width() * (column / 8f)
            canvas.drawLine(x, plot.top, x, plot.bottom, grid)
        }
        for (row in 0..4) {
            val y = plot.top + plot.height() * (row / 4f)
            canvas.drawLine(plot.left, y, plot.right, y, ageStroke(0x62FFFFFF, bounds.height() * 0.002f))
        }

        // Both ends sit 46% down and both control points sit 20% down, so at t = 0.5 the arc peaks
        // about 26.5% down and about 49% across.
        val sun = Path().apply {
            moveTo(plot.left, plot.top + plot.height() * 0.46f)
            cubicTo(
                plot.left + plot.width() * 0.28f,
                plot.top + plot.height() * 0.20f,
                plot.left + plot.width() * 0.70f,
                plot.top + plot.height() * 0.20f,
                plot.right,
                plot.top + plot.height() * 0.46f
            )
        }
        canvas.drawPath(sun, ageStroke(0xFFFFEE55.toInt(), bounds.height() * 0.005f))
        // The sun icon is centred horizontally at 23% down, just above the arc's peak.
        val horizon = plot.centerX() to plot.top + plot.height() * 0.230f
        val horizonRadius = bounds.height() * 0.026f
        canvas.drawCircle(horizon.first, horizon.second, horizonRadius, ageFill(0xEFFFFFFF.toInt()))
        canvas.drawCircle(horizon.first, horizon.second, horizonRadius * 0.82f, ageStroke(0xFFFFE545.toInt(), bounds.height() * 0.006f))
        // Twelve rays at 30 degree steps run from 1.25 to 1.62 radii, which leaves a gap between
        // each ray and the ringed disk.
        for (ray in 0 until 12) {
            val angle = ray * 2.0 * PI / 12.0
            val inner = horizonRadius * 1.25
            val outer = horizonRadius * 1.62
            canvas.drawLine(
                horizon.first + (cos(angle) * inner).toFloat(),
                horizon.second + (sin(angle) * inner).toFloat(),
                horizon.first + (cos(angle) * outer).toFloat(),
                horizon.second + (sin(angle) * outer).toFloat(),
                ageStroke(0xFFFFE545.toInt(), bounds.height() * 0.004f)
            )
        }

        fun plotPoint(point: NormalizedReportChartPoint): Pair<Float, Float> =
            plot.left + plot.width() * point.xFraction to plot.top + plot.height() * point.yFraction

        // Smooth the trajectory with horizontal-tangent cubic segments between points
        if (presentation.points.size >= 2) {
            val trajectory = Path()
            presentation.points.forEachIndexed { index, point ->
                val current = plotPoint(point)
                if (index == 0) {
                    trajectory.moveTo(current.first, current.second)
                } else {
                    val previous = plotPoint(presentation.points[index - 1])
                    // Both control points share the midpoint x, one at the previous y and one at
                    // the current y; for the points (100, 50) and (200, 80), the controls are
                    // (150, 50) and (150, 80).
                    val controlX = (previous.first + current.first) / 2f
                    trajectory.cubicTo(
                        controlX,
                        previous.second,
                        controlX,
                        current.second,
                        current.first,
                        current.second
                    )
                }
            }
            // Clipping to the plot keeps the thick strokes inside it, and save/restore drops the
            // clip before the scan line and badge are drawn.
            canvas.save()
            canvas.clipRect(plot)
            // A wide translucent stroke goes under a thinner opaque stroke of the same hue, which
            // forms a glow around the line.
            canvas.drawPath(trajectory, ageStroke(0x338C55FF, bounds.height() * 0.021f))
            canvas.drawPath(trajectory, ageStroke(0xFF8C55FF.toInt(), bounds.height() * 0.008f))
            canvas.restore()
        }

        // Clamping keeps the scan line inside the plot; a fraction of 1.4 puts it on the right
        // edge.
        val scanFraction = presentation.scanTimeFraction.coerceIn(0f, 1f)
        val scanX = plot.left + plot.width() * scanFraction
        val scanLine = ageStroke(0xFF6F341B.toInt(), bounds.height() * 0.006f).apply {
            pathEffect = DashPathEffect(
                floatArrayOf(bounds.height() * 0.026f, bounds.height() * 0.015f),
                0f
            )
        }
        // A wider white line goes under the dashed line so the dashes stand out against the
        // gradient.
        canvas.drawLine(scanX, plot.top, scanX, plot.bottom, ageStroke(0xDDFFFFFF.toInt(), bounds.height() * 0.012f))
        canvas.drawLine(scanX, plot.top, scanX, plot.bottom, scanLine)

        // The dot takes its x from scanX and only its y from the point returned by pointAt.
        val scanPoint = pointAt(presentation.points, presentation.scanTimeFraction)
        val scanDotY = plot.top + plot.height() * scanPoint.yFraction
        canvas.drawCircle(scanX, scanDotY, bounds.height() * 0.014f, ageFill(0xF5FFFFFF.toInt()))
        canvas.drawCircle(scanX, scanDotY, bounds.height() * 0.009f, ageFill(0xFF6F341B.toInt()))

        val scanText = "$scanTimeLabel ${presentation.scanTimeText}"
        val labelTextSize = (bounds.height() * 0.036f).coerceAtLeast(9f)
        val timeLabelPaint = fittedAgeText(
            scanText,
            labelTextSize,
            plot.width() * 0.42f,
            0xFFFFFFFF.toInt(),
            Paint.Align.CENTER,
            typeface = style.boldTypeface ?: style.regularTypeface,
            bold = style.boldTypeface == null
        )
        // Keep the badge inside the plot horizontally
        val badgePadding = timeLabelPaint.textSize * 0.55f
        val badgeHalfWidth = timeLabelPaint.measureText(scanText) / 2f + badgePadding
        // For a plot from 0 to 300 with a half-width of 40, a scanX of 10 moves the badge centre
        // to 40, and a scanX of 290 moves it to 260.
        val badgeCenterX = scanX.coerceIn(plot.left + badgeHalfWidth, plot.right - badgeHalfWidth)
        // The baseline sits 1.35 text sizes below the plot top, and the box runs from one text
        // size above the baseline to 0.52 of a text size below it.
        val badgeBaseline = plot.top + timeLabelPaint.textSize * 1.35f
        val badgeTop = badgeBaseline - timeLabelPaint.textSize
        val badgeBottom = badgeBaseline + timeLabelPaint.textSize * 0.52f
        canvas.drawRoundRect(
            RectF(badgeCenterX - badgeHalfWidth, badgeTop, badgeCenterX + badgeHalfWidth, badgeBottom),
            timeLabelPaint.textSize * 0.42f,
            timeLabelPaint.textSize * 0.42f,
            ageFill(0xD85A341F.toInt())
        )
        canvas.drawText(scanText, badgeCenterX, badgeBaseline, timeLabelPaint)

        val xAxisPaint = ageText(
            (bounds.height() * 0.034f).coerceAtLeast(9f),
            SHARED_REPORT_MUTED_ARGB,
            Paint.Align.CENTER,
            typeface = style.boldTypeface ?: style.regularTypeface,
            bold = style.boldTypeface == null
        )
        // Hour labels every 3 hours from 0h to 24h
        for (step in 0..8) {
            val x = plot.left + plot.width() * (step / 8f)
            // Each label is centred on its grid column, 1.45 text sizes below the plot bottom,
            // inside the strip left by the plot's bottom inset.
            canvas.drawText("${step * 3}h", x, plot.bottom + xAxisPaint.textSize * 1.45f, xAxisPaint)
        }
    }
}
