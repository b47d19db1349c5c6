/*
 * Turns a resource count into pyramid drawing scales. Each function clamps count/600 to 0–1, then
 * maps it to 12–48 bins or to screen width and height fractions, and counts of zero or less give
 * zero fractions.
 */
package com.nortatra.biomatrixscan.ui

import kotlin.math.sqrt

fun energyPyramidScreenBinCount(resources: Int): Int {
    val proximity = (resources.coerceAtLeast(0) / 600f).coerceIn(0f, 1f)
    return (12f + (36f * proximity)).toInt().coerceIn(12, 48)
}

fun energyPyramidScreenWidthFraction(resources: Int): Float {
    if (resources <= 0) return 0f
    val proximity = (resources / 600f).coerceIn(0f, 1f)
    return 0.5f + 0.5f * sqrt(proximity)
}

fun energyPyramidScreenHeightFraction(resources: Int): Float {
    if (resources <= 0) return 0f
    val proximity = (resources / 600f).coerceIn(0f, 1f)
    return 0.38f + 0.62f * proximity
}
