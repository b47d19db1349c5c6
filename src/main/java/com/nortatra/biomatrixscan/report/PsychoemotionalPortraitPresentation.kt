/*
 * Holds a portrait score, ARGB colours and optional stroke values.
 */
package com.nortatra.biomatrixscan.report

data class PsychoemotionalPortraitPresentation(
    val score: Int,
    val baseColorArgb: Int,
    val heatColorsArgb: List<Int>,
    val nativeStrokes: List<Double> = emptyList(),
)
