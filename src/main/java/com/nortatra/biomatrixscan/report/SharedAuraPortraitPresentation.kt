/*
 * Turns an overall score, a gender string and optional chakra scores into an aura portrait
 * presentation. The score is clamped to 0..100; the clamped value picks one of six palette bands,
 * and each chakra gets an activity fraction. auraContourHalfWidthAt then reads that presentation
 * to interpolate an outline half-width between fixed contour nodes at a given vertical fraction.
 * auraPercentageArgb maps a 0..100 value to a hue on its own, without a presentation.
 */
package com.nortatra.biomatrixscan.report

import android.graphics.Color
import com.nortatra.biomatrixscan.signal.NamedScore
import java.util.Locale

/**
 * Nodes run in ascending vertical fraction from 0.00 to 1.00, and auraContourHalfWidthAt relies on
 * that order for its search and interpolation.
 */
private val AURA_CONTOUR_NODES = listOf(
    AuraContourNode(0.00f, 0.045f, 0),
    AuraContourNode(0.06f, 0.340f, 0),
    AuraContourNode(0.13f, 0.390f, 1),
    AuraContourNode(0.21f, 0.310f, 2),
    AuraContourNode(0.29f, 0.500f, 3),
    AuraContourNode(0.39f, 0.490f, 3),
    AuraContourNode(0.49f, 0.430f, 4),
    AuraContourNode(0.59f, 0.420f, 5),
    AuraContourNode(0.68f, 0.370f, 6),
    AuraContourNode(0.78f, 0.310f, 6),
    AuraContourNode(0.89f, 0.250f, 6),
    AuraContourNode(0.97f, 0.270f, 6),
    AuraContourNode(1.00f, 0.045f, 6)
)

/**
 * Seven ascending vertical fractions.
 */
internal val AURA_CHAKRA_VERTICAL_FRACTIONS = floatArrayOf(
    0.06f,
    0.13f,
    0.21f,
    0.35f,
    0.49f,
    0.59f,
    0.68f
)

internal val AURA_FIELD_CHAKRA_Y = floatArrayOf(
    0.10f,
    0.19f,
    0.28f,
    0.41f,
    0.54f,
    0.65f,
    0.77f
)

/**
 * Bands are checked from the top down on the clamped score, so 45 falls in 40..59. Anything below
 * 10, including negatives clamped to 0, gets the last palette.
 */
fun buildAuraPortraitPalette(score: Int): AuraPortraitPalettePresentation = when (score.coerceIn(0, 100)) {
    in 80..100 -> AuraPortraitPalettePresentation(
        outerArgb = 0xFF77E5EC.toInt(),
        innerArgb = 0xFFC9F8F7.toInt(),
        coreArgb = 0xFFF4FFFF.toInt(),
        figureArgb = 0xFF73D7D0.toInt()
    )
    in 60..79 -> AuraPortraitPalettePresentation(
        outerArgb = 0xFF5F71E8.toInt(),
        innerArgb = 0xFF46E2E6.toInt(),
        coreArgb = 0xFFE5FEFF.toInt(),
        figureArgb = 0xFF63CFC6.toInt()
    )
    in 40..59 -> AuraPortraitPalettePresentation(
        outerArgb = 0xFFE13CC5.toInt(),
        innerArgb = 0xFF12D5E2.toInt(),
        coreArgb = 0xFFF5FFFF.toInt(),
        figureArgb = 0xFFAD77E6.toInt()
    )
    in 20..39 -> AuraPortraitPalettePresentation(
        outerArgb = 0xFF075D61.toInt(),
        innerArgb = 0xFFFFDC45.toInt(),
        coreArgb = 0xFFFFF4A8.toInt(),
        figureArgb = 0xFFFFEA55.toInt()
    )
    in 10..19 -> AuraPortraitPalettePresentation(
        outerArgb = 0xFF713325.toInt(),
        innerArgb = 0xFFFF8B32.toInt(),
        coreArgb = 0xFFFFD36A.toInt(),
        figureArgb = 0xFFB55A35.toInt()
    )
    else -> AuraPortraitPalettePresentation(
        outerArgb = 0xFF171313.toInt(),
        innerArgb = 0xFFA10E19.toInt(),
        coreArgb = 0xFFFF6543.toInt(),
        figureArgb = 0xFF7B171E.toInt()
    )
}

fun auraPercentageArgb(value: Int): Int {
    val p = value.coerceIn(0, 100).toFloat()
    // Hue is p times 2.4 degrees, so 0 gives red (0°), 50 gives green (120°) and 100 gives blue
    // (240°), all at the same saturation and value.
    return Color.HSVToColor(floatArrayOf(p * 2.40f, 0.72f, 0.82f))
}

fun buildAuraPortraitPresentation(
    score: Int,
    gender: String?,
    chakraScores: List<NamedScore> = emptyList()
): AuraPortraitPresentation {
    val normalizedPercentage = score.coerceIn(0, 100)
    val sharedNormalized = normalizedPercentage / 100f
    // Keys are trimmed and lowercased, and when two scores share a name the later one wins. With
    // no chakra scores and a score of 130, every regional activity becomes 1.0.
    val byName = chakraScores.associateBy { it.name.trim().lowercase(Locale.US) }
    // Match by chakra name first, then by position, else use the overall score.
    val chakraNormalizedValues = SHARED_CHAKRA_NAMES.mapIndexed { index, name ->
        byName[name.lowercase(Locale.US)]?.value
            ?: chakraScores.getOrNull(index)?.value
            ?: normalizedPercentage
    }.map { it.coerceIn(0, 100) / 100f }

    // score keeps the raw input, while normalizedScore and the palette use the clamped value.
    // Gender matching trims and ignores case; null or any other text gives Neutral.
    return AuraPortraitPresentation(
        score = score,
        normalizedScore = sharedNormalized,
        figure = when (gender?.trim()?.lowercase(Locale.ROOT)) {
            "male" -> AuraPortraitFigure.Male
            "female" -> AuraPortraitFigure.Female
            else -> AuraPortraitFigure.Neutral
        },
        palette = buildAuraPortraitPalette(normalizedPercentage),
        regionalActivities = chakraNormalizedValues
    )
}

fun auraContourHalfWidthAt(
    presentation: AuraPortraitPresentation,
    verticalFraction: Float
): Float {
    // After clamping, the search always finds a node because the last one sits at 1.00. y = 0
    // yields index 0 and returns the first node's width.
    val y = verticalFraction.coerceIn(0f, 1f)
    val index = AURA_CONTOUR_NODES.indexOfFirst { node ->
        node.verticalFraction >= y
    }

    if (index <= 0) {
        return AURA_CONTOUR_NODES.first().widthFor(presentation)
    }

    if (index == -1) {
        return AURA_CONTOUR_NODES.last().widthFor(presentation)
    }

    // Linear interpolation between the two surrounding contour nodes.
    val first = AURA_CONTOUR_NODES[index - 1]
    val second = AURA_CONTOUR_NODES[index]
    // The floor on the span prevents a division by zero if two nodes share a fraction.
    val span = (second.verticalFraction - first.verticalFraction)
        .coerceAtLeast(0.0001f)
    // Example: y = 0.10 finds index 2 (0.13), so the first node is the one at 0.06, the span is
    // 0.07, and the result lies about 0.571 of the way from the first width to the second.
    val fraction = (y - first.verticalFraction) / span

    return first.widthFor(presentation) +
        (second.widthFor(presentation) - first.widthFor(presentation)) * fraction
}

private const val AURA_REFERENCE_HEIGHT = 430f

private const val AURA_CONTOUR_SAMPLE_COUNT = 48

private const val AURA_FIELD_INK_ARGB = -13030626

private const val EASTERN_PAPER_ARGB = -519

private const val LEGACY_AURA_ASPECT = 0.34706f
