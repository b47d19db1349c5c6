/*
 * Holds right-side x positions for shoulder, waist and hip; the left side mirrors them.
 */
package com.nortatra.biomatrixscan.ui

data class AuraHumanProportions(
    val shoulder: Float,
    val waist: Float,
    val hip: Float
)
