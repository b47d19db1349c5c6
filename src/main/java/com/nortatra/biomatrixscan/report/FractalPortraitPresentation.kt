package com.nortatra.biomatrixscan.report

/**
 * Estado imutável do retrato.
 */
data class FractalPortraitPresentation(
    val variant: Int,
)
