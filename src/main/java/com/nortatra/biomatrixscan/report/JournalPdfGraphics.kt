/*
 * Draws the report's PDF artwork onto an Android Canvas: a tinted page backdrop, a chapter
 * heading, a biological-age dial, an energy ribbon, a daily forecast line chart and a grid of
 * meridian cards. Each chart function takes a target rectangle and a presentation object, turns
 * the fractions and angles that helper functions in the ui package compute into canvas
 * coordinates, and draws with new Paint objects from font, fill and stroke. Wrapped text goes
 * through text and paragraph, which shrink the font until a StaticLayout fits its rectangle.
 * Canvas save and restore pairs keep clips and translations local to the drawing that needs them.
 */
package com.nortatra.biomatrixscan.report

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Shader
import android.text.Layout
import android.text.StaticLayout
import android.text.TextDirectionHeuristics
import android.text.TextPaint
import com.nortatra.biomatrixscan.R
import com.nortatra.biomatrixscan.signal.MeridianActivityBand
import com.nortatra.biomatrixscan.signal.MeridianActivityProfile
import com.nortatra.biomatrixscan.ui.biologicalAgeDialSweep
import com.nortatra.biomatrixscan.ui.energyRibbonGeometry
import com.nortatra.biomatrixscan.ui.forecastTimelineScanPoint
import com.nortatra.biomatrixscan.ui.meridianIsScanHighlighted
import com.nortatra.biomatrixscan.ui.meridianRibbonFill
import java.util.Locale
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin

object JournalPdfGraphics {
    /**
     * Colours are ARGB ints; the hex literals are too large for Int, so toInt() keeps the bit
     * pattern, including the opaque 0xFF alpha byte.
     */
    const val INK = 0xFF243A33.toInt()
    const val GOLD = 0xFF86632C.toInt()
    const val SAGE = 0xFFEAF0E9.toInt()
    const val LINE = 0xFFE2E7DF.toInt()
    const val GREEN = 0xFF1A5B4C.toInt()
    const val RED = 0xFFBC5545.toInt()
    const val BLUE = 0xFF1B4367.toInt()

    /**
     * Paints the page white, lays a three-tone gradient diagonally from the top-left to the
     * bottom-right corner over it, then draws four faint curves down the right edge.
     */
    fun backdrop(canvas: Canvas, width: Float, height: Float) {
        canvas.drawColor(Color.WHITE)
        val wash = Paint()
        wash.shader = LinearGradient(
            0f,
            0f,
            width,
            height,
            intArrayOf(Color.WHITE, 0xFFF9F8F3.toInt(), 0xFFF0F4EF.toInt()),
            null,
            Shader.TileMode.CLAMP
        )
        canvas.drawRect(0f, 0f, width, height, wash)
        repeat(4) { index ->
            val path = Path()
            // Each curve starts 45 units further right than the one before; with width 1000 the
            // starts are 900, 945, 990 and 1035, so the later curves begin past the edge and only
            // their leftward bulges show.
            val originX = width * 0.9f + index * 45f
            path.moveTo(originX, 0f)
            path.cubicTo(
                originX - 230f,
                height * 0.35f,
                originX + 140f,
                height * 0.48f,
                originX - 80f,
                height * 0.7f
            )
            path.cubicTo(
                originX - 170f,
                height * 0.86f,
                originX + 80f,
                height * 0.95f,
                originX + 30f,
                height
            )
            // The literal fits in an Int without toInt(); its alpha byte is 0x14 and its colour
            // bytes match GOLD, so the lines are faint.
            canvas.drawPath(path, stroke(0x1486632C, 1f))
        }
    }

    fun chapter(
        context: Context,
        canvas: Canvas,
        number: Int,
        comparison: Boolean,
        style: SharedReportChartNativeStyle
    ) {
        // Chapters past the last chart page fall back to the reading guide title.
        val resource = if (number > (if (comparison) 9 else 8)) {
            // Comparison reports allow chapters up to 9 and plain reports up to 8 before switching
            // to the guide title.
            R.string.wellness_reading_guide
        } else {
            when (number) {
                1 -> R.string.wellness_summary
                2, 3 -> R.string.wellness_rhythm
                // Comparison reports spread rhythm over one more page, so chapter 4 is still
                // rhythm there but balance otherwise, and chapter 7 shifts the same way.
                4 -> if (comparison) R.string.wellness_rhythm else R.string.wellness_balance
                5, 6 -> R.string.wellness_balance
                7 -> if (comparison) R.string.wellness_balance else R.string.wellness_energy
                else -> R.string.wellness_energy
            }
        }
        // The heading uses fixed coordinates whatever the canvas size and sits 10 units higher on
        // comparison pages.
        val top = if (comparison) 218f else 228f
        text(context, canvas, context.getString(resource), RectF(58f, top, 1182f, top + 22f), 13f, GOLD, style, true)
    }

    fun age(
        canvas: Canvas,
        bounds: RectF,
        presentation: BiologicalAgeChartPresentation,
        labels: BiologicalAgeChartLabels,
        style: SharedReportChartNativeStyle
    ) {
        // The bottom 78 units are kept for the two label columns; bounds of 400 by 500 give a
        // diameter of min(400, 422) = 400. If nothing is left, nothing is drawn.
        val diameter = minOf(bounds.width(), bounds.height() - 78f)
        if (diameter <= 0f) return
        val centerX = bounds.centerX()
        // The dial is aligned to the top of bounds, not centred vertically.
        val centerY = bounds.top + diameter / 2f
        val toneColor = if (presentation.biologicalAgeTone == BiologicalAgeChartTone.Red) RED else GREEN
        // Converts polar to canvas coordinates; the canvas y axis points down, so angles grow
        // clockwise and 135° lies at the lower left.
        fun point(radius: Float, degrees: Float): Pair<Float, Float> {
            val radians = Math.toRadians(degrees.toDouble())
            return centerX + radius * cos(radians).toFloat() to centerY + radius * sin(radians).toFloat()
        }
        canvas.drawCircle(centerX, centerY, diameter * 0.23f, fill(SAGE))
        // The 21 ticks, 13.5° apart, span 20 × 13.5 = 270°, from 135° to 405°, matching the arcs
        // drawn by ring.
        repeat(21) { mark ->
            val angle = 135f + mark * 13.5f
            val from = point(diameter * 0.40f, angle)
            val to = point(diameter * 0.42f, angle)
            canvas.drawLine(from.first, from.second, to.first, to.second, stroke(LINE, 1.5f))
        }
        for (age in listOf(0, 20, 40, 60, 80, 100)) {
            // biologicalAgeDialSweep gives an age's sweep from the dial start, so adding 135 puts
            // labels on the same scale as the arcs; the 5-unit drop moves the text baseline below
            // the point.
            val label = point(diameter * 0.47f, biologicalAgeDialSweep(age) + 135f)
            canvas.drawText(age.toString(), label.first, label.second + 5f, font(14f, INK, style).apply { textAlign = Paint.Align.CENTER })
        }
        // Draws a faint full 270° track, then the arc up to the age in solid colour, then a
        // white-rimmed handle at the arc's end; with a zero sweep only the handle is drawn, at the
        // track start.
        fun ring(inset: Float, age: Int, color: Int, width: Float) {
            val arcRect = RectF(centerX - inset, centerY - inset, centerX + inset, centerY + inset)
            canvas.drawArc(arcRect, 135f, 270f, false, stroke(color alpha 28, width))
            val sweep = biologicalAgeDialSweep(age)
            if (sweep > 0f) canvas.drawArc(arcRect, 135f, sweep, false, stroke(color, width))
            val handle = point(inset, sweep + 135f)
            canvas.drawCircle(handle.first, handle.second, width * 0.7f, fill(Color.WHITE))
            canvas.drawCircle(handle.first, handle.second, width * 0.43f, fill(color))
        }
        // Calendar age takes the outer, thinner ring and biological age the inner, thicker one in
        // the tone colour.
        ring(diameter * 0.35f, presentation.calendarAge, BLUE, 7f)
        ring(diameter * 0.29f, presentation.biologicalAge, toneColor, 12f)
        val signed = presentation.signedDifference
        // Positive differences get an explicit plus; negative ones already carry a minus from
        // toString, and zero prints as "0".
        val signedText = if (signed > 0) "+" + signed else signed.toString()
        canvas.drawText(signedText, centerX, centerY + 17f, font(47f, toneColor, style, true).apply { textAlign = Paint.Align.CENTER })
        // Two equal columns under the dial, each inset 8 units: the label fills the band from 72
        // to 38 units above the bottom, and the value fills the last 35 units.
        val columnWidth = bounds.width() / 2f
        listOf(
            Triple(labels.calendarAgeLabel, labels.calendarAgeValue, BLUE),
            Triple(labels.biologicalAgeLabel, labels.biologicalAgeValue, toneColor)
        ).forEachIndexed { column, value ->
            val left = bounds.left + column * columnWidth + 8f
            val right = bounds.left + column * columnWidth + columnWidth - 8f
            paragraph(canvas, value.first, RectF(left, bounds.bottom - 72f, right, bounds.bottom - 38f), 15f, INK, style)
            paragraph(canvas, value.second, RectF(left, bounds.bottom - 35f, right, bounds.bottom), 23f, value.third, style, true)
        }
    }

    fun energy(
        canvas: Canvas,
        bounds: RectF,
        presentation: EnergyPyramidPresentation,
        style: SharedReportChartNativeStyle
    ) {
        // Geometry fractions become x positions; with a ribbon width of 400, recoveryFraction 0.25
        // and totalFraction 0.75, green spans 0 to 100, red 100 to 300, and the rest stays sage.
        val geometry = energyRibbonGeometry(presentation)
        val left = bounds.left + 22f
        val right = bounds.right - 22f
        val ribbonTop = bounds.centerY() - 45f
        val ribbonBottom = bounds.centerY() + 35f
        val width = right - left
        val recoveryX = left + width * geometry.recoveryFraction
        val depletionX = left + width * geometry.totalFraction
        val ribbonPath = Path().apply {
            addRoundRect(
                RectF(left, ribbonTop, right, ribbonBottom),
                22f,
                22f,
                Path.Direction.CW
            )
        }
        canvas.drawPath(ribbonPath, fill(SAGE))
        // The outer clip to the rounded ribbon keeps the square green and red rectangles inside
        // the rounded ends; it must stay active until the restore after the divider.
        canvas.save()
        canvas.clipPath(ribbonPath)
        canvas.drawRect(left, ribbonTop, recoveryX, ribbonBottom, fill(GREEN))
        canvas.drawRect(recoveryX, ribbonTop, depletionX, ribbonBottom, fill(RED))
        // The inner clip limits the decorative curves to the filled part up to depletionX; the
        // first restore drops only this clip.
        canvas.save()
        canvas.clipRect(left, ribbonTop, depletionX, ribbonBottom)
        repeat(3) { band ->
            val y = ribbonTop + (0.22f + band * 0.28f) * (ribbonBottom - ribbonTop)
            val curve = Path().apply {
                moveTo(left, y)
                cubicTo(left + width * 0.30f, y - 15f, left + width * 0.65f, y + 15f, right, y)
            }
            canvas.drawPath(curve, stroke(0x33FFFFFF, 1.5f))
        }
        canvas.restore()
        // The white divider between the two segments is only drawn when both totals are positive.
        if (presentation.accumulationTotal > 0 && presentation.expenditureTotal > 0) {
            canvas.drawLine(recoveryX, ribbonTop, recoveryX, ribbonBottom, stroke(0xBBFFFFFF.toInt(), 2f))
        }
        canvas.restore()
        // Five ticks at quarters of the width; labels are axisMaximum × step / 4 rounded to whole
        // numbers, so a maximum of 200 gives 0, 50, 100, 150, 200. Locale.US keeps the digits
        // Western on every device.
        for (step in 0..4) {
            val x = left + width * step / 4f
            canvas.drawLine(x, ribbonBottom + 8f, x, ribbonBottom + 15f, stroke(LINE, 1.5f))
            canvas.drawText("%.0f".format(Locale.US, geometry.axisMaximum * step / 4.0), x, ribbonBottom + 36f, font(15f, INK, style).apply { textAlign = Paint.Align.CENTER })
        }
    }

    fun forecast(
        context: Context,
        canvas: Canvas,
        bounds: RectF,
        presentation: DailyForecastChartPresentation,
        scanTimeLabel: String,
        style: SharedReportChartNativeStyle
    ) {
        text(
            context,
            canvas,
            "$scanTimeLabel  ${presentation.scanTimeText}",
            RectF(bounds.left + 12f, bounds.top + 8f, bounds.right - 12f, bounds.top + 42f),
            18f,
            GOLD,
            style,
            true
        )
        // The plot leaves room for value labels on the left and hour labels below; if nothing is
        // left, only the header line is drawn.
        val plot = RectF(bounds.left + 57f, bounds.top + 65f, bounds.right - 34f, bounds.bottom - 45f)
        if (plot.width() <= 0f || plot.height() <= 0f) return
        // Gridlines run from top to bottom with values from scaleMaximum down to scaleMinimum; a
        // scale of 2 to 6 labels them 6.0, 5.0, 4.0, 3.0, 2.0. The same index puts hour labels
        // 00:00 to 24:00 at quarter steps across the width.
        repeat(5) { index ->
            val y = plot.top + plot.height() * index / 4f
            val value = presentation.scaleMaximum - index *
                (presentation.scaleMaximum - presentation.scaleMinimum) / 4.0
            canvas.drawLine(plot.left, y, plot.right, y, stroke(LINE, 1f))
            canvas.drawText("%.1f".format(Locale.US, value), plot.left - 10f, y + 5f, font(14f, INK, style).apply { textAlign = Paint.Align.RIGHT })
            val x = plot.left + plot.width() * index / 4f
            canvas.drawText("%02d:00".format(Locale.US, index * 6), x, plot.bottom + 27f, font(14f, INK, style).apply { textAlign = Paint.Align.CENTER })
        }
        val path = Path()
        var started = false
        for (point in presentation.points) {
            // A point that cannot be plotted breaks the curve; the next one starts a new segment.
            if (!point.xFraction.isFinite() || !point.yFraction.isFinite()) {
                started = false
                continue
            }
            val x = plot.left + plot.width() * point.xFraction
            val y = plot.top + plot.height() * point.yFraction
            val baseline = plot.bottom
            // Each valid point also gets a faint vertical bar from the plot bottom up to it.
            canvas.drawLine(x, baseline, x, y, stroke(GREEN alpha 25, 4f))
            // moveTo after a gap starts a new subpath, so the stroke does not bridge the missing
            // points.
            if (started) path.lineTo(x, y) else path.moveTo(x, y)
            started = true
        }
        canvas.drawPath(path, stroke(GREEN, 3f))
        // Markers are drawn in a second pass so they sit above the line and bars; they use the
        // same finiteness filter as the curve.
        presentation.points
            .filter { it.xFraction.isFinite() && it.yFraction.isFinite() }
            .forEach { point ->
            val x = plot.left + plot.width() * point.xFraction
            val y = plot.top + plot.height() * point.yFraction
            canvas.drawCircle(x, y, 4.5f, fill(Color.WHITE))
            canvas.drawCircle(x, y, 2.8f, fill(GREEN))
        }
        // Clamping keeps the dashed scan line inside the plot even when the scan time lies outside
        // the day range.
        val currentX = plot.left + plot.width() *
            presentation.scanTimeFraction.coerceIn(0f, 1f)
        canvas.drawLine(currentX, plot.top, currentX, plot.bottom, stroke(GOLD, 2f).apply {
            pathEffect = DashPathEffect(floatArrayOf(7f, 6f), 0f)
        })
        // The scan dot takes its height from the helper's point but its x from the clamped scan
        // line, and is skipped when the helper returns null.
        forecastTimelineScanPoint(presentation)?.let { point ->
            val currentY = plot.top + plot.height() * point.yFraction
            canvas.drawCircle(currentX, currentY, 8f, fill(Color.WHITE))
            canvas.drawCircle(currentX, currentY, 5.5f, fill(GOLD))
        }
    }

    fun meridians(
        context: Context,
        canvas: Canvas,
        bounds: RectF,
        profile: MeridianActivityProfile,
        names: List<String>,
        activeIndex: Int?,
        style: SharedReportChartNativeStyle,
        columns: Int = 2
    ) {
        // Ceiling division: 5 channels in 2 columns give (5 + 1) / 2 = 3 rows. An empty profile
        // returns before the row count is used as a divisor.
        val rows = (profile.channels.size + columns - 1) / columns
        if (rows == 0) return
        val gap = 12f
        // Cards share the bounds after gaps are removed; they fill row by row, left to right, by
        // index.
        val cardWidth = (bounds.width() - gap * (columns - 1)) / columns
        val cardHeight = (bounds.height() - gap * (rows - 1)) / rows
        profile.channels.forEachIndexed { index, channel ->
            val column = index % columns
            val row = index / columns
            val left = bounds.left + column * (cardWidth + gap)
            val top = bounds.top + row * (cardHeight + gap)
            val card = RectF(left, top, left + cardWidth, top + cardHeight)
            // A highlighted card gets a warm fill, a gold border and a small gold dot at its
            // top-right corner.
            val highlighted = meridianIsScanHighlighted(channel.name, activeIndex)
            canvas.drawRoundRect(card, 18f, 18f, fill(if (highlighted) 0xFFF4ECDE.toInt() else Color.WHITE))
            canvas.drawRoundRect(card, 18f, 18f, stroke(if (highlighted) GOLD else LINE, 1.2f))
            val tone = when (channel.band) {
                MeridianActivityBand.BALANCED -> GREEN
                MeridianActivityBand.SLIGHT_IMBALANCE -> 0xFF417D8B.toInt()
                MeridianActivityBand.COLD -> 0xFF23758B.toInt()
                MeridianActivityBand.HEAT -> RED
            }
            val status = context.getString(
                when (channel.band) {
                    MeridianActivityBand.BALANCED -> R.string.meridian_balanced
                    MeridianActivityBand.SLIGHT_IMBALANCE -> R.string.meridian_slight_lower
                    MeridianActivityBand.COLD -> R.string.meridian_cold_lower
                    MeridianActivityBand.HEAT -> R.string.meridian_heat_higher
                }
            )
            // Falls back to the channel's own name when names is shorter than the channel list;
            // the title stops 74 units short of the right edge to leave room for the score.
            text(
                context,
                canvas,
                names.getOrElse(index) { channel.name },
                RectF(left + 15f, top + 12f, card.right - 74f, top + 55f),
                18f,
                INK,
                style,
                true
            )
            canvas.drawText(
                "${channel.score}%",
                card.right - 14f,
                top + 38f,
                font(23f, INK, style, true).apply { textAlign = Paint.Align.RIGHT }
            )
            text(
                context,
                canvas,
                status,
                RectF(left + 15f, top + 57f, card.right - 15f, top + 88f),
                15f,
                tone,
                style
            )
            // Cold bars grow leftward from the centre and heat bars rightward. halfWidth equals
            // each track's length (cardWidth / 2 − 28), so a card width of 300 and a fraction of
            // 0.5 give a 61-unit bar.
            val fill = meridianRibbonFill(channel)
            val rowY = card.bottom - 39f
            val centerX = card.centerX()
            val halfWidth = cardWidth / 2f - 28f
            val coldTrack = RectF(left + 15f, rowY - 5f, centerX - 13f, rowY + 5f)
            val heatTrack = RectF(centerX + 13f, rowY - 5f, card.right - 15f, rowY + 5f)
            canvas.drawRoundRect(coldTrack, 5f, 5f, fill(0xFF23758B.toInt() alpha 28))
            canvas.drawRoundRect(heatTrack, 5f, 5f, fill(RED alpha 28))
            // Channels without nativeChannel colour the cold bar with the band tone and use the
            // scale labels 0, 60-80 and 100; channels with one use 50, 0 and 50.
            val coldColor = if (channel.nativeChannel == null) tone else 0xFF23758B.toInt()
            canvas.drawRect(coldTrack.right - fill.cold * halfWidth, coldTrack.top, coldTrack.right, coldTrack.bottom, fill(coldColor))
            canvas.drawRect(heatTrack.left, heatTrack.top, heatTrack.left + fill.heat * halfWidth, heatTrack.bottom, fill(RED))
            // The centre dot turns green only when the fill marks the channel as balanced.
            canvas.drawCircle(centerX, rowY, 7f, fill(if (fill.balanced) GREEN else LINE))
            val coldStart = if (channel.nativeChannel == null) "0" else "50"
            val coldScale = if (channel.nativeChannel == null) "60-80" else "0"
            val heatScale = if (channel.nativeChannel == null) "100" else "50"
            canvas.drawText(coldStart, coldTrack.left, card.bottom - 12f, font(12f, INK, style))
            canvas.drawText(coldScale, centerX, card.bottom - 12f, font(12f, INK, style).apply { textAlign = Paint.Align.CENTER })
            canvas.drawText(heatScale, heatTrack.right, card.bottom - 12f, font(12f, INK, style).apply { textAlign = Paint.Align.RIGHT })
            if (highlighted) canvas.drawCircle(card.right - 9f, card.top + 9f, 3f, fill(GOLD))
        }
    }

    fun text(
        context: Context,
        canvas: Canvas,
        value: String,
        bounds: RectF,
        size: Float,
        color: Int,
        style: SharedReportChartNativeStyle,
        bold: Boolean = false
    ) {
        // Uses the first locale of the resource configuration, so text follows the app's resources
        // and not the JVM default that paragraph would otherwise use.
        paragraph(
            canvas,
            value,
            bounds,
            size,
            color,
            style,
            bold,
            context.resources.configuration.locales[0]
        )
    }

    private fun paragraph(
        canvas: Canvas,
        value: String,
        bounds: RectF,
        size: Float,
        color: Int,
        style: SharedReportChartNativeStyle,
        bold: Boolean = false,
        locale: Locale = Locale.getDefault()
    ) {
        // ReportLocalePolicy prepares the text for the locale's language tag before layout.
        val text = ReportLocalePolicy.paragraphText(value, locale.toLanguageTag())
        val paint = TextPaint(font(size, color, style, bold))
        var layout = layoutText(text, paint, bounds, locale)
        // Shrinks by half a point per attempt and rebuilds the layout each time; text at 15 that
        // never fits takes 14 retries to reach 8. Only height is tested, because StaticLayout
        // wraps lines to the width.
        while (layout.height > bounds.height() && paint.textSize > 8f) {
            paint.textSize -= 0.5f
            layout = layoutText(text, paint, bounds, locale)
        }
        // Still too tall at the minimum size throws IllegalStateException and names the first 50
        // characters.
        check(layout.height <= bounds.height()) {
            "PDF text exceeds its reserved area: ${text.take(50)}"
        }
        canvas.save()
        // StaticLayout draws from the origin, so the canvas is moved to the bounds' top-left
        // corner and restored afterwards.
        canvas.translate(bounds.left, bounds.top)
        layout.draw(canvas)
        canvas.restore()
    }

    /**
     * The layout width is at least 1, since StaticLayout needs a positive width. Arabic defaults
     * to right-to-left and other languages to left-to-right when the text has no strongly
     * directional character.
     */
    private fun layoutText(
        value: String,
        paint: TextPaint,
        bounds: RectF,
        locale: Locale
    ): StaticLayout = StaticLayout.Builder.obtain(
        value,
        0,
        value.length,
        paint,
        maxOf(1, bounds.width().roundToInt())
    ).setIncludePad(false)
        .setAlignment(Layout.Alignment.ALIGN_NORMAL)
        .setTextDirection(
            if (locale.language == "ar") TextDirectionHeuristics.FIRSTSTRONG_RTL
            else TextDirectionHeuristics.FIRSTSTRONG_LTR
        )
        .build()

    /**
     * Returns a new antialiased Paint on each call, taking the typeface from the shared style, so
     * callers can change alignment without affecting other text.
     */
    private fun font(
        size: Float,
        color: Int,
        style: SharedReportChartNativeStyle,
        bold: Boolean = false
    ): Paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textSize = size
        this.color = color
        typeface = if (bold) style.boldTypeface else style.regularTypeface
    }

    private fun fill(color: Int): Paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { this.color = color }

    /**
     * Round caps extend each line end by half the stroke width.
     */
    private fun stroke(color: Int, width: Float): Paint = fill(color).apply {
        style = Paint.Style.STROKE
        strokeWidth = width
        strokeCap = Paint.Cap.ROUND
    }

    /**
     * Replaces only the top byte: GREEN alpha 25 gives 0x191A5B4C and keeps the RGB unchanged.
     */
    private infix fun Int.alpha(value: Int): Int = (this and 0x00FFFFFF) or (value shl 24)
}
