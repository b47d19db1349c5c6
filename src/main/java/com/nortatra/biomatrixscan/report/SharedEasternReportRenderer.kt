/*
 * Paints two report charts onto an Android Canvas: a vertical column of chakra markers over a body
 * figure, and a circular wheel of element sectors and twelve meridian wedges. Both methods follow
 * the same sequence. Each rejects empty bounds, fills the background and fits a design-space
 * viewport into the bounds. It then saves the canvas and translates and scales it, so all later
 * coordinates are design units, and restores to the saved count at the end. Presentation values
 * are clamped to 0..100 before they set any radius.
 */
package com.nortatra.biomatrixscan.report

import android.graphics.Canvas
import android.graphics.RectF
import com.nortatra.biomatrixscan.ui.LegacyFigurePaths
import java.util.Locale
import kotlin.math.max
import kotlin.math.min

object SharedEasternReportRenderer {
    /**
     * Draws one marker per row, at most SHARED_CHAKRA_NAMES.size, evenly down a spine at 53% of
     * the design width. A gender-specific figure path is fitted and drawn behind the markers when
     * one exists; otherwise the meditating figure is drawn instead.
     */
    fun drawChakraArt(
        canvas: Canvas,
        bounds: RectF,
        presentation: ChakraMapPresentation,
        gender: String?
    ) {
        if (bounds.width() <= 0f || bounds.height() <= 0f) return
        canvas.drawRect(bounds, easternFill(-519))
        val viewport = buildChakraDesignViewport(bounds)
        // Checked before save(), so an early return leaves the canvas save stack untouched; a zero
        // or non-finite scale would collapse every later coordinate.
        if (!viewport.scale.isFinite() || viewport.scale <= 0f || viewport.designWidth <= 0f) return
        val save = canvas.save()
        canvas.translate(viewport.left, viewport.top)
        canvas.scale(viewport.scale, viewport.scale)
        val local = RectF(0f, 0f, viewport.designWidth, viewport.designHeight)
        val cx = local.width() * 0.53f
        val figureCy = local.height() * 0.57f
        // Pixel unit relative to a 440 by 560 reference; taking the smaller ratio keeps rings and
        // strokes proportional in the tighter direction.
        val px = kotlin.math.min(local.width() / 440f, local.height() / 560f)
        val geometry = LegacyFigurePaths.forGender(gender)
        if (geometry != null) {
            // This is the width of a box with aspect 1.12496 that fits within 89% of the width and
            // 72% of the height. A 400 by 500 local rect gives min(356, 405) = 356 wide and about
            // 316 high, centred on (cx, figureCy).
            val scale = kotlin.math.min(local.width() * 0.89f, local.height() * 0.72f * 1.12496f)
            val natural = RectF(cx - scale / 2f, figureCy - (scale / 1.12496f) / 2f, cx + scale / 2f, figureCy + (scale / 1.12496f) / 2f)
            val path = geometry.chakra.toEasternRegisteredPath(natural)
            canvas.drawPath(path, easternFill(alphaEasternColor(-11718116, 0.075f)))
            canvas.drawPath(path, easternStroke(alphaEasternColor(-11718116, 0.12f), 1.1f))
        } else {
            drawEasternMeditatingFigure(canvas, cx, figureCy, px, alphaEasternColor(-11718116, 0.09f))
        }
        val mapTop = local.height() * 0.105f
        val mapHeight = local.height() * 0.79f
        // Row i is centred at mapTop + spacing * (i + 0.5), so the spine below runs from the first
        // centre to the last.
        val spacing = mapHeight / SHARED_CHAKRA_NAMES.size
        canvas.drawLine(cx, mapTop + spacing * 0.5f, cx, mapTop + spacing * (SHARED_CHAKRA_NAMES.size - 0.5f), easternStroke(alphaEasternColor(-11718116, 0.10f), max(1f, px)))
        // Rows past the name count are dropped; fewer rows leave the lower slots empty.
        presentation.rows.take(SHARED_CHAKRA_NAMES.size).forEachIndexed { index, row ->
            val cy = mapTop + spacing * (index + 0.5f)
            val color = SHARED_CHAKRA_COLORS[index]
            val percent = row.value.coerceIn(0, 100).toFloat()
            // Larger percentages give larger markers: at 50%, ringStepRatio is about 0.863 and
            // baseRadius about 0.326 of the spacing.
            val ringStepRatio = percent / 350f + 0.72f
            val baseRadius = spacing * (percent / 900f + 0.27f)
            repeat(7) { ring ->
                val halo = percent / 3200f + 0.065f
                val alpha = halo * (1f - ring / 8.5f)
                canvas.drawCircle(cx, cy, baseRadius + ring * 2.9f * px, easternFill(alphaEasternColor(color, alpha)))
            }
            canvas.drawCircle(cx, cy, baseRadius, easternStroke(alphaEasternColor(color, 0.50f), max(1.3f, 1.5f * px)))
            drawEasternChakraLotus(canvas, cx, cy, spacing * 0.23f * ringStepRatio, color, index)
        }
        canvas.restoreToCount(save)
    }

    /**
     * Draws six 60-degree element bands around twelve 30-degree meridian wedges whose radius
     * follows each clamped value, plus an optional active-meridian highlight and a layered core
     * disc.
     */
    fun drawMeridianWheel(
        canvas: Canvas,
        bounds: RectF,
        presentation: MeridianWheelPresentation,
        localizedElementNames: List<String>,
        activeMeridianIndex: Int? = null,
        style: SharedEasternNativeStyle = SharedEasternNativeStyle()
    ) {
        if (bounds.width() <= 0f || bounds.height() <= 0f) return
        canvas.drawRect(bounds, easternFill(-519))
        val viewport = fittedEasternViewport(bounds, 440f, 440f)
        if (!viewport.scale.isFinite() || viewport.scale <= 0f || viewport.designWidth <= 0f) return
        val save = canvas.save()
        canvas.translate(viewport.left, viewport.top)
        canvas.scale(viewport.scale, viewport.scale)
        val local = RectF(0f, 0f, viewport.designWidth, viewport.designHeight)
        val cx = local.centerX()
        val cy = local.centerY() + local.height() * 0.015f
        // All radii derive from outer: the element band spans 0.77 to 1.0 of it, the meridian ring
        // sits at 0.60, and wedges grow from the core at 0.105 out to 0.585.
        val outer = min(local.width(), local.height()) * 0.455f
        val zodiacInnerBoundary = outer * 0.77f
        val meridianInnerRadius = zodiacInnerBoundary * 0.985f
        val meridianRingRadius = outer * 0.60f
        val meridianOuterRadius = meridianRingRadius * 0.975f
        val coreRadius = outer * 0.105f
        // Paired by position with elementColors; each code also keys presentation.elementValues.
        val sectorAngles = listOf("WOOD", "METAL", "EARTH", "FIRE", "WATER", "FIRE")
        val elementColors = listOf(-9514135, -3770908, -11925, -33190, -10038301, -33190)

        fun arc(r: Float, start: Float, sweep: Float, color: Int, width: Float, center: Boolean = false) {
            val oval = RectF(cx - r, cy - r, cx + r, cy + r)
            canvas.drawArc(oval, start, sweep, center, easternStroke(color, width))
        }

        fun text(text: String, radius: Float, angle: Float, color: Int, sizeSp: Float, tangential: Boolean = false) {
            val p = easternPointOnCircle(cx, cy, radius, angle)
            drawEasternTangentialText(canvas, text, p.first, p.second, angle, sizeSp, color, tangential, style)
        }

        // Drawn first, so wedges and grid paint over it. A stroke centred between the core and
        // zodiacInnerBoundary, as wide as their gap, fills that slot's whole band. Out-of-range
        // indices are ignored.
        activeMeridianIndex?.takeIf { it in SHARED_MERIDIAN_CODES.indices }?.let { index ->
            val angle = -105f + index * 30f
            arc((zodiacInnerBoundary + coreRadius) / 2f, angle + 0.8f, 28.4f, alphaEasternColor(-2841300, 0.22f), zodiacInnerBoundary - coreRadius)
        }
        sectorAngles.forEachIndexed { index, code ->
            val angle = -105f + index * 60f
            // A stroke centred mid-band with the band's width fills the ring between outer and
            // zodiacInnerBoundary.
            arc((outer + zodiacInnerBoundary) / 2f, angle, 60f, alphaEasternColor(elementColors[index], 0.8f), outer - zodiacInnerBoundary)
            val labelAngle = angle + 30f
            // Falls back to the title-cased code, so METAL becomes Metal, when the localized list
            // is too short.
            val elementText = localizedElementNames.getOrElse(
                when (code) { "WOOD" -> 0; "METAL" -> 1; "EARTH" -> 2; "FIRE" -> 3; else -> 4 }
            ) { code.lowercase(Locale.US).replaceFirstChar { it.titlecase() } }
            text(elementText, outer * 0.94f, labelAngle, -15265525, 9.5f, true)
            // getValue throws if elementValues lacks any code listed in sectorAngles.
            text("${presentation.elementValues.getValue(code)}%", outer * 0.795f, labelAngle, -11718116, 9.5f, false)
        }

        presentation.meridians.take(SHARED_MERIDIAN_CODES.size).forEachIndexed { index, row ->
            val start = -105f + index * 30f
            val color = SHARED_MERIDIAN_COLORS[index]
            // A faint full-length wedge marks each slot even at 0%; the start offset and reduced
            // sweep leave gaps between neighbours.
            canvas.drawArc(RectF(cx - meridianOuterRadius, cy - meridianOuterRadius, cx + meridianOuterRadius, cy + meridianOuterRadius), start + 0.65f, 28.7f, true, easternFill(alphaEasternColor(color, 0.17f)))
            val pct = row.value.coerceIn(0, 100)
            // Linear from coreRadius at 0% to meridianOuterRadius at 100%; at 50% it is 0.105 +
            // 0.48 * 0.5 = 0.345 of outer.
            val valueRadius = coreRadius + (meridianOuterRadius - coreRadius) * pct / 100f
            val valueStart = start + 1.2f
            val valueSweep = 27.6f
            canvas.drawArc(RectF(cx - valueRadius, cy - valueRadius, cx + valueRadius, cy + valueRadius), valueStart, valueSweep, true, easternFill(alphaEasternColor(color, 0.62f)))
            canvas.drawArc(RectF(cx - valueRadius, cy - valueRadius, cx + valueRadius, cy + valueRadius), valueStart, valueSweep, false, easternStroke(color, max(2f, outer * 0.012f)))
        }
        repeat(5) { i ->
            val radius = coreRadius + (meridianOuterRadius - coreRadius) * ((i + 1) / 5f)
            val color = if (i == 4) 2070499642L.toInt() else 612460366
            canvas.drawCircle(cx, cy, radius, easternStroke(color, if (i == 4) 1.5f else 0.8f))
        }
        repeat(12) { index ->
            val angle = -105f + index * 30f
            val a = easternPointOnCircle(cx, cy, coreRadius, angle)
            val b = easternPointOnCircle(cx, cy, outer, angle)
            canvas.drawLine(a.first, a.second, b.first, b.second, easternStroke(2070499642L.toInt(), 1.1f))
        }
        canvas.drawCircle(cx, cy, outer, easternStroke(2070499642L.toInt(), 1.3f))
        canvas.drawCircle(cx, cy, zodiacInnerBoundary, easternStroke(2070499642L.toInt(), 1.3f))
        canvas.drawCircle(cx, cy, meridianRingRadius, easternStroke(2070499642L.toInt(), 1.1f))

        // Drawn after the grid lines so it stays visible: an arc on zodiacInnerBoundary plus both
        // radial edges from the core.
        activeMeridianIndex?.takeIf { it in SHARED_MERIDIAN_CODES.indices }?.let { index ->
            val angle = -105f + index * 30f
            val nextAngle = angle + 30f
            val a = easternPointOnCircle(cx, cy, coreRadius, angle)
            val b = easternPointOnCircle(cx, cy, zodiacInnerBoundary, angle)
            val c = easternPointOnCircle(cx, cy, coreRadius, nextAngle)
            val d = easternPointOnCircle(cx, cy, zodiacInnerBoundary, nextAngle)
            val paint = easternStroke(-2841300, max(2.2f, outer * 0.012f))
            canvas.drawArc(RectF(cx - zodiacInnerBoundary, cy - zodiacInnerBoundary, cx + zodiacInnerBoundary, cy + zodiacInnerBoundary), angle, 30f, false, paint)
            canvas.drawLine(a.first, a.second, b.first, b.second, paint)
            canvas.drawLine(c.first, c.second, d.first, d.second, paint)
        }
        presentation.meridians.take(SHARED_MERIDIAN_CODES.size).forEachIndexed { index, row ->
            val angle = -105f + index * 30f + 15f
            // Codes sit just outside the midpoint of the meridian inner radius and ring; the
            // active code gets another color and larger text.
            val labelRadius = (meridianInnerRadius + meridianRingRadius) / 2f + outer * 0.02f
            val active = activeMeridianIndex == index
            text(
                SHARED_MERIDIAN_CODES[index],
                labelRadius,
                angle,
                if (active) -7576320 else -15199990,
                if (active) 10.4f else 9.5f,
                true
            )
            text("${row.value}%", meridianRingRadius - outer * 0.045f, angle, -11718116, 9.5f, false)
        }
        // Wedges are drawn from the centre, so this disc, slightly wider than coreRadius, is
        // painted after them to hide their tips.
        canvas.drawCircle(cx, cy, coreRadius * 1.1f, easternFill(-1))
        // Five 68-degree arcs in 72-degree slots, starting at 12 o'clock, leave 4-degree gaps
        // between colors.
        listOf(-9514135, -33190, -11925, -3770908, -10038301).forEachIndexed { index, color ->
            canvas.drawArc(RectF(cx - coreRadius, cy - coreRadius, cx + coreRadius, cy + coreRadius), -90f + index * 72f, 68f, false, easternStroke(color, max(3f, coreRadius * 0.24f)))
        }
        canvas.drawCircle(cx, cy, coreRadius * 0.64f, easternFill(-658709))
        canvas.drawCircle(cx, cy, coreRadius * 0.64f, easternStroke(-4739680, 1.2f))
        canvas.drawCircle(cx - coreRadius * 0.18f, cy - coreRadius * 0.20f, coreRadius * 0.32f, easternFill(alphaEasternColor(-1, 0.72f)))
        canvas.restoreToCount(save)
    }
}
