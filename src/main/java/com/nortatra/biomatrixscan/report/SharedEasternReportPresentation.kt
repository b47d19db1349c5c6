/*
 * Turns loose named scores into fixed-order chakra and meridian presentations, and holds the
 * geometry and Canvas drawing helpers for the Eastern report. Chakras are matched by name, then by
 * list position, and meridians through a canonical two-letter code; every value is clamped to
 * 0..100. Each of the five elements falls back to an average of its paired meridians when no
 * element score is given. Viewport functions map a design coordinate space onto screen bounds, and
 * withEasternViewport applies that mapping to a Canvas around a drawing block, then restores it.
 * The drawing helpers work in caller-supplied units and create fresh Paint objects on each call.
 */
package com.nortatra.biomatrixscan.report

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF

import com.nortatra.biomatrixscan.signal.NamedScore

import java.util.Locale

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.roundToInt
import kotlin.math.sin

private const val EASTERN_PAPER_ARGB = 0xFFFFFDF9.toInt()
private const val EASTERN_INK_ARGB = 0xFF4D321C.toInt()

private const val ELEMENT_WOOD = 0xFF6ED369.toInt()
private const val ELEMENT_FIRE = 0xFFFF7E5A.toInt()
private const val ELEMENT_EARTH = 0xFFFFD16B.toInt()
private const val ELEMENT_METAL = 0xFFC675E4.toInt()
private const val ELEMENT_WATER = 0xFF66D3E3.toInt()

private const val MERIDIAN_ACTIVE = 0xFFD4A52C.toInt()
private const val MERIDIAN_ACTIVE_TEXT = 0xFF8C6500.toInt()
private const val MERIDIAN_GRID = 0x2481674E
private const val MERIDIAN_GRID_MAJOR = 0x7B69513A

/**
 * Index order matters: it matches SHARED_CHAKRA_COLORS, the petal table in drawEasternChakraLotus
 * and the row positions from chakraRowCenterDesignY, so all four must stay seven entries in the
 * same order.
 */
val SHARED_CHAKRA_NAMES = listOf("Sahasrara", "Ajna", "Visuddha", "Anahata", "Manipura", "Svadhisthana", "Muladhara")
val SHARED_CHAKRA_COLORS = listOf(0xFFA100A7.toInt(), 0xFF3C0F9C.toInt(), 0xFF008E91.toInt(), 0xFF009A14.toInt(), 0xFF8C6B00.toInt(), 0xFF9D4F00.toInt(), 0xFF990707.toInt())
/**
 * Fixes the twelve wheel slots in this order; canonicalEasternMeridianCode must map incoming names
 * onto exactly these strings or the scores are dropped as zero.
 */
val SHARED_MERIDIAN_CODES = listOf("GB", "LR", "LU", "LI", "ST", "SP", "HT", "SI", "BL", "KD", "PC", "TE")
/**
 * One color per entry of SHARED_MERIDIAN_CODES, paired by index, so both lists must stay the same
 * length.
 */
internal val SHARED_MERIDIAN_COLORS = listOf(0xFFC8E86A.toInt(), 0xFF52D7A1.toInt(), 0xFFC6B1EE.toInt(), 0xFFF1A4E9.toInt(), 0xFFFFD087.toInt(), 0xFFF2E65C.toInt(), 0xFFEE8AC0.toInt(), 0xFFE9B99B.toInt(), 0xFF71DDD9.toInt(), 0xFFA6D0E8.toInt(), 0xFFF2A1C8.toInt(), 0xFFE9B99B.toInt())

/**
 * Always returns seven entries in SHARED_CHAKRA_NAMES order, whatever the length or order of
 * scores.
 */
fun buildChakraMapPresentation(scores: List<NamedScore>): ChakraMapPresentation {
    // Keys are trimmed and lowercased, so " ANAHATA " matches Anahata; with duplicate names the
    // last score wins.
    val byName = scores.associateBy { it.name.trim().lowercase(Locale.US) }
    // Each chakra takes its name match first, else the score at the same list index under the
    // canonical name, else 0. For example, scores [("Crown", 80)] give Sahasrara 80 by position
    // and Ajna 0.
    return ChakraMapPresentation(SHARED_CHAKRA_NAMES.mapIndexed { index, name ->
        val score = byName[name.lowercase(Locale.US)] ?: scores.getOrNull(index)?.copy(name = name) ?: NamedScore(name, 0)
        // Clamping keeps out-of-range inputs drawable: 120 becomes 100 and -5 becomes 0.
        EasternScorePresentation(name, score.value.coerceIn(0, 100))
    })
}

fun buildMeridianWheelPresentation(
        scores: List<NamedScore>,
        elements: List<NamedScore> = emptyList()
): MeridianWheelPresentation {
    // Duplicate names resolving to the same code keep the last score; unrecognized names keep
    // their uppercased text and never match a slot.
    val byCode = scores.associateBy { canonicalEasternMeridianCode(it.name) }
    // Always twelve entries in SHARED_MERIDIAN_CODES order; a missing meridian shows as 0.
    val meridians = SHARED_MERIDIAN_CODES.map { code ->
        EasternScorePresentation(code, (byCode[code]?.value ?: 0).coerceIn(0, 100))
    }
    val byElement = elements.associate { it.name.trim().uppercase(Locale.US) to it.value.coerceIn(0, 100) }
    val elementOrder = listOf("WOOD", "METAL", "EARTH", "FIRE", "WATER")
    // An element uses its name match first, else the entry at its position in elementOrder, so
    // unnamed element lists must follow WOOD, METAL, EARTH, FIRE, WATER. Elements found neither
    // way are left out of resolved.
    val resolved = elementOrder.mapNotNull { element ->
        (byElement[element] ?: elements.getOrNull(elementOrder.indexOf(element))?.value?.coerceIn(0, 100))?.let { element to it }
    }.toMap()
    // Missing elements are averaged from their meridians; FIRE uses four, so HT 60, SI 40, PC 80
    // and TE 20 give 50.
    val derived = mapOf(
            "WOOD" to (resolved["WOOD"] ?: averageMeridianValues(meridians, "GB", "LR")),
            "METAL" to (resolved["METAL"] ?: averageMeridianValues(meridians, "LU", "LI")),
            "EARTH" to (resolved["EARTH"] ?: averageMeridianValues(meridians, "ST", "SP")),
            "FIRE" to (resolved["FIRE"] ?: averageMeridianValues(meridians, "HT", "SI", "PC", "TE")),
            "WATER" to (resolved["WATER"] ?: averageMeridianValues(meridians, "BL", "KD"))
    )
    return MeridianWheelPresentation(meridians, derived)
}

/** Fits the chakra design space to the bounds by height, capping its width. */
fun buildChakraDesignViewport(bounds: RectF): EasternDesignViewport =
        heightDrivenEasternViewport(bounds, 440f, 560f)

/**
 * Seven equal rows share 79% of the 560-unit design height, giving a pitch of 63.2 after a 58.8
 * offset. Index 0 centers at 90.4 and index 6 at 469.6; out-of-range indices pin to those ends.
 */
fun chakraRowCenterDesignY(index: Int): Float {
    val top = 58.8f
    val pitchY = CHAKRA_DESIGN_HEIGHT * CHAKRA_USABLE_HEIGHT_FRACTION / SHARED_CHAKRA_NAMES.size
    return top + pitchY * (index.coerceIn(0, 6) + 0.5f)
}

/**
 * Returns the factor that makes design-space text come out at one sp on screen. For an 880 by 1200
 * canvas with oneSpPx 2.75, legacyScale is 2 and the result 1.375.
 */
fun meridianScreenTextScale(
        oneSpPx: Float,
        canvasWidthPx: Float,
        canvasHeightPx: Float
): Float {
    val legacyScale = minOf(canvasWidthPx, canvasHeightPx) / MERIDIAN_DESIGN_SIZE
    return if (oneSpPx.isFinite() &&
            oneSpPx > 0f &&
            legacyScale.isFinite() &&
            legacyScale > 0f
    ) {
        oneSpPx / legacyScale
    } else {
        // A zero-size canvas or a non-finite or non-positive sp value would give zero, infinity or
        // NaN, so the neutral scale 1 is used.
        1f
    }
}

private fun averageMeridianValues(meridians: List<EasternScorePresentation>, vararg codes: String): Int {
    // The lookup by first cannot fail for the codes passed in here, because meridians is built
    // from SHARED_MERIDIAN_CODES. The average is truncated, so 45 and 50 give 47.
    return codes.map { code -> meridians.first { it.name == code }.value }.average().toInt().coerceIn(0, 100)
}

/** Maps full meridian names and abbreviations to the shared two-letter codes. */
private fun canonicalEasternMeridianCode(name: String): String {
    // Unmatched names fall through as their uppercased text, so an input already in two-letter
    // form such as "lu" still resolves to LU.
    return when (val upper = name.trim().uppercase(Locale.US)) {
        "GB", "GALLBLADDER", "GALLBLADDER MERIDIAN", "MERIDIAN OF THE GALLBLADDER" -> "GB"
        "LR", "LIVER", "LIVER MERIDIAN", "MERIDIAN OF THE LIVER" -> "LR"
        "LU", "LUNG", "LUNG MERIDIAN", "MERIDIAN OF THE LUNG" -> "LU"
        "LI", "LARGE INTESTINE", "LARGE INTESTINE MERIDIAN", "MERIDIAN OF THE LARGE INTESTINE" -> "LI"
        "ST", "STOMACH", "STOMACH MERIDIAN", "MERIDIAN OF THE STOMACH" -> "ST"
        "SP", "SPLEEN", "SPLEEN AND PANCREAS", "SPLEEN AND PANCREAS MERIDIAN", "MERIDIAN OF THE SPLEEN AND PANCREAS" -> "SP"
        "HT", "HEART", "HEART MERIDIAN", "MERIDIAN OF THE HEART" -> "HT"
        "SI", "SMALL INTESTINE", "SMALL INTESTINE MERIDIAN", "MERIDIAN OF THE SMALL INTESTINE" -> "SI"
        "BL", "BLADDER", "BLADDER MERIDIAN", "MERIDIAN OF THE BLADDER" -> "BL"
        "KD", "KIDNEY", "KIDNEY MERIDIAN", "MERIDIAN OF THE KIDNEY" -> "KD"
        "PC", "PERICARDIUM", "PERICARDIUM MERIDIAN" -> "PC"
        "TE", "TRIPLE HEATER", "TRIPLE HEATER MERIDIAN", "MERIDIAN OF TRIPLE HEATER", "MERIDIAN OF THE TRIPLE HEATER" -> "TE"
        else -> upper
    }
}

/**
 * Feeds the row pitch in chakraRowCenterDesignY.
 */
private const val CHAKRA_DESIGN_HEIGHT = 560f
private const val CHAKRA_DESIGN_MAX_WIDTH = 440f
private const val CHAKRA_USABLE_HEIGHT_FRACTION = 0.79f
private const val CHAKRA_TOP_FRACTION = 0.105f
private const val LEGACY_CHAKRA_ASPECT = 1.12496f
/**
 * Side of the square meridian design space; meridianScreenTextScale divides the shorter canvas
 * side by it.
 */
private const val MERIDIAN_DESIGN_SIZE = 440f

private fun heightDrivenEasternViewport(
        bounds: RectF,
        designMaxWidth: Float,
        designHeight: Float
): EasternDesignViewport {
    // The height sets the scale; the design width grows with the bounds up to
    // designMaxWidth and the result is centered horizontally.
    val fittedScale = bounds.height() / designHeight
    // For bounds 1000 by 1120 the scale is 2 and the width is capped at 440; for bounds 600 by
    // 1120 the design width shrinks to 300 units.
    val designWidth = minOf(designMaxWidth, bounds.width() / fittedScale)
    return EasternDesignViewport(
            left = bounds.centerX() - (designWidth * fittedScale) / 2f,
            top = bounds.top,
            scale = fittedScale,
            designWidth = designWidth,
            designHeight = designHeight
    )
}

/**
 * Uses one uniform scale so the whole design fits, and centers it on both axes. For 880 by 600
 * bounds and a 440-square design, the height limits the scale to about 1.36 and the design is
 * centered horizontally.
 */
internal fun fittedEasternViewport(
        bounds: RectF,
        designWidth: Float,
        designHeight: Float
): EasternDesignViewport {
    val fittedScale = minOf(bounds.width() / designWidth, bounds.height() / designHeight)
    return EasternDesignViewport(
            left = bounds.centerX() - (designWidth * fittedScale) / 2f,
            top = bounds.centerY() - (designHeight * fittedScale) / 2f,
            scale = fittedScale,
            designWidth = designWidth,
            designHeight = designHeight
    )
}

private inline fun withEasternViewport(
        canvas: Canvas,
        viewport: EasternDesignViewport,
        block: (RectF) -> Unit
) {
    // Zero-height bounds give a scale of 0 or a non-finite one, so the block is skipped rather
    // than run with a broken transform.
    if (!viewport.scale.isFinite() || viewport.scale <= 0f || viewport.designWidth <= 0f) return
    // Saving and restoring to this count stops the translate and scale from leaking into later
    // drawing, even if the block leaves extra saves open.
    val save = canvas.save()
    canvas.translate(viewport.left, viewport.top)
    canvas.scale(viewport.scale, viewport.scale)
    // The block draws in design units inside this rectangle, not in screen pixels.
    block(RectF(0f, 0f, viewport.designWidth, viewport.designHeight))
    canvas.restoreToCount(save)
}

/** Builds a closed polygon from normalized x/y pairs placed inside the bounds. */
internal fun FloatArray.toEasternRegisteredPath(bounds: RectF): Path {
    val path = Path()
    // With fewer than two values there is no start point, so an empty path is returned; a trailing
    // odd value is ignored by the loop bound.
    if (size < 2) return path
    path.moveTo(bounds.left + this[0] * bounds.width(), bounds.top + this[1] * bounds.height())
    var index = 2
    while (index + 1 < size) {
        path.lineTo(bounds.left + this[index] * bounds.width(), bounds.top + this[index + 1] * bounds.height())
        index += 2
    }
    path.close()
    return path
}

/**
 * Every offset is in design units times scale around the center point. The outline runs down the
 * left side to the left foot, across the lap to the seat point, then mirrors back up the right
 * side to the neck.
 */
internal fun drawEasternMeditatingFigure(canvas: Canvas, centerX: Float, centerY: Float, scale: Float, color: Int) {
    val headY = centerY - 171f * scale
    canvas.drawCircle(centerX, headY, 27f * scale, easternFill(color))

    val body = Path()
    val neckHalfWidth = scale * 25f
    val neckY = headY + 34f * scale
    body.moveTo(centerX - neckHalfWidth, neckY)
    val shoulderDx = scale * 61f
    val reach = scale * 111f
    val shoulderY = centerY - reach
    val waistDx = scale * 72f
    val waistY = centerY - 21f * scale
    val hipDx = scale * 47f
    val hipY = centerY + 41f * scale
    body.cubicTo(centerX - shoulderDx, shoulderY, centerX - waistDx, waistY, centerX - hipDx, hipY)
    val thighY = centerY + 73f * scale
    val kneeY = centerY + 100f * scale
    val shinY = centerY + 118f * scale
    body.cubicTo(centerX - 30f * scale, thighY, centerX - 52f * scale, kneeY, centerX - 103f * scale, shinY)
    val calfDx = scale * 142f
    val calfY = centerY + 133f * scale
    val ankleDx = scale * 169f
    val seatY = centerY + 161f * scale
    val toeDx = scale * 177f
    val toeY = centerY + 193f * scale
    body.cubicTo(centerX - calfDx, calfY, centerX - ankleDx, seatY, centerX - toeDx, toeY)
    val lapOuterY = centerY + 207f * scale
    val lapInnerY = centerY + 191f * scale
    body.cubicTo(centerX - 97f * scale, lapOuterY, centerX - 46f * scale, lapInnerY, centerX, seatY)
    val rightShinX = centerX + 102f * scale
    val rightHipX = centerX + hipDx
    body.cubicTo(rightHipX, lapInnerY, rightShinX, lapOuterY, centerX + toeDx, toeY)
    body.cubicTo(centerX + ankleDx, seatY, centerX + calfDx, calfY, rightShinX, shinY)
    body.cubicTo(centerX + 51f * scale, kneeY, centerX + 29f * scale, thighY, rightHipX, hipY)
    body.cubicTo(centerX + waistDx, waistY, centerX + shoulderDx, shoulderY, centerX + neckHalfWidth, neckY)
    body.close()
    canvas.drawPath(body, easternFill(color))

    val arm = easternStroke(color, 22f * scale, Paint.Cap.ROUND)
    val armTopDx = scale * 38f
    val armTopY = centerY - 79f * scale
    val armBottomDx = scale * 104f
    val armBottomY = centerY + 96f * scale
    canvas.drawLine(centerX - armTopDx, armTopY, centerX - armBottomDx, armBottomY, arm)
    canvas.drawLine(centerX + armTopDx, armTopY, centerX + armBottomDx, armBottomY, arm)

    val handY = centerY + 105f * scale
    val handRadius = 13f * scale
    // Hands sit at the same horizontal distance as the shoulder curve control, reach, on either
    // side.
    canvas.drawCircle(centerX - reach, handY, handRadius, easternFill(color))
    canvas.drawCircle(centerX + reach, handY, handRadius, easternFill(color))
}

internal fun drawEasternChakraLotus(canvas: Canvas, centerX: Float, centerY: Float, radius: Float, color: Int, index: Int) {
    // Only indices 0..6 are valid; any other index throws from this array lookup.
    val petals = intArrayOf(18, 16, 16, 12, 10, 8, 6)[index]
    canvas.drawCircle(centerX, centerY, 1.12f * radius, easternFill(alphaEasternColor(0xFFFFFFFF.toInt(), 0.82f)))
    for (petal in 0 until petals) {
        val angle = (petal * 2f * PI.toFloat() / petals).toDouble()
        // Petal centers lie on a ring at 0.76 of the radius, evenly spaced from angle 0.
        val petalX = cos(angle).toFloat() * radius * 0.76f + centerX
        val petalY = sin(angle).toFloat() * radius * 0.76f + centerY
        canvas.drawCircle(petalX, petalY, 0.28f * radius, easternFill(alphaEasternColor(color, 0.93f)))
        canvas.drawCircle(petalX, petalY, 0.1f * radius, easternFill(alphaEasternColor(0xFFFFFFFF.toInt(), 0.58f)))
    }
    canvas.drawCircle(centerX, centerY, 0.63f * radius, easternFill(color))
    canvas.drawCircle(centerX, centerY, 0.46f * radius, easternFill(alphaEasternColor(0xFFFFFFFF.toInt(), 0.94f)))
    // Strokes have a minimum width of 1.2 so the ring stays visible when the radius is small.
    canvas.drawCircle(centerX, centerY, 0.32f * radius, easternStroke(color, max(1.2f, 0.09f * radius)))
    // Center mark chosen by index: a cross for 0 and 1, a dot for 2 and 3, and an outlined
    // triangle for 4 to 6.
    when (index) {
        0, 1 -> {
            val arm = radius * 0.22f
            val width = radius * 0.07f
            canvas.drawLine(centerX - arm, centerY, centerX + arm, centerY, easternStroke(color, max(1f, width)))
            canvas.drawLine(centerX, centerY - arm, centerX, centerY + arm, easternStroke(color, max(1f, width)))
        }
        2, 3 -> canvas.drawCircle(centerX, centerY, 0.13f * radius, easternFill(color))
        else -> {
            val triangle = Path()
            triangle.moveTo(centerX, centerY - 0.22f * radius)
            val halfBase = 0.2f * radius
            val baseY = centerY + 0.16f * radius
            triangle.lineTo(centerX - halfBase, baseY)
            triangle.lineTo(halfBase + centerX, baseY)
            triangle.close()
            canvas.drawPath(triangle, easternStroke(color, max(1f, radius * 0.07f)))
        }
    }
}

internal fun drawEasternTangentialText(
        canvas: Canvas,
        text: String,
        centerX: Float,
        centerY: Float,
        angleDegrees: Float,
        size: Float,
        color: Int,
        bold: Boolean,
        style: SharedEasternNativeStyle
) {
    // Adding 90 turns the baseline tangent to the circle. Angle 0 gives 90 and stays, while angle
    // 90 gives 180 and flips to 360. The check uses the raw sum, so angles outside 0..360 are not
    // normalized first.
    var rotation = angleDegrees + 90f
    // Flip text on the lower half so it never reads upside down.
    if (rotation > 90f && rotation < 270f) {
        rotation += 180f
    }
    // textScale is floored at 0.5 so text never shrinks below half size.
    val textSize = size * style.textScale.coerceAtLeast(0.5f)
    val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    paint.color = color
    paint.textSize = textSize
    paint.textAlign = Paint.Align.CENTER
    paint.typeface = if (bold) style.boldTypeface ?: style.regularTypeface else style.regularTypeface
    // Fake bold is used only when bold is requested and no bold typeface exists.
    paint.isFakeBoldText = bold && style.boldTypeface == null
    val save = canvas.save()
    canvas.rotate(rotation, centerX, centerY)
    // Shifting the baseline down by 0.34 of the text size places the glyphs roughly centered
    // vertically on the point.
    canvas.drawText(text, centerX, centerY + textSize * 0.34f, paint)
    canvas.restoreToCount(save)
}

/**
 * Builds a new Paint on every call, so callers may change it freely.
 */
internal fun easternFill(color: Int): Paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
    style = Paint.Style.FILL
    this.color = color
}

internal fun easternStroke(color: Int, width: Float, cap: Paint.Cap = Paint.Cap.BUTT): Paint =
        Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            this.color = color
            strokeWidth = width
            strokeCap = cap
        }

/**
 * Angle 0 points right and, since screen y grows downward, 90 points down.
 */
internal fun easternPointOnCircle(centerX: Float, centerY: Float, radius: Float, angleDegrees: Float): Pair<Float, Float> {
    val radians = Math.toRadians(angleDegrees.toDouble())
    return (centerX + cos(radians).toFloat() * radius) to (centerY + sin(radians).toFloat() * radius)
}

/**
 * Replaces the alpha rather than scaling it, since the mask drops the original alpha. An alpha of
 * 0.5 gives 128, and inputs outside 0..1 are clamped.
 */
internal fun alphaEasternColor(color: Int, alpha: Float): Int =
        (color and 0xFFFFFF) or ((alpha.coerceIn(0f, 1f) * 255f).roundToInt() shl 24)
