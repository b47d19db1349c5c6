/*
 * Carries one meridian's score with its heat and cold amounts. It also derives a badge number
 * clamped to 1..100, and heat and cold fractions that MeridianActivity uses to fill its bar.
 */
package com.nortatra.biomatrixscan.signal

import kotlin.math.roundToInt

data class MandalasMeridianChannel(
    val name: String,
    val score: Double,
    val heat: Double,
    val cold: Double,
) {
    /**
     * For example, 0.4 becomes 1 and 99.6 becomes 100.
     */
    val badge: Int get() = score.toFloat().coerceIn(1f, 100f).roundToInt()
    /**
     * This is not clamped, so heat above 50 gives a fraction above 1.
     */
    val heatFraction: Double get() = heat / 50.0
    val coldFraction: Double get() = cold / 50.0
}
