/*
 * Paints an aura portrait inside a rectangle of an Android Canvas, in one of two styles. drawField
 * shapes its glow from an AuraFieldPresentation's center shift, scale, roughness and per-region
 * activity. draw builds a symmetric contour from an AuraPortraitPresentation's palette and
 * regional activities. Both clip to the bounds, paint a background, stack translucent halo strokes
 * and fills from outermost to innermost, then lay a body silhouette on top: LegacyFigurePaths
 * geometry when it exists for the gender, drawStandingFigure otherwise. Canvas state is saved
 * first and restored at the end, so callers keep no clip.
 */
package com.nortatra.biomatrixscan.report

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RadialGradient
import android.graphics.RectF
import android.graphics.Shader
import com.nortatra.biomatrixscan.signal.AuraFieldPresentation
import com.nortatra.biomatrixscan.signal.NamedScore
import com.nortatra.biomatrixscan.ui.LegacyFigurePaths
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sin

/**
 * Holds no state between calls; every helper builds a fresh Paint, so the object can be called
 * from any draw pass without shared mutable paints.
 */
object SharedAuraPortraitRenderer {
    fun drawField(
        canvas: Canvas,
        bounds: RectF,
        aura: AuraFieldPresentation,
        auraPercentage: Int,
        chakraScores: List<NamedScore>,
        gender: String?
    ) {
        // An empty or inverted rectangle draws nothing and leaves the canvas untouched, before any
        // save is made.
        if (bounds.width() <= 0f || bounds.height() <= 0f) return
        val checkpoint = canvas.save()
        try {
            canvas.clipRect(bounds)
            canvas.drawRect(bounds, fillPaint(Color.WHITE))

            // The figure box takes the smaller of two width limits and 94% of the height, centered
            // in bounds; for 400x500 bounds the width is min(288, 310) = 288 and the height is
            // 470.
            val figureWidth = min(bounds.width() * 0.72f, bounds.height() * 0.62f)
            val figureHeight = bounds.height() * 0.94f
            val figureBounds = RectF(
                bounds.centerX() - figureWidth / 2f,
                bounds.centerY() - figureHeight / 2f,
                bounds.centerX() + figureWidth / 2f,
                bounds.centerY() + figureHeight / 2f
            )
            // A null geometry switches both contours to the neutral profile and the body to
            // drawStandingFigure further down.
            val geometry = LegacyFigurePaths.forGender(gender)
            val auraContour = geometry?.auraOuter ?: neutralAuraFieldContour()
            val baseAuraContour = geometry?.auraInner ?: neutralAuraFieldContour()
            // Only regionalActivities of the built presentation is used here; the score passed in
            // is the variability as a percentage, so 0.437 becomes 44.
            val regionalActivities = buildAuraPortraitPresentation(
                score = (aura.state.variability * 100.0).roundToInt(),
                gender = gender,
                chakraScores = chakraScores
            ).regionalActivities
            // Three layers share one center and differ only by layerScale, so the 1.03 halo, 0.95
            // soft fill and 0.88 core nest inside each other.
            val auraPath = buildAuraFieldPath(auraContour, figureBounds, aura, regionalActivities, 1.03f)
            val softPath = buildAuraFieldPath(auraContour, figureBounds, aura, regionalActivities, 0.95f)
            val corePath = buildAuraFieldPath(baseAuraContour, figureBounds, aura, regionalActivities, 0.88f)
            // This base ignores chakra activity and roughness but applies the same center shift,
            // so the white under-layer stays aligned with the aura layers.
            val figureBasePath = buildRegisteredScaledPath(
                baseAuraContour,
                figureBounds,
                widthScale = 0.82f,
                heightScale = 0.95f,
                centerShiftX = aura.fieldCenterShiftX.toFloat(),
                centerShiftY = aura.fieldCenterShiftY.toFloat()
            )
            // fieldOpacity is clamped so that every alpha multiplied by it below stays within 0 to
            // 1.
            val opacity = aura.fieldOpacity.toFloat().coerceIn(0f, 1f)
            val auraColor = auraPercentageArgb(auraPercentage)
            val baseColor = aura.primaryColor.argb

            // Stroke widths scale with figure height, so a 470-pixel figure gives a unit of about
            // 1.093 and the 30-unit halo stroke is about 32.8 pixels wide.
            val designUnit = figureHeight / 430f
            // Same center formula as in buildAuraFieldPath, so the radial gradient is centered on
            // the shifted field rather than on the box.
            val fieldCenterX = figureBounds.centerX() + figureBounds.width() * aura.fieldCenterShiftX.toFloat()
            val fieldCenterY = figureBounds.centerY() + figureBounds.height() * aura.fieldCenterShiftY.toFloat()

            // Widest and faintest strokes are painted first, so the narrower, stronger ones sit on
            // top and the halo fades outward.
            listOf(
                30f to 0.035f,
                22f to 0.050f,
                15f to 0.070f
            ).forEach { (strokeWidth, alpha) ->
                canvas.drawPath(
                    auraPath,
                    strokePaint(withAlpha(auraColor, alpha * opacity), strokeWidth * designUnit, Paint.Cap.ROUND)
                )
            }
            // With no color positions the three stops spread evenly from center to radius, and
            // CLAMP keeps the outer color past the radius inside the path.
            canvas.drawPath(
                auraPath,
                radialPaint(
                    centerX = fieldCenterX,
                    centerY = fieldCenterY,
                    radius = figureBounds.height() * 0.56f,
                    colors = intArrayOf(
                        withAlpha(auraColor, 0.36f * opacity),
                        withAlpha(auraColor, 0.30f * opacity),
                        withAlpha(auraColor, 0.16f * opacity)
                    )
                )
            )
            canvas.drawPath(softPath, fillPaint(withAlpha(auraColor, 0.48f * opacity)))
            canvas.drawPath(corePath, fillPaint(withAlpha(auraColor, 0.72f * opacity)))
            // Painted before the body so the silhouette sits on a nearly opaque white patch
            // instead of the tinted core.
            canvas.drawPath(figureBasePath, fillPaint(withAlpha(Color.WHITE, 0.96f)))

            if (geometry != null) {
                val humanPath = geometry.body.toRegisteredPath(figureBounds)
                canvas.drawPath(humanPath, fillPaint(withAlpha(baseColor, 0.92f)))
                // A thin translucent dark outline separates the filled body from the white base
                // beneath it.
                canvas.drawPath(
                    humanPath,
                    strokePaint(withAlpha(0xFF392B1E.toInt(), 0.24f), 1.25f * designUnit)
                )
            } else {
                // The fallback figure is centered on the figure box and scaled from its height.
                drawStandingFigure(canvas, figureBounds.centerX(), figureBounds.centerY(), figureHeight / 385f, baseColor)
            }
        } finally {
            // Restoring to the saved count undoes the clip even if any drawing call throws.
            canvas.restoreToCount(checkpoint)
        }
    }

    fun draw(
        canvas: Canvas,
        bounds: RectF,
        presentation: AuraPortraitPresentation
    ) {
        if (bounds.width() <= 0f || bounds.height() <= 0f) return

        val checkpoint = canvas.save()
        try {
            canvas.clipRect(bounds)
            // A near-white background fills the clipped area before any aura layer.
            canvas.drawRect(bounds, fillPaint(0xFFFFFDF9.toInt()))

            // For bounds 300 wide and 430 high the unit is exactly 1, the aura is 378.4 high and
            // its width is min(228, 211.9) = 211.9.
            val designUnit = bounds.height() / 430f
            val centerX = bounds.centerX()
            // The aura center sits slightly below the middle of the bounds.
            val centerY = bounds.top + bounds.height() * 0.52f
            val auraHeight = bounds.height() * 0.88f
            val outerWidth = min(bounds.width() * 0.76f, auraHeight * 0.56f)
            val outerBounds = RectF(
                centerX - outerWidth / 2f,
                centerY - auraHeight / 2f,
                centerX + outerWidth / 2f,
                centerY + auraHeight / 2f
            )
            // The three contours use the same bounds at falling scales, so the middle and core
            // shapes nest inside the outer one.
            val outerPath = buildAuraContourPath(outerBounds, presentation, scale = 1f)
            val middlePath = buildAuraContourPath(outerBounds, presentation, scale = 0.72f)
            val corePath = buildAuraContourPath(outerBounds, presentation, scale = 0.49f)

            // Four strokes run from 35 to 14 units wide as the index grows, with alpha falling
            // from 0.18 to 0.045, giving a soft outer edge.
            listOf(0.18f, 0.13f, 0.085f, 0.045f).forEachIndexed { index, alpha ->
                canvas.drawPath(
                    outerPath,
                    strokePaint(withAlpha(presentation.palette.outerArgb, alpha), (35f - index * 7f) * designUnit, Paint.Cap.ROUND)
                )
            }
            canvas.drawPath(
                outerPath,
                radialPaint(
                    centerX = centerX,
                    centerY = centerY,
                    radius = auraHeight * 0.53f,
                    colors = intArrayOf(
                        withAlpha(presentation.palette.coreArgb, 0.97f),
                        withAlpha(presentation.palette.innerArgb, 0.89f),
                        withAlpha(presentation.palette.outerArgb, 0.77f)
                    )
                )
            )
            canvas.drawPath(
                middlePath,
                radialPaint(
                    centerX = centerX,
                    centerY = centerY,
                    radius = auraHeight * 0.38f,
                    colors = intArrayOf(
                        withAlpha(Color.WHITE, 0.98f),
                        withAlpha(presentation.palette.coreArgb, 0.94f),
                        withAlpha(presentation.palette.innerArgb, 0.72f)
                    )
                )
            )
            canvas.drawPath(corePath, fillPaint(withAlpha(presentation.palette.coreArgb, 0.76f)))
            // Texture dots are drawn after the fills so they sit over the aura edge and under the
            // figure.
            drawRegionalAuraTexture(canvas, outerBounds, presentation, designUnit)

            val figureGender = when (presentation.figure) {
                AuraPortraitFigure.Male -> "male"
                AuraPortraitFigure.Female -> "female"
                AuraPortraitFigure.Neutral -> null
            }
            val geometry = LegacyFigurePaths.forGender(figureGender)
            if (geometry != null) {
                // The figure box spans the full aura height but only this fraction of it in width,
                // centered on the aura.
                val figureWidth = 0.34706f * auraHeight
                val figureBounds = RectF(
                    centerX - figureWidth / 2f,
                    centerY - auraHeight / 2f,
                    centerX + figureWidth / 2f,
                    centerY + auraHeight / 2f
                )
                val humanPath = geometry.body.toRegisteredPath(figureBounds)
                canvas.drawPath(humanPath, fillPaint(withAlpha(presentation.palette.figureArgb, 0.94f)))
                canvas.drawPath(humanPath, strokePaint(withAlpha(Color.WHITE, 0.32f), 1.1f * designUnit))
            } else {
                // The fallback figure is pushed down by 4.5% of the aura height and scaled from
                // that height.
                drawStandingFigure(
                    canvas = canvas,
                    centerX = centerX,
                    centerY = centerY + auraHeight * 0.045f,
                    scale = auraHeight / 385f,
                    colorArgb = presentation.palette.figureArgb
                )
            }
        } finally {
            canvas.restoreToCount(checkpoint)
        }
    }

    private fun buildAuraFieldPath(
        contour: FloatArray,
        bounds: RectF,
        aura: AuraFieldPresentation,
        chakraActivities: List<Float>,
        layerScale: Float
    ): Path {
        // The contour holds x/y pairs, so it yields half as many points; a trailing odd value is
        // skipped by the loop bound.
        val points = ArrayList<AuraCanvasPoint>(contour.size / 2)
        val centerX = bounds.centerX() + bounds.width() * aura.fieldCenterShiftX.toFloat()
        val centerY = bounds.centerY() + bounds.height() * aura.fieldCenterShiftY.toFloat()
        for (index in 0 until contour.size - 1 step 2) {
            val x = contour[index]
            val y = contour[index + 1]
            // The vertical profile is sampled at each point's normalized y, so roughness can vary
            // along the height.
            val verticalFraction = interpolateAuraField(aura.contourVertical, y)
            val chakraActivity = chakraActivityAt(chakraActivities, y, aura.state.variability.toFloat())
            // Activity widens or narrows the layer around 1: an activity of 0 gives 0.92 and 1
            // gives 1.08.
            val chakraInfluence = 0.92f + chakraActivity * 0.16f
            val roughnessInfluence = 1f + aura.roughness.toFloat() * verticalFraction
            // The x offset from center is multiplied by verticalScale, which combines field scale,
            // layer scale, chakra activity and roughness.
            val verticalScale = aura.fieldScale.toFloat() * layerScale * chakraInfluence * roughnessInfluence
            // The y offset uses this damped factor; with fieldScale 1.2 and layerScale 0.88 it is
            // 1 + 0.084 - 0.048 = 1.036.
            val horizontalScale = 1f + (aura.fieldScale.toFloat() - 1f) * 0.42f + (layerScale - 1f) * 0.40f
            points += AuraCanvasPoint(
                x = centerX + (x - 0.5f) * bounds.width() * verticalScale,
                y = centerY + (y - 0.5f) * bounds.height() * horizontalScale
            )
        }
        // Fewer than three points cannot enclose an area, so an empty path is returned and drawing
        // it paints nothing.
        if (points.size < 3) return Path()

        val path = Path()
        val first = points.first()
        val last = points.last()
        // Starting at the midpoint of the last and first points lets the loop end exactly where it
        // began, so the closed curve has no corner.
        path.moveTo((last.x + first.x) / 2f, (last.y + first.y) / 2f)
        points.forEachIndexed { index, control ->
            val next = points[(index + 1) % points.size]
            // Each point is a control and each segment ends at the midpoint to the next, so the
            // curve passes near the points without touching them.
            path.quadTo(control.x, control.y, (control.x + next.x) / 2f, (control.y + next.y) / 2f)
        }
        path.close()
        return path
    }

    /**
     * Maps the contour into bounds with fixed width and height scales and a shifted center, then
     * smooths it the same way as buildAuraFieldPath.
     */
    private fun buildRegisteredScaledPath(
        contour: FloatArray,
        bounds: RectF,
        widthScale: Float,
        heightScale: Float,
        centerShiftX: Float,
        centerShiftY: Float
    ): Path {
        val points = ArrayList<AuraCanvasPoint>(contour.size / 2)
        val centerX = bounds.centerX() + bounds.width() * centerShiftX
        val centerY = bounds.centerY() + bounds.height() * centerShiftY
        for (index in 0 until contour.size - 1 step 2) {
            val x = contour[index]
            val y = contour[index + 1]
            points += AuraCanvasPoint(
                x = centerX + (x - 0.5f) * bounds.width() * widthScale,
                y = centerY + (y - 0.5f) * bounds.height() * heightScale
            )
        }
        if (points.size < 3) return Path()
        val path = Path()
        val first = points.first()
        val last = points.last()
        path.moveTo((last.x + first.x) / 2f, (last.y + first.y) / 2f)
        points.forEachIndexed { index, control ->
            val next = points[(index + 1) % points.size]
            path.quadTo(control.x, control.y, (control.x + next.x) / 2f, (control.y + next.y) / 2f)
        }
        path.close()
        return path
    }

    // Mirrors a half-profile of (vertical, half-width) pairs into a closed x/y contour.
    private fun neutralAuraFieldContour(): FloatArray {
        val profile = listOf(
            0.02f to 0.08f,
            0.08f to 0.29f,
            0.18f to 0.25f,
            0.28f to 0.37f,
            0.42f to 0.43f,
            0.56f to 0.39f,
            0.70f to 0.31f,
            0.84f to 0.27f,
            0.98f to 0.15f
        )
        // A pair such as (0.42, 0.43) becomes the point (0.93, 0.42) here and (0.07, 0.42) on the
        // mirrored side.
        val right = profile.map { (horizontal, vertical) -> 0.5f + vertical to horizontal }
        val left = profile.asReversed().map { (horizontal, vertical) -> 0.5f - vertical to horizontal }
        // Nine points on each side plus the repeated first point give 19 points, or 38 floats.
        val closed = right + left + right.first()
        return closed.flatMap { (x, y) -> listOf(x, y) }.toFloatArray()
    }

    /**
     * Linear interpolation over evenly spaced samples: with five values and position 0.3, scaled
     * is 1.2, so the result is 0.8 of values[1] plus 0.2 of values[2].
     */
    private fun interpolateAuraField(values: List<Double>, position: Float): Float {
        if (values.isEmpty()) return 0f
        if (values.size == 1) return values.first().toFloat()
        // Clamping means positions outside 0 to 1 read the first or last sample; at exactly 1
        // lower and upper are both lastIndex and the fraction is 0.
        val scaled = position.coerceIn(0f, 1f) * values.lastIndex
        val lower = scaled.toInt().coerceIn(0, values.lastIndex)
        val upper = (lower + 1).coerceAtMost(values.lastIndex)
        val fraction = scaled - lower
        return (values[lower] * (1f - fraction) + values[upper] * fraction).toFloat()
    }

    /**
     * Interpolates activity along y between the positions in AURA_FIELD_CHAKRA_Y; values is read
     * at the same indices, so it needs an entry for every position used.
     */
    private fun chakraActivityAt(
        values: List<Float>,
        y: Float,
        fallback: Float
    ): Float {
        // With no activities, the caller's fallback (the variability in drawField) applies
        // everywhere.
        if (values.isEmpty()) return fallback
        if (y <= AURA_FIELD_CHAKRA_Y.first()) return values.first()
        if (y >= AURA_FIELD_CHAKRA_Y.last()) return values.last()

        // Needs AURA_FIELD_CHAKRA_Y in ascending order; the checks above make the upper index at
        // least 1, so the lower index is valid.
        val upperIndex = AURA_FIELD_CHAKRA_Y.indexOfFirst { it >= y }
        val lowerIndex = upperIndex - 1
        val fraction = (y - AURA_FIELD_CHAKRA_Y[lowerIndex]) /
            (AURA_FIELD_CHAKRA_Y[upperIndex] - AURA_FIELD_CHAKRA_Y[lowerIndex])
        return (values[lowerIndex] * (1f - fraction) + values[upperIndex] * fraction)
    }

    private fun buildAuraContourPath(
        bounds: RectF,
        presentation: AuraPortraitPresentation,
        scale: Float
    ): Path {
        // Points are placed from centerX using the full bounds width times the sampled half-width
        // fraction and the layer scale.
        val centerX = bounds.centerX()
        val halfWidth = bounds.width()
        // 48 steps give 49 samples from top to bottom of the bounds.
        val steps = 48
        val right = (0..steps).map { step ->
            val fraction = step / steps.toFloat()
            AuraCanvasPoint(
                x = centerX - halfWidth * auraContourHalfWidthAt(presentation, fraction) * scale,
                y = bounds.top + bounds.height() * fraction
            )
        }
        // Each sample is reflected across centerX and the list reversed, so this side runs from
        // bottom back to top.
        val left = right.asReversed().map { point ->
            AuraCanvasPoint(centerX - point.x + centerX, point.y)
        }

        // The outline goes down one side, across the bottom to the mirrored point, up the other
        // side, and close joins it back to the top.
        val path = Path()
        path.moveTo(right.first().x, right.first().y)
        appendSmoothedAuraSide(path, right)
        path.lineTo(left.first().x, left.first().y)
        appendSmoothedAuraSide(path, left)
        path.close()
        return path
    }

    /**
     * Expects the current path point at points[0]; inner points act as controls with segments
     * ending at midpoints, and the last point is reached by a straight line.
     */
    private fun appendSmoothedAuraSide(path: Path, points: List<AuraCanvasPoint>) {
        // With fewer than two points nothing is added; with exactly two the loop is empty and only
        // the closing line is drawn.
        if (points.size < 2) return
        for (index in 1 until points.lastIndex) {
            val control = points[index]
            val next = points[index + 1]
            path.quadTo(control.x, control.y, (control.x + next.x) / 2f, (control.y + next.y) / 2f)
        }
        path.lineTo(points.last().x, points.last().y)
    }

    private fun drawRegionalAuraTexture(
        canvas: Canvas,
        bounds: RectF,
        presentation: AuraPortraitPresentation,
        designUnit: Float
    ) {
        AURA_CHAKRA_VERTICAL_FRACTIONS.forEachIndexed { index, vertical ->
            val activity = presentation.regionalActivities
                .getOrElse(index) { presentation.normalizedScore }
                .coerceIn(0f, 1f)
            // Uses the same width and half-width formula as the scale-1 outer contour, so the dots
            // sit on its edge at each vertical fraction.
            val halfWidth = bounds.width() * auraContourHalfWidthAt(presentation, vertical)
            val y = bounds.top + bounds.height() * vertical
            listOf(-1f, 1f).forEach { side ->
                val x = bounds.centerX() + side * halfWidth
                repeat(4) { ring ->
                    val radius = (bounds.width() * (0.018f + activity * 0.014f)) * (1f + ring * 0.38f)
                    canvas.drawCircle(
                        x,
                        y,
                        max(1.5f * designUnit, radius),
                        fillPaint(withAlpha(presentation.palette.outerArgb, (0.12f + activity * 0.08f) / (ring + 2.2f)))
                    )
                }
            }
        }
    }

    private fun drawSoftAuraLayer(
        canvas: Canvas,
        centerX: Float,
        centerY: Float,
        width: Float,
        height: Float,
        colorArgb: Int,
        thickness: Float,
        opacity: Float
    ) {
        repeat(18) { index ->
            val fraction = index / 17f
            val expansion = thickness * fraction
            val ringAlpha = opacity * sin(fraction * Math.PI).toFloat().coerceAtLeast(0f) / 3.10f
            val oval = RectF(
                centerX - width / 2f - expansion,
                centerY - height / 2f - expansion,
                centerX + width / 2f + expansion,
                centerY + height / 2f + expansion
            )
            canvas.drawOval(
                oval,
                strokePaint(
                    color = withAlpha(colorArgb, ringAlpha),
                    width = max(2f, thickness / 18f * 2.4f)
                )
            )
        }
    }

    private fun drawAuraLobes(
        canvas: Canvas,
        centerX: Float,
        centerY: Float,
        horizontalRadius: Float,
        verticalRadius: Float,
        lobeRadius: Float,
        colorArgb: Int,
        opacity: Float,
        phase: Float
    ) {
        repeat(34) { index ->
            val angle = index * 2f * PI.toFloat() / 34f
            val wave = 1f + 0.075f * sin(index * 2.17f + phase)
            val x = centerX + horizontalRadius * cos(angle) * wave
            val y = centerY + verticalRadius * sin(angle) * wave
            repeat(5) { sublayer ->
                canvas.drawCircle(
                    x,
                    y,
                    lobeRadius * (1f + sublayer * 0.24f),
                    fillPaint(withAlpha(colorArgb, opacity / (sublayer + 2.0f)))
                )
            }
        }
    }

    /**
     * Draws a fixed silhouette in units around the given center, every offset multiplied by scale;
     * its shapes reach from 130 units above center to 139 below.
     */
    private fun drawStandingFigure(
        canvas: Canvas,
        centerX: Float,
        centerY: Float,
        scale: Float,
        colorArgb: Int
    ) {
        val fillPaint = fillPaint(colorArgb)
        // The head circle is offset slightly right, and the nose triangle below points right, so
        // the figure faces right.
        canvas.drawCircle(centerX + 4f * scale, centerY - 114f * scale, 16f * scale, fillPaint)

        val nose = Path().apply {
            moveTo(centerX + 14f * scale, centerY - 121f * scale)
            lineTo(centerX + 23f * scale, centerY - 115f * scale)
            lineTo(centerX + 15f * scale, centerY - 111f * scale)
            close()
        }
        canvas.drawPath(nose, fillPaint)

        val body = Path().apply {
            moveTo(centerX - 15f * scale, centerY - 92f * scale)
            cubicTo(
                centerX - 28f * scale, centerY - 63f * scale,
                centerX - 24f * scale, centerY - 9f * scale,
                centerX - 20f * scale, centerY + 24f * scale
            )
            cubicTo(
                centerX - 16f * scale, centerY + 44f * scale,
                centerX - 11f * scale, centerY + 50f * scale,
                centerX - 9f * scale, centerY + 62f * scale
            )
            lineTo(centerX - 7f * scale, centerY + 139f * scale)
            lineTo(centerX + 8f * scale, centerY + 139f * scale)
            lineTo(centerX + 12f * scale, centerY + 61f * scale)
            lineTo(centerX + 28f * scale, centerY + 139f * scale)
            lineTo(centerX + 43f * scale, centerY + 139f * scale)
            lineTo(centerX + 28f * scale, centerY + 47f * scale)
            cubicTo(
                centerX + 34f * scale, centerY + 1f * scale,
                centerX + 31f * scale, centerY - 58f * scale,
                centerX + 16f * scale, centerY - 91f * scale
            )
            close()
        }
        canvas.drawPath(body, fillPaint)

        // The two limbs are drawn as thick round-capped lines rather than filled shapes.
        canvas.drawLine(
            centerX + 22f * scale,
            centerY - 65f * scale,
            centerX + 39f * scale,
            centerY + 34f * scale,
            strokePaint(colorArgb, 11f * scale, Paint.Cap.ROUND)
        )
        canvas.drawLine(
            centerX - 15f * scale,
            centerY - 62f * scale,
            centerX - 7f * scale,
            centerY + 30f * scale,
            strokePaint(colorArgb, 10f * scale, Paint.Cap.ROUND)
        )
    }

    /**
     * Normalized x/y pairs are mapped into the bounds and joined with straight lines, then closed;
     * fewer than two floats give an empty path, and an odd trailing float is ignored.
     */
    private fun FloatArray.toRegisteredPath(bounds: RectF): Path =
        Path().also { path ->
            if (size < 2) return@also
            path.moveTo(bounds.left + this[0] * bounds.width(), bounds.top + this[1] * bounds.height())
            var index = 2
            while (index + 1 < size) {
                path.lineTo(bounds.left + this[index] * bounds.width(), bounds.top + this[index + 1] * bounds.height())
                index += 2
            }
            path.close()
        }

    /**
     * Dithering reduces visible banding in the smooth gradient fills.
     */
    private fun radialPaint(
        centerX: Float,
        centerY: Float,
        radius: Float,
        colors: IntArray
    ): Paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.DITHER_FLAG).apply {
        style = Paint.Style.FILL
        shader = RadialGradient(centerX, centerY, radius, colors, null, Shader.TileMode.CLAMP)
    }

    /**
     * Anti-aliased fill in the exact color given, including its alpha.
     */
    private fun fillPaint(colorArgb: Int): Paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL
        color = colorArgb
    }

    /**
     * Callers pass a round cap for the soft halo strokes; otherwise ends are square-cut at the
     * path end.
     */
    private fun strokePaint(
        color: Int,
        width: Float,
        cap: Paint.Cap = Paint.Cap.BUTT
    ): Paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        this.color = color
        strokeWidth = width
        strokeCap = cap
        strokeJoin = Paint.Join.MITER
    }

    /**
     * Replaces the alpha byte and keeps the RGB bits, so 0xFF112233 with alpha 0.5 becomes
     * 0x80112233 (127.5 rounds to 128).
     */
    private fun withAlpha(colorArgb: Int, alpha: Float): Int {
        val normalizedAlpha = (alpha.coerceIn(0f, 1f) * 255f).roundToInt()
        return (normalizedAlpha shl 24) or (colorArgb and 0x00FFFFFF)
    }

    /**
     * A plain pixel-space point used while building contour paths.
     */
    private data class AuraCanvasPoint(
        val x: Float,
        val y: Float
    )
}
