/*
 * Draws the aura illustration for a PDF page by rendering it offscreen at twice the target size
 * and then scaling that bitmap into the given bounds on the page canvas. A Compose CanvasDrawScope
 * wraps the bitmap canvas, so the shared aura helpers and plain Android paints draw onto the same
 * pixels. The drawing order sets what covers what: three blurred contour shells in the percentage
 * colour come first, then a white core silhouette, then the human artwork on top. Male and female
 * kinds decode a portrait drawable, while the neutral kind falls back to vector paths. Both
 * bitmaps are recycled in the finally block once drawing ends.
 */
package com.nortatra.biomatrixscan.report

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.BlurMaskFilter
import android.graphics.Canvas
import android.graphics.Color as AndroidColor
import android.graphics.Paint as AndroidPaint
import android.graphics.RectF
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asAndroidPath
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.CanvasDrawScope
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection
import com.nortatra.biomatrixscan.R
import com.nortatra.biomatrixscan.signal.AuraFieldPresentation
import com.nortatra.biomatrixscan.signal.NamedScore
import com.nortatra.biomatrixscan.ui.AuraHumanArtwork
import com.nortatra.biomatrixscan.ui.AuraHumanKind
import com.nortatra.biomatrixscan.ui.auraArtBounds
import com.nortatra.biomatrixscan.ui.auraContourPath
import com.nortatra.biomatrixscan.ui.auraHumanEnvelope
import com.nortatra.biomatrixscan.ui.auraHumanKind
import com.nortatra.biomatrixscan.ui.buildAuraHumanPaths
import com.nortatra.biomatrixscan.ui.drawAuraHumanArtwork
import com.nortatra.biomatrixscan.ui.registeredScaledPath
import kotlin.math.roundToInt

object JournalAuraPdfRenderer {
    fun draw(
        context: Context,
        canvas: Canvas,
        bounds: RectF,
        aura: AuraFieldPresentation,
        percentage: Int,
        chakras: List<NamedScore>,
        gender: String?
    ) {
        // Empty or inverted bounds draw nothing, which also keeps a zero size from reaching
        // createBitmap.
        if (bounds.width() <= 0f || bounds.height() <= 0f) return

        // Rounding can still give 0 for a positive width below 0.5, for example 0.3, so the size
        // is raised to at least 1.
        val width = bounds.width().roundToInt().coerceAtLeast(1)
        val height = bounds.height().roundToInt().coerceAtLeast(1)
        // Render at double resolution, then scale down into the target bounds.
        val supersample = 2
        // For 300 by 400 bounds this bitmap is 600 by 800, which takes four times the pixel memory
        // of drawing at the target size.
        val bitmap = Bitmap.createBitmap(
            width * supersample,
            height * supersample,
            Bitmap.Config.ARGB_8888
        )
        val humanKind = auraHumanKind(gender)
        // The neutral kind has no portrait, so albedo stays null and the artwork switches to
        // generated paths further down.
        val albedoRes = when (humanKind) {
            AuraHumanKind.Male -> R.drawable.aura_human_male_portrait
            AuraHumanKind.Female -> R.drawable.aura_human_female_portrait
            AuraHumanKind.Neutral -> null
        }
        // Decoded before the try block so that the finally block can recycle it along with the
        // offscreen bitmap.
        val albedo = albedoRes?.let { BitmapFactory.decodeResource(context.resources, it) }
        try {
            val bitmapCanvas = Canvas(bitmap)
            // Scaling here lets all later drawing use target-size coordinates while it fills the
            // doubled pixel grid.
            bitmapCanvas.scale(supersample.toFloat(), supersample.toFloat())
            bitmapCanvas.drawColor(AndroidColor.WHITE)

            val drawScope = CanvasDrawScope()
            val composeCanvas = androidx.compose.ui.graphics.Canvas(bitmapCanvas)
            // The size is the unscaled width and height at density 1, so the Compose helpers
            // measure in the same units as bounds.
            drawScope.draw(
                density = Density(1f),
                layoutDirection = LayoutDirection.Ltr,
                canvas = composeCanvas,
                size = Size(width.toFloat(), height.toFloat())
            ) {
                val plate = drawScope.auraArtBounds()
                val human = auraHumanEnvelope()
                // Scores are clamped to 0..100 and mapped to 0..1, so 130 becomes 1.0 and 45
                // becomes 0.45.
                val normalized = chakras.map { it.value.coerceIn(0, 100) / 100f }
                val color = auraPercentageArgb(percentage)
                // Each pair is a path scale and a layer alpha: the widest and faintest shell is
                // painted first, and tighter, more opaque shells go over it.
                listOf(1.03f to 0.38f, 0.95f to 0.72f, 0.88f to 0.92f).forEach { (scale, alpha) ->
                    val path = drawScope.auraContourPath(
                        human,
                        plate,
                        aura,
                        normalized,
                        scale,
                        aura.fieldCenterShiftX.toFloat(),
                        aura.fieldCenterShiftY.toFloat()
                    ).asAndroidPath()
                    val paint = AndroidPaint(AndroidPaint.ANTI_ALIAS_FLAG).apply {
                        this.color = color
                        // The layer alpha is multiplied by the field opacity, which is clamped to
                        // 0..1; for example 0.72 with opacity 0.5 gives 255 × 0.36 = 91.8, rounded
                        // to 92.
                        this.alpha = (255f * alpha * aura.fieldOpacity.coerceIn(0.0, 1.0)).roundToInt()
                        maskFilter = BlurMaskFilter(11f, BlurMaskFilter.Blur.NORMAL)
                    }
                    // The path is drawn straight onto the Android canvas so that the Android paint
                    // with its blur mask filter is used.
                    bitmapCanvas.drawPath(path, paint)
                }

                // The core uses the same human envelope, plate and centre shift as the contour
                // shells, so it stays aligned with them.
                val corePath = drawScope.registeredScaledPath(
                    human,
                    plate,
                    0.82f,
                    0.95f,
                    aura.fieldCenterShiftX.toFloat(),
                    aura.fieldCenterShiftY.toFloat()
                ).asAndroidPath()
                // A blurred white pass followed by a sharp pass at alpha 240 gives the core a soft
                // glowing edge and a solid interior over the coloured shells.
                bitmapCanvas.drawPath(
                    corePath,
                    AndroidPaint(AndroidPaint.ANTI_ALIAS_FLAG).apply {
                        this.color = AndroidColor.WHITE
                        alpha = 245
                        maskFilter = BlurMaskFilter(11f, BlurMaskFilter.Blur.NORMAL)
                    }
                )
                bitmapCanvas.drawPath(
                    corePath,
                    AndroidPaint(AndroidPaint.ANTI_ALIAS_FLAG).apply {
                        this.color = AndroidColor.WHITE
                        alpha = 240
                    }
                )

                // Drawn last so the figure sits above the aura; neutral paths are built only when
                // no portrait was decoded.
                drawScope.drawAuraHumanArtwork(
                    plate,
                    Color(aura.primaryColor.argb),
                    AuraHumanArtwork(
                        kind = humanKind,
                        image = albedo?.asImageBitmap(),
                        neutral = if (albedo == null) buildAuraHumanPaths(null) else null
                    )
                )
            }

            // A null source rectangle takes the whole bitmap, and bitmap filtering smooths it as
            // it shrinks from double size into bounds.
            canvas.drawBitmap(
                bitmap,
                null,
                bounds,
                AndroidPaint(AndroidPaint.ANTI_ALIAS_FLAG or AndroidPaint.FILTER_BITMAP_FLAG)
            )
        } finally {
            // Recycling comes after drawBitmap, the last use of either bitmap in this method.
            albedo?.recycle()
            bitmap.recycle()
        }
    }
}
