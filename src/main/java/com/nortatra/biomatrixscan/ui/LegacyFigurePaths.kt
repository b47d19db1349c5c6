package com.nortatra.biomatrixscan.ui

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

/**
 * Figure outlines of the PDF aura and chakra pages, as normalized x/y pairs. The figure art is
 * missing, so each outline is a plain placeholder ellipse; male and female differ in width.
 * Any gender other than male or female has no figure.
 */
object LegacyFigurePaths {
    fun forGender(gender: String?): LegacyFigureGeometry? {
        val width = when (auraHumanKind(gender)) {
            AuraHumanKind.Male -> 0.36f
            AuraHumanKind.Female -> 0.32f
            AuraHumanKind.Neutral -> return null
        }
        return LegacyFigureGeometry(
            body = ellipse(width, 0.46f),
            auraInner = ellipse(width + 0.08f, 0.48f),
            auraOuter = ellipse(width + 0.14f, 0.49f),
            chakra = ellipse(width, 0.44f),
        )
    }

    private fun ellipse(halfWidth: Float, halfHeight: Float, points: Int = 48): FloatArray =
        FloatArray(points * 2) { index ->
            val angle = 2.0 * PI * (index / 2) / points
            if (index % 2 == 0) 0.5f + halfWidth * cos(angle).toFloat() else 0.5f + halfHeight * sin(angle).toFloat()
        }
}
