/*
 * Turns report scores into portrait presentation values and supplies the drawing helpers for those
 * portraits. The score builders share the band thresholds 17, 33, 50, 66 and 83: the
 * psychoemotional one picks a base color and a four-color palette, the autocorrelation one maps a
 * balance index to a 0..1 fraction and a color, and the fractal one picks a level from 0 to 5. The
 * heatCenters and heatColor extensions lay out heat points and color them. When the model supplies
 * stroke values they use a 50-point grid, and otherwise a fixed six-point set. Path, paint and
 * viewport helpers draw a mirrored brain outline in design coordinates scaled into view bounds.
 */
package com.nortatra.biomatrixscan.report

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import com.nortatra.biomatrixscan.signal.NortaTraModel
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Fourteen offsets around the origin, all within ±0.73 on each axis, unlike the 0..1 fractions
 * returned by heatCenters.
 */
internal val psychoemotionalHeatCenters = listOf(
    -0.48f to -0.61f,
    -0.17f to -0.73f,
    0.18f to -0.72f,
    0.50f to -0.57f,
    -0.64f to -0.23f,
    -0.25f to -0.29f,
    0.24f to -0.31f,
    0.65f to -0.18f,
    -0.60f to 0.22f,
    -0.22f to 0.19f,
    0.23f to 0.17f,
    0.61f to 0.25f,
    -0.35f to 0.58f,
    0.35f to 0.57f,
)

/**
 * The score is clamped to 0..100, but the bands below test the raw value; since they are monotone,
 * 120 lands in the top band and -5 in the bottom one. Missing model or series give empty strokes
 * through orEmpty, which switches heatCenters and heatColor to their fallback layouts.
 */
internal fun buildPsychoemotionalPortraitPresentation(
    value: Int,
    model: NortaTraModel? = null,
): PsychoemotionalPortraitPresentation =
    PsychoemotionalPortraitPresentation(
        score = value.coerceIn(0, 100),
        baseColorArgb = when {
            // Example: 70 fails the 83 test and passes the 66 test, so it takes the second color.
            value >= 83 -> 0xFF176AD8.toInt()
            value >= 66 -> 0xFF168CCB.toInt()
            value >= 50 -> 0xFF20B985.toInt()
            value >= 33 -> 0xFF8BBE4A.toInt()
            value >= 17 -> 0xFFC85B35.toInt()
            else -> 0xFF391B2B.toInt()
        },
        heatColorsArgb = when {
            value >= 83 -> listOf(0xFF004CE8.toInt(), 0xFF00A8F4.toInt(), 0xFF57D9FF.toInt(), 0xFF176AD8.toInt())
            value >= 66 -> listOf(0xFF075EDB.toInt(), 0xFF00C2D5.toInt(), 0xFF3DDF9E.toInt(), 0xFF0C8FE4.toInt())
            value >= 50 -> listOf(0xFF00B8C7.toInt(), 0xFF51DF76.toInt(), 0xFFC6EB42.toInt(), 0xFF10B7A2.toInt())
            value >= 33 -> listOf(0xFF54D45E.toInt(), 0xFFFFFF38.toInt(), 0xFFFFA226.toInt(), 0xFFF0543B.toInt())
            value >= 17 -> listOf(0xFFFFC52F.toInt(), 0xFFFF642E.toInt(), 0xFFD62F28.toInt(), 0xFF4D2025.toInt())
            else -> listOf(0xFFEE3C2B.toInt(), 0xFF9D1B22.toInt(), 0xFF32151D.toInt(), 0xFF08090E.toInt())
        },
        nativeStrokes = model?.series("raw_splines.strokes_1").orEmpty() +
            model?.series("raw_splines.strokes_2").orEmpty(),
    )

/**
 * Example grid point: index 37 gives band 1 and bandIndex 12, so x = 0.23 + 0.30 + 2 × 0.06 = 0.65
 * and y = 0.22 + 2 × 0.14 = 0.50.
 */
internal fun PsychoemotionalPortraitPresentation.heatCenters(): List<Pair<Float, Float>> {
    if (nativeStrokes.isEmpty()) {
        return listOf(
            0.37f to 0.28f,
            0.63f to 0.31f,
            0.31f to 0.52f,
            0.67f to 0.54f,
            0.43f to 0.72f,
            0.61f to 0.70f,
        )
    }
    // Two side-by-side 5x5 grids of points, one per band.
    return (0 until 50).map { index ->
        val band = index / 25
        // x spans 0.23..0.47 in band 0 and 0.53..0.77 in band 1, and y spans 0.22..0.78.
        val bandIndex = index % 25
        (0.23f + band * 0.30f + (bandIndex % 5) * 0.06f) to (0.22f + (bandIndex / 5) * 0.14f)
    }
}

/**
 * Precondition: with strokes, index must be below nativeStrokes.size, or the list access throws.
 */
internal fun PsychoemotionalPortraitPresentation.heatColor(index: Int): Int =
    if (nativeStrokes.isEmpty()) {
        // The palette turns by score / 17. For score 70 the shift is 4, so index 1 picks entry (1
        // + 4) % 4 = 1.
        heatColorsArgb[(index + score / 17) % heatColorsArgb.size]
    } else {
        // Each stroke value is rounded and banded by the same thresholds as the score.
        buildPsychoemotionalPortraitPresentation(nativeStrokes[index].roundToInt()).baseColorArgb
    }

/**
 * Piecewise linear, continuous at 35 (0.30) and 145 (0.70), and saturating at 1.0 from 300 upward.
 * Negative input clamps to 0.
 */
internal fun buildAutocorrelationPortraitPresentation(balanceIndex: Double): AutocorrelationPortraitPresentation =
    AutocorrelationPortraitPresentation(
        when {
            balanceIndex < 35.0 -> (balanceIndex / 35.0 * 0.30).coerceIn(0.0, 0.30)
            // Example: 90 gives 0.30 + 55 / 110 × 0.40 = 0.50.
            balanceIndex <= 145.0 -> 0.30 + (balanceIndex - 35.0) / 110.0 * 0.40
            else -> 0.70 + ((balanceIndex - 145.0) / 155.0).coerceIn(0.0, 1.0) * 0.30
        }.toFloat(),
        when {
            balanceIndex < 35.0 -> 0xFF1B4367.toInt()
            balanceIndex > 145.0 -> 0xFFB84444.toInt()
            else -> 0xFF1A5B4C.toInt()
        },
    )

/**
 * Higher values give lower levels, so 100 maps to 0 and 16 maps to 5.
 */
internal fun buildFractalPortraitPresentation(value: Int): FractalPortraitPresentation {
    val level = value.coerceIn(0, 100)
    return FractalPortraitPresentation(
        when (level) {
            in 83..100 -> 0
            in 66..82 -> 1
            in 50..65 -> 2
            in 33..49 -> 3
            in 17..32 -> 4
            else -> 5
        },
    )
}

/**
 * Closed path of ten cubic segments, starting and ending at the top centre. The right five mirror
 * the left five about centerX, and the bottom meets at a notch 0.79 halfHeight below centre.
 * Control points reach 1.08 halfWidth and 1.03 halfHeight, so the curve can bulge slightly past
 * the nominal box.
 */
internal fun brainOutline(
    centerX: Float,
    centerY: Float,
    halfWidth: Float,
    halfHeight: Float,
): Path = Path().apply {
    moveTo(centerX, centerY - halfHeight)
    cubicTo(centerX - halfWidth * 0.17f, centerY - halfHeight * 1.03f, centerX - halfWidth * 0.38f, centerY - halfHeight * 0.93f, centerX - halfWidth * 0.49f, centerY - halfHeight * 0.73f)
    cubicTo(centerX - halfWidth * 0.78f, centerY - halfHeight * 0.70f, centerX - halfWidth * 0.97f, centerY - halfHeight * 0.43f, centerX - halfWidth * 0.89f, centerY - halfHeight * 0.18f)
    cubicTo(centerX - halfWidth * 1.08f, centerY - halfHeight * 0.02f, centerX - halfWidth * 1.02f, centerY + halfHeight * 0.28f, centerX - halfWidth * 0.82f, centerY + halfHeight * 0.39f)
    cubicTo(centerX - halfWidth * 0.83f, centerY + halfHeight * 0.69f, centerX - halfWidth * 0.53f, centerY + halfHeight * 0.92f, centerX - halfWidth * 0.25f, centerY + halfHeight * 0.82f)
    cubicTo(centerX - halfWidth * 0.14f, centerY + halfHeight * 0.98f, centerX - halfWidth * 0.04f, centerY + halfHeight * 0.91f, centerX, centerY + halfHeight * 0.79f)
    cubicTo(centerX + halfWidth * 0.04f, centerY + halfHeight * 0.91f, centerX + halfWidth * 0.14f, centerY + halfHeight * 0.98f, centerX + halfWidth * 0.25f, centerY + halfHeight * 0.82f)
    cubicTo(centerX + halfWidth * 0.53f, centerY + halfHeight * 0.92f, centerX + halfWidth * 0.83f, centerY + halfHeight * 0.69f, centerX + halfWidth * 0.82f, centerY + halfHeight * 0.39f)
    cubicTo(centerX + halfWidth * 1.02f, centerY + halfHeight * 0.28f, centerX + halfWidth * 1.08f, centerY - halfHeight * 0.02f, centerX + halfWidth * 0.89f, centerY - halfHeight * 0.18f)
    cubicTo(centerX + halfWidth * 0.97f, centerY - halfHeight * 0.43f, centerX + halfWidth * 0.78f, centerY - halfHeight * 0.70f, centerX + halfWidth * 0.49f, centerY - halfHeight * 0.73f)
    cubicTo(centerX + halfWidth * 0.38f, centerY - halfHeight * 0.93f, centerX + halfWidth * 0.17f, centerY - halfHeight * 1.03f, centerX, centerY - halfHeight)
    close()
}

// Scales the design to the bounds' height and centers it horizontally, clipping the width to what fits.
private fun withDesignViewport(
    canvas: Canvas,
    bounds: RectF,
    designWidth: Float,
    designHeight: Float,
    draw: (RectF) -> Unit,
) {
    // Empty bounds, or a scale that is infinite, NaN or non-positive, draw nothing.
    if (bounds.width() <= 0f || bounds.height() <= 0f) return
    val scale = bounds.height() / designHeight
    if (!scale.isFinite() || scale <= 0f) return
    // Example: bounds 300×200 and design 400×100 give scale 2, width min(400, 150) = 150 design
    // units, and 300 pixels centred.
    val designSpaceWidth = min(designWidth, bounds.width() / scale)
    val fittedWidth = designSpaceWidth * scale
    val left = bounds.centerX() - fittedWidth / 2f
    val top = bounds.top
    // Saving and restoring to the saved count keeps the translate and scale from leaking into
    // later drawing.
    val save = canvas.save()
    canvas.translate(left, top)
    canvas.scale(scale, scale)
    draw(RectF(0f, 0f, designSpaceWidth, designHeight))
    canvas.restoreToCount(save)
}

/**
 * Returns a fresh anti-aliased Paint on every call, so callers may change it freely.
 */
internal fun strokePaint(
    colorArgb: Int,
    width: Float,
    cap: Paint.Cap = Paint.Cap.BUTT,
    join: Paint.Join = Paint.Join.MITER,
): Paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
    style = Paint.Style.STROKE
    color = colorArgb
    strokeWidth = width
    strokeCap = cap
    strokeJoin = join
}

/**
 * Replaces only the alpha byte. Example: 0.5 rounds 127.5 to 128, placed in bits 24..31.
 */
internal fun alphaColor(colorArgb: Int, alpha: Float): Int =
    (colorArgb and 0x00FFFFFF) or ((alpha.coerceIn(0f, 1f) * 255f).roundToInt() shl 24)
