/*
 * Turns a free-text gender into one of three figure kinds and draws that figure inside given
 * bounds. Male and female use a bitmap portrait cropped to a fixed source rectangle, fitted and
 * centered in the bounds, and recolored by a luminance-based color matrix. The neutral kind has no
 * bitmap and draws paths built once per kind. rememberAuraHumanArtwork supplies the artwork that
 * drawAuraHumanArtwork consumes.
 */
@file:JvmName("AuraHumanArtworkKt")

package com.nortatra.biomatrixscan.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.ColorMatrix
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.res.imageResource
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize

import com.nortatra.biomatrixscan.R

import java.util.Locale

import kotlin.math.roundToInt

/**
 * Trims and lowercases before matching, so " Male " gives Male; null or any other text gives
 * Neutral.
 */
internal fun auraHumanKind(gender: String?): AuraHumanKind =
    when (gender?.trim()?.lowercase(Locale.ROOT)) {
        "male" -> AuraHumanKind.Male
        "female" -> AuraHumanKind.Female
        else -> AuraHumanKind.Neutral
    }

/**
 * Paths are built only for Neutral and cached per kind; the artwork object is rebuilt only when
 * kind, image or paths change.
 */
@Composable
internal fun rememberAuraHumanArtwork(gender: String?): AuraHumanArtwork {
    val kind = auraHumanKind(gender)
    val image = when (kind) {
        AuraHumanKind.Male -> ImageBitmap.imageResource(R.drawable.aura_human_male_portrait)
        AuraHumanKind.Female -> ImageBitmap.imageResource(R.drawable.aura_human_female_portrait)
        AuraHumanKind.Neutral -> null
    }
    val neutral = remember(kind) {
        if (kind == AuraHumanKind.Neutral) buildAuraHumanPaths(null) else null
    }
    return remember(kind, image, neutral) {
        AuraHumanArtwork(kind = kind, image = image, neutral = neutral)
    }
}

/**
 * Crop rectangles in bitmap pixels, 552x1456 for male and 528x1456 for female; Neutral has zero
 * size.
 */
internal fun auraHumanSourceRect(kind: AuraHumanKind): IntRect =
    when (kind) {
        AuraHumanKind.Male -> IntRect(left = 232, top = 24, right = 784, bottom = 1480)
        AuraHumanKind.Female -> IntRect(left = 248, top = 24, right = 776, bottom = 1480)
        AuraHumanKind.Neutral -> IntRect.Zero
    }

/**
 * Keeps the source aspect within 90% of the bounds' height and 86% of their width, centered. E.g.
 * 400x800 bounds with a 552x1456 source give limits of 720 and about 907, so the frame is 720 tall
 * and about 273 wide.
 */
internal fun auraHumanPortraitFrame(
    artBounds: Rect,
    sourceSize: IntSize,
): Rect {
    // A zero-size source, as for Neutral, gives an empty rect at the center.
    if (sourceSize.width <= 0 || sourceSize.height <= 0) {
        return Rect(artBounds.center, artBounds.center)
    }

    val sourceAspect = sourceSize.width.toFloat() / sourceSize.height.toFloat()
    val heightByBoundsHeight = (artBounds.bottom - artBounds.top).coerceAtLeast(0f) * 0.90f
    val heightByBoundsWidth = (artBounds.right - artBounds.left).coerceAtLeast(0f) * 0.86f / sourceAspect
    val drawHeight = minOf(heightByBoundsHeight, heightByBoundsWidth)
    val drawWidth = drawHeight * sourceAspect
    val center = artBounds.center

    return Rect(
        left = center.x - drawWidth / 2f,
        top = center.y - drawHeight / 2f,
        right = center.x + drawWidth / 2f,
        bottom = center.y + drawHeight / 2f,
    )
}

/**
 * Row-major 4x5 matrix: each output color channel is the primary channel times the pixel's
 * luminance, so white maps to primary and black stays black; alpha is kept.
 */
internal fun auraHumanTintMatrix(primary: Color): FloatArray {
    val luminance = floatArrayOf(0.2126f, 0.7152f, 0.0722f)
    return floatArrayOf(
        primary.red * luminance[0], primary.red * luminance[1], primary.red * luminance[2], 0f, 0f,
        primary.green * luminance[0], primary.green * luminance[1], primary.green * luminance[2], 0f, 0f,
        primary.blue * luminance[0], primary.blue * luminance[1], primary.blue * luminance[2], 0f, 0f,
        0f, 0f, 0f, 1f, 0f,
    )
}

internal fun DrawScope.drawAuraHumanArtwork(
    artBounds: Rect,
    primary: Color,
    artwork: AuraHumanArtwork,
) {
    val image = artwork.image
    // Without a bitmap the neutral paths are drawn, or nothing if they are absent.
    if (image == null) {
        artwork.neutral?.let { neutral -> drawAuraHuman(artBounds, primary, neutral) }
        return
    }

    val source = auraHumanSourceRect(artwork.kind)
    val destination = auraHumanPortraitFrame(artBounds, source.size)
    val dstSize = IntSize(
        width = (destination.right - destination.left).roundToInt(),
        height = (destination.bottom - destination.top).roundToInt(),
    )
    // Bounds so small that the frame rounds to zero pixels draw nothing.
    if (dstSize.width <= 0 || dstSize.height <= 0) return

    drawImage(
        image = image,
        srcOffset = source.topLeft,
        srcSize = source.size,
        dstOffset = IntOffset(destination.left.roundToInt(), destination.top.roundToInt()),
        dstSize = dstSize,
        alpha = 0.92f,
        colorFilter = ColorFilter.colorMatrix(ColorMatrix(auraHumanTintMatrix(primary))),
        filterQuality = FilterQuality.High,
    )
}
