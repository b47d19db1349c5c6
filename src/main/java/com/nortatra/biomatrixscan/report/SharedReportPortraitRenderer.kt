/*
 * Draws three report illustrations onto an Android Canvas: a brain heat map, a circular dial with
 * a progress arc, and a layered rounded-square emblem. Each public draw method maps a design space
 * of fixed height (280, 245 or 255 units) and at most 360 units wide into the caller's bounds. It
 * does this with one translate and one uniform scale, centring horizontally and anchoring at the
 * top. Colours, scores and positions come from the presentation objects. Every Paint, Path and
 * shader is built fresh on each call. Each method restores the canvas to its own save count on
 * every return path after saving, so callers get the canvas back unchanged.
 */
package com.nortatra.biomatrixscan.report

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.PorterDuffXfermode
import android.graphics.RadialGradient
import android.graphics.RectF
import android.graphics.Shader
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sin

/**
 * Holds no state, so the draw methods can be called in any order and on any canvas.
 */
internal object SharedReportPortraitRenderer {

    /**
     * Draws the procedural brain when brainImage is null; otherwise draws the bitmap-based version
     * in the same scaled design space.
     */
    fun drawPsychoemotional(
        canvas: Canvas,
        bounds: RectF,
        presentation: PsychoemotionalPortraitPresentation,
        brainImage: Bitmap? = null
    ) {
        // Empty or inverted bounds draw nothing, and the method returns before any save, so no
        // restore is needed.
        if (bounds.width() <= 0f || bounds.height() <= 0f) return

        // Map a fixed 280-unit-high design space into the given bounds.
        val scale = bounds.height() / 280f
        // Guards against a NaN or infinite scale, for example from a NaN bounds height.
        if (!scale.isFinite() || scale <= 0f) return

        // Example: bounds 720×140 give scale 0.5 and 720/0.5 = 1440 design units, capped to 360,
        // so left = centerX − 90 in pixels. Bounds narrower than 360 design units keep their own
        // width.
        val contentWidth = min(360f, bounds.width() / scale)
        val left = bounds.centerX() - (contentWidth * scale / 2f)
        val top = bounds.top
        // The save count is taken before translate/scale so the image branch and the normal end
        // can both unwind to it.
        val save = canvas.save()
        canvas.translate(left, top)
        canvas.scale(scale, scale)

        val portrait = RectF(0f, 0f, contentWidth, 280f)
        if (brainImage != null) {
            drawPsychoemotionalImage(canvas, portrait, presentation, brainImage)
            canvas.restoreToCount(save)
            return
        }

        // With the 280-unit space, the drawing spans y 10..269: cy = (269 + 10) / 2 = 139.5 and ry
        // = 129.5. rx is 108 once the content is 360 wide (0.3 × 360).
        val height = portrait.height() - 11f
        val cx = portrait.centerX()
        val cy = (height + 10f) / 2f
        val rx = min(portrait.width() * 0.3f, 108f)
        val ry = (height - 10f) / 2f
        val brain = brainOutline(cx, cy, rx, ry)

        // This wide translucent band is stroked before clipping, so the half lying outside the
        // outline survives the clipped fills that follow.
        canvas.drawPath(
            brain,
            strokePaint(alphaColor(0xFF000000.toInt(), 0.13f), 12f, Paint.Cap.BUTT, Paint.Join.ROUND)
        )

        // Heat spots and the highlight are clipped to the brain outline; the clip is undone before
        // the outline is stroked again on top.
        val clipSave = canvas.save()
        canvas.clipPath(brain)
        canvas.drawRect(cx - rx * 1.1f, 10f, cx + rx * 1.1f, height, fillPaint(presentation.baseColorArgb))

        // Heat centres are offsets scaled by rx and ry around the centre. Radius cycles over three
        // sizes, 0.36, 0.405 and 0.45 of rx, which is about 38.9, 43.7 and 48.6 when rx is 108.
        psychoemotionalHeatCenters.forEachIndexed { index, point ->
            val x = cx + point.first * rx
            val y = cy + point.second * ry
            val radius = rx * (0.36f + ((index % 3) * 0.045f))
            // Integer division by 17 rotates the palette with the score. For example, score 40
            // gives a shift of 2, so spot 1 takes colour 3 modulo the palette size.
            val color = presentation.heatColorsArgb[(index + presentation.score / 17) % presentation.heatColorsArgb.size]
            val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                // The gradient is fully the heat colour at the centre, 68% alpha halfway out and
                // transparent at the rim, so overlapping spots blend.
                shader = RadialGradient(
                    x, y, radius,
                    intArrayOf(color, alphaColor(color, 0.68f), alphaColor(color, 0f)),
                    floatArrayOf(0f, 0.5f, 1f),
                    Shader.TileMode.CLAMP
                )
            }
            canvas.drawCircle(x, y, radius, paint)
        }

        // Gives a soft white highlight: a 28% white gradient centred up and left of the middle,
        // fading out by 0.78 rx.
        canvas.drawOval(
            RectF(cx - rx, cy - ry, cx + rx, cy + ry),
            Paint(Paint.ANTI_ALIAS_FLAG).apply {
                shader = RadialGradient(
                    cx - rx * 0.24f,
                    cy - ry * 0.35f,
                    rx * 0.78f,
                    intArrayOf(alphaColor(0xFFFFFFFF.toInt(), 0.28f), alphaColor(0xFFFFFFFF.toInt(), 0f)),
                    floatArrayOf(0f, 1f),
                    Shader.TileMode.CLAMP
                )
            }
        )
        canvas.restoreToCount(clipSave)

        // The crisp outline is stroked after the clip is restored, so it sits over the fills at
        // full width.
        canvas.drawPath(
            brain,
            strokePaint(alphaColor(0xFF31547F.toInt(), 0.82f), 1.8f, Paint.Cap.BUTT, Paint.Join.ROUND)
        )

        // The central fissure runs from 0.94 ry above the centre to 0.77 ry below, wobbling no
        // more than about 0.055 rx sideways.
        val midline = Path().apply {
            moveTo(cx, cy - ry * 0.94f)
            cubicTo(cx - rx * 0.045f, cy - ry * 0.61f, cx + rx * 0.055f, cy - ry * 0.31f, cx, cy - ry * 0.05f)
            cubicTo(cx - rx * 0.05f, cy + ry * 0.25f, cx + rx * 0.055f, cy + ry * 0.48f, cx, cy + ry * 0.77f)
        }
        // The dark stroke and then a thin 24% white stroke on the same path give each groove a
        // highlighted edge; the same pairing is used for the folds below.
        canvas.drawPath(midline, strokePaint(alphaColor(0xFF173A70.toInt(), 0.78f), 2.2f, Paint.Cap.ROUND))
        canvas.drawPath(midline, strokePaint(alphaColor(0xFFFFFFFF.toInt(), 0.24f), 0.7f, Paint.Cap.ROUND))

        // side takes only −1 and 1, mirroring every fold and strand into the left and right
        // halves.
        for (side in -1..1 step 2) {
            // Six fold rows are placed 0.25 ry apart from −0.67 ry, the last at +0.58 ry. bend
            // flips sign per row, so neighbouring folds curve in opposite directions.
            repeat(6) { row ->
                val y = cy - ry * 0.67f + row * ry * 0.25f
                val bend = if (row % 2 == 0) 1f else -1f
                val path = Path().apply {
                    moveTo(cx + rx * 0.1f * side, y)
                    cubicTo(cx + rx * 0.27f * side, y + ry * 0.1f * bend, cx + rx * 0.38f * side, y - ry * 0.11f * bend, cx + rx * 0.51f * side, y)
                    cubicTo(cx + rx * 0.64f * side, y + ry * 0.1f * bend, cx + rx * 0.74f * side, y - ry * 0.07f * bend, cx + rx * 0.82f * side, y - ry * 0.01f * bend)
                }
                canvas.drawPath(path, strokePaint(alphaColor(0xFF173A70.toInt(), 0.55f), 1.25f, Paint.Cap.ROUND))
                canvas.drawPath(path, strokePaint(alphaColor(0xFFFFFFFF.toInt(), 0.24f), 0.45f, Paint.Cap.ROUND))
            }

            // Three vertical strands per side sit at 0.27, 0.47 and 0.67 rx from the midline, and
            // each starts 0.06 ry lower than the previous one.
            repeat(3) { index ->
                val baseX = cx + rx * (0.27f + index * 0.2f) * side
                val strand = Path().apply {
                    moveTo(baseX, cy - ry * 0.72f + index * ry * 0.06f)
                    cubicTo(baseX + rx * 0.11f * side, cy - ry * 0.42f, baseX - rx * 0.09f * side, cy - ry * 0.13f, baseX, cy + ry * 0.12f)
                    cubicTo(baseX + rx * 0.08f * side, cy + ry * 0.34f, baseX - rx * 0.07f * side, cy + ry * 0.53f, baseX - rx * 0.02f * side, cy + ry * 0.68f)
                }
                canvas.drawPath(strand, strokePaint(alphaColor(0xFF173A70.toInt(), 0.38f), 0.9f, Paint.Cap.ROUND))
            }
        }

        // Undoes the translate and scale applied at the start.
        canvas.restoreToCount(save)
    }

    /**
     * bounds here is already in design units, because the caller has applied translate and scale.
     */
    private fun drawPsychoemotionalImage(
        canvas: Canvas,
        bounds: RectF,
        presentation: PsychoemotionalPortraitPresentation,
        brainImage: Bitmap
    ) {
        // Paints the paper-coloured card behind the image.
        canvas.drawRoundRect(bounds, 10f, 10f, fillPaint(0xFFF7F4EF.toInt()))
        // The image is a square inset 10 units from the shorter side. For a 360×280 portrait it is
        // 260 units, centred on the card.
        val imageSize = min(bounds.width() - 20f, bounds.height() - 20f)
        val image = RectF(
            bounds.centerX() - imageSize / 2f,
            bounds.centerY() - imageSize / 2f,
            bounds.centerX() + imageSize / 2f,
            bounds.centerY() + imageSize / 2f
        )
        // The first pass keeps the bitmap's alpha shape but replaces its colour with the base
        // colour (SRC_IN), at 72% opacity.
        canvas.drawBitmap(
            brainImage, null, image,
            Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG).apply {
                alpha = (255f * 0.72f).roundToInt()
                colorFilter = PorterDuffColorFilter(presentation.baseColorArgb, PorterDuff.Mode.SRC_IN)
            }
        )

        // An offscreen layer isolates the heat spots, so the later DST_IN pass masks only them and
        // not the tinted base already on the canvas.
        val saveLayer = canvas.saveLayer(image, null)
        // Spots shrink when nativeStrokes is non-empty: on a 260-unit image the radius is 22.1
        // instead of 52.
        val sweepRadius = imageSize * if (presentation.nativeStrokes.isEmpty()) 0.2f else 0.085f
        // Heat centres are taken as fractions of the image square's width and height.
        presentation.heatCenters().forEachIndexed { index, point ->
            val cx = image.left + image.width() * point.first
            val cy = image.top + image.height() * point.second
            val color = presentation.heatColor(index)
            canvas.drawCircle(
                cx, cy, sweepRadius,
                Paint(Paint.ANTI_ALIAS_FLAG).apply {
                    shader = RadialGradient(
                        cx,
                        cy,
                        sweepRadius,
                        intArrayOf(alphaColor(color, 0.34f), alphaColor(color, 0.10f), alphaColor(color, 0f)),
                        floatArrayOf(0f, 0.5f, 1f),
                        Shader.TileMode.CLAMP
                    )
                }
            )
        }
        // Keep the heat glow only where the brain image is opaque.
        canvas.drawBitmap(
            brainImage, null, image,
            Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG).apply {
                // DST_IN keeps each layer pixel only as far as the bitmap is opaque there,
                // trimming the glow to the brain shape.
                xfermode = PorterDuffXfermode(PorterDuff.Mode.DST_IN)
            }
        )
        // Restoring composites the masked heat layer onto the tinted base.
        canvas.restoreToCount(saveLayer)
        // A last untinted pass at 58% opacity lays the bitmap's own detail over the colour and
        // heat.
        canvas.drawBitmap(
            brainImage, null, image,
            Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG).apply {
                alpha = (255f * 0.58f).roundToInt()
            }
        )
    }

    /**
     * Draws a dial: a shaded disc with rings and spokes, plus a 270° track whose filled part
     * follows visualPosition.
     */
    fun drawAutocorrelation(
        canvas: Canvas,
        bounds: RectF,
        presentation: AutocorrelationPortraitPresentation
    ) {
        if (bounds.width() <= 0f || bounds.height() <= 0f) return

        val scale = bounds.height() / 245f
        if (!scale.isFinite() || scale <= 0f) return

        val contentWidth = min(360f, bounds.width() / scale)
        val left = bounds.centerX() - (contentWidth * scale / 2f)
        val top = bounds.top
        val save = canvas.save()
        canvas.translate(left, top)
        canvas.scale(scale, scale)

        val portrait = RectF(0f, 0f, contentWidth, 245f)
        val cx = portrait.centerX()
        val cy = portrait.centerY()
        // With 360 units of width, 0.34 × 360 = 122.4 is capped to 94, so the arc radius is 106
        // and the arc sits 12 units outside the disc.
        val radius = min(portrait.width() * 0.34f, 94f)
        val arcRadius = radius + 12f
        val strokeCap = Paint.Cap.ROUND
        val progressColor = presentation.stateColorArgb

        canvas.drawCircle(
            cx,
            cy,
            radius,
            Paint(Paint.ANTI_ALIAS_FLAG).apply {
                // The disc shades from the state colour at the centre to two fixed colours at
                // mid-radius and at the rim.
                shader = RadialGradient(
                    cx,
                    cy,
                    radius,
                    intArrayOf(alphaColor(progressColor, 0.94f), -14755894, alphaColor(-14990489, 0.88f)),
                    floatArrayOf(0f, 0.5f, 1f),
                    Shader.TileMode.CLAMP
                )
            }
        )

        // Five evenly spaced rings at radius/5 steps; stroke width stays at least 1 unit.
        repeat(5) { ring ->
            canvas.drawCircle(
                cx,
                cy,
                radius * (ring + 1) / 5f,
                strokePaint(alphaColor(SHARED_REPORT_PAPER_ARGB, 0.24f), max(1f, radius * 0.008f))
            )
        }

        // Twelve spokes 30° apart, the first pointing along +x.
        repeat(12) { index ->
            val angle = index * PI.toFloat() * 2f / 12f
            canvas.drawLine(
                cx,
                cy,
                cx + cos(angle) * radius,
                cy + sin(angle) * radius,
                strokePaint(alphaColor(SHARED_REPORT_PAPER_ARGB, 0.10f), 1f)
            )
        }

        canvas.drawCircle(cx, cy, radius, strokePaint(alphaColor(SHARED_REPORT_INK_ARGB, 0.43f), 1.4f))
        // Canvas angles run clockwise from 3 o'clock, so the track starts at 135° (lower left),
        // sweeps 270° and ends at 45° (lower right), leaving the gap at the bottom. It is drawn at
        // 18% alpha.
        canvas.drawArc(
            RectF(cx - arcRadius, cy - arcRadius, cx + arcRadius, cy + arcRadius),
            135f,
            270f,
            false,
            strokePaint(alphaColor(progressColor, 0.18f), 8f, strokeCap)
        )
        // The solid arc is skipped for zero or negative positions. For example, 0.5 sweeps 135°
        // and ends straight up at 270°.
        if (presentation.visualPosition > 0f) {
            canvas.drawArc(
                RectF(cx - arcRadius, cy - arcRadius, cx + arcRadius, cy + arcRadius),
                135f,
                270f * presentation.visualPosition,
                false,
                strokePaint(progressColor, 8f, strokeCap)
            )
        }

        canvas.restoreToCount(save)
    }

    /**
     * Draws a rounded-square emblem whose colours and lobe counts depend on presentation.variant.
     */
    fun drawFractal(canvas: Canvas, bounds: RectF, presentation: FractalPortraitPresentation) {
        if (bounds.width() <= 0f || bounds.height() <= 0f) return

        val scale = bounds.height() / 255f
        if (!scale.isFinite() || scale <= 0f) return

        val contentWidth = min(360f, bounds.width() / scale)
        val left = bounds.centerX() - (contentWidth * scale / 2f)
        val top = bounds.top
        val save = canvas.save()
        canvas.translate(left, top)
        canvas.scale(scale, scale)

        val portrait = RectF(0f, 0f, contentWidth, 255f)

        // The clamp keeps the index valid for the six-entry colour tables: 9 becomes 5 and −1
        // becomes 0.
        val safeVariant = presentation.variant.coerceIn(0, 5)
        // Per-variant colors for the body, the outer blobs and the blob cores.
        val bodyColors = intArrayOf(-14628569, -11155160, -4601558, -22759, -39640, -50642)
        val blobColors = intArrayOf(-1496039, -971998, -7380, -1703743, -5626338, -13495794)
        val coreColors = intArrayOf(-3793, -6874, -1168862, -16719153, -1583692, -4773085)
        val cx = portrait.centerX()
        val cy = portrait.centerY()
        // For a 360-wide content area, 0.34 × 360 = 122.4 is capped to 108.
        val size = min(portrait.width() * 0.34f, 108f)

        // The backing surface extends 8 units beyond the body on every side.
        val surfaceRect = RectF(cx - size - 8f, cy - size - 8f, cx + size + 8f, cy + size + 8f)
        canvas.drawRoundRect(surfaceRect, size * 0.3f, size * 0.3f, fillPaint(alphaColor(-3696068, 0.08f)))
        canvas.drawRoundRect(surfaceRect, size * 0.3f, size * 0.3f, strokePaint(alphaColor(-3696068, 0.72f), 1.4f))

        // Draws a rounded square of half-size radius with 30% corner rounding, a diagonal gradient
        // fill and a translucent outline.
        fun blob(radius: Float, fill: Int, stroke: Int) {
            val roundedRect = RectF(cx - radius, cy - radius, cx + radius, cy + radius)
            canvas.drawRoundRect(
                roundedRect,
                radius * 0.3f,
                radius * 0.3f,
                Paint(Paint.ANTI_ALIAS_FLAG).apply {
                    shader = LinearGradient(
                        roundedRect.left,
                        roundedRect.top,
                        roundedRect.right,
                        roundedRect.bottom,
                        intArrayOf(alphaColor(fill, 0.82f), fill, alphaColor(fill, 0.76f)),
                        floatArrayOf(0f, 0.5f, 1f),
                        Shader.TileMode.CLAMP
                    )
                }
            )
            // Stroke width is max(1.2, 0.008 r) × 1.5. For r = 108 that is max(1.2, 0.864) × 1.5 =
            // 1.8.
            canvas.drawRoundRect(roundedRect, radius * 0.3f, radius * 0.3f, strokePaint(alphaColor(stroke, 0.56f), max(1.2f, radius * 0.008f) * 1.5f))
        }

        blob(size, bodyColors[safeVariant], -14132703)
        // With size 108 the inset is 14.04 units and the inner panel's corners are rounded by
        // 24.84.
        val inset = size * 0.13f
        val innerRect = RectF(cx - size + inset, cy - size + inset, cx + size - inset, cy + size - inset)
        canvas.drawRoundRect(
            innerRect,
            size * 0.23f,
            size * 0.23f,
            fillPaint(intArrayOf(-16067812, -13383353, -15947104, -16734041, -12110029, -16315892)[safeVariant])
        )

        // Left lobe: it starts near the upper-left corner, bows in to 0.12 size left of centre,
        // reaches the lower-left corner and returns along the outer edge. rightSmile mirrors it.
        val smile = Path().apply {
            moveTo(cx - size * 0.79f, cy - size * 0.78f)
            cubicTo(cx - size * 0.40f, cy - size * 0.68f, cx - size * 0.44f, cy - size * 0.27f, cx - size * 0.12f, cy)
            cubicTo(cx - size * 0.44f, cy + size * 0.27f, cx - size * 0.40f, cy + size * 0.68f, cx - size * 0.79f, cy + size * 0.78f)
            cubicTo(cx - size * 0.94f, cy + size * 0.44f, cx - size * 0.94f, cy - size * 0.44f, cx - size * 0.79f, cy - size * 0.78f)
            close()
        }
        val rightSmile = Path().apply {
            moveTo(cx + size * 0.79f, cy - size * 0.78f)
            cubicTo(cx + size * 0.40f, cy - size * 0.68f, cx + size * 0.44f, cy - size * 0.27f, cx + size * 0.12f, cy)
            cubicTo(cx + size * 0.44f, cy + size * 0.27f, cx + size * 0.40f, cy + size * 0.68f, cx + size * 0.79f, cy + size * 0.78f)
            cubicTo(cx + size * 0.94f, cy + size * 0.44f, cx + size * 0.94f, cy - size * 0.44f, cx + size * 0.79f, cy - size * 0.78f)
            close()
        }
        // Variants 0–2 get a dense lobe colour (92% alpha) and variants 3–5 a lighter one (52%).
        val darkLip = alphaColor(-16220632, if (safeVariant < 3) 0.92f else 0.52f)
        canvas.drawPath(smile, fillPaint(darkLip))
        canvas.drawPath(rightSmile, fillPaint(darkLip))

        // Four ornaments sit at the quadrant offsets ±0.38 size in x and ±0.39 in y. Index 0 is
        // top-left, 1 top-right, 2 bottom-left and 3 bottom-right.
        repeat(4) { index ->
            val ox = cx + size * 0.38f * if (index % 2 == 0) -1f else 1f
            val oy = cy + size * 0.39f * if (index < 2) -1f else 1f
            val outer = Path()
            // 80 samples with a 2π/79 step make the last sample land back on the first point. The
            // radius mixes an 8% three-lobe wobble with an 18% (variant + 5)-lobe wobble, and y is
            // squeezed to 82%.
            for (step in 0 until 80) {
                val angle = step * PI * 2.0 / 79.0
                // The base radius grows by 0.006 size per variant, from 0.30 size for variant 0 to
                // 0.33 size for variant 5.
                val radius = size * (0.30f + safeVariant * 0.006f) *
                    (1f + cos(3 * angle).toFloat() * 0.08f + sin((safeVariant + 5) * angle).toFloat() * 0.18f)
                val x = ox + cos(angle).toFloat() * radius
                val y = oy + sin(angle).toFloat() * radius * 0.82f
                if (step == 0) outer.moveTo(x, y) else outer.lineTo(x, y)
            }
            outer.close()
            canvas.drawPath(outer, fillPaint(alphaColor(blobColors[safeVariant], 0.97f)))
            canvas.drawPath(outer, strokePaint(alphaColor(-10530028, 0.72f), max(1.2f, size * 0.008f)))

            // Three nested rings of radius 0.205, 0.156 and 0.107 size. Each pulses ±20% with
            // (variant + 6 + ring) lobes and is flattened to 88% height.
            for (ring in 0..2) {
                val radius = size * (0.205f - ring * 0.049f)
                val path = Path()
                for (step in 0 until 72) {
                    val angle = step * PI * 2.0 / 71.0
                    val yEllipse = 0.88f
                    val pulse = 1f + sin((safeVariant + 6 + ring) * angle).toFloat() * 0.20f
                    val x = ox + cos(angle).toFloat() * radius * pulse
                    val y = oy + sin(angle).toFloat() * radius * yEllipse * pulse
                    if (step == 0) path.moveTo(x, y) else path.lineTo(x, y)
                }
                path.close()
                // The innermost ring (ring 2) is black only for variant 5. The middle ring
                // switches to the blob colour from variant 3 upward.
                val color = when (ring) {
                    0 -> coreColors[safeVariant]
                    1 -> if (safeVariant <= 2) -16729412 else blobColors[safeVariant]
                    else -> when (safeVariant) {
                        5 -> 0xFF000000.toInt()
                        else -> -3260
                    }
                }
                canvas.drawPath(path, fillPaint(alphaColor(color, 0.95f)))
                canvas.drawPath(path, strokePaint(alphaColor(0xFFFFFFFF.toInt(), 0.44f), max(1.2f, size * 0.008f) * 0.58f))
            }
            // Small glow: white at the centre, core colour at half radius, transparent at 0.10
            // size.
            canvas.drawCircle(
                ox,
                oy,
                size * 0.10f,
                Paint(Paint.ANTI_ALIAS_FLAG).apply {
                    shader = RadialGradient(
                        ox,
                        oy,
                        size * 0.10f,
                        intArrayOf(alphaColor(0xFFFFFFFF.toInt(), 0.90f), coreColors[safeVariant], alphaColor(coreColors[safeVariant], 0f)),
                        floatArrayOf(0f, 0.5f, 1f),
                        Shader.TileMode.CLAMP
                    )
                }
            )
        }

        // The path runs from 0.56 size above the centre to 0.56 size below and back over the same
        // curves. It bulges left in the upper half and right in the lower half.
        val chevron = Path().apply {
            moveTo(cx, cy - size * 0.56f)
            cubicTo(cx - size * 0.17f, cy - size * 0.34f, cx - size * 0.17f, cy - size * 0.14f, cx, cy)
            cubicTo(cx + size * 0.17f, cy + size * 0.14f, cx + size * 0.17f, cy + size * 0.34f, cx, cy + size * 0.56f)
            cubicTo(cx + size * 0.17f, cy + size * 0.34f, cx + size * 0.17f, cy + size * 0.14f, cx, cy)
            cubicTo(cx - size * 0.17f, cy - size * 0.14f, cx - size * 0.17f, cy - size * 0.34f, cx, cy - size * 0.56f)
            close()
        }
        // Variants 0–2 get one solid colour; variants 3–5 get another at 86% alpha.
        canvas.drawPath(chevron, fillPaint(if (safeVariant < 3) -16734556 else alphaColor(-2031421, 0.86f)))
        canvas.drawPath(chevron, strokePaint(alphaColor(0xFFFFFFFF.toInt(), 0.62f), max(1.2f, size * 0.008f)))
        // A centre disc of 0.15 size, black for variant 5, topped by a 0.065-size dot in the
        // variant's core colour.
        canvas.drawCircle(cx, cy, size * 0.15f, fillPaint(if (safeVariant == 5) 0xFF000000.toInt() else -16733785))
        canvas.drawCircle(cx, cy, size * 0.065f, fillPaint(coreColors[safeVariant]))

        // Returns the canvas to the state saved before the design-space transform.
        canvas.restoreToCount(save)
    }
}
