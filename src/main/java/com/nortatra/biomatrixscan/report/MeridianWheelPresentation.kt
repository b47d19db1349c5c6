/*
 * Bundles per-meridian score entries with integer values keyed by element name.
 */
package com.nortatra.biomatrixscan.report

data class MeridianWheelPresentation(
    val meridians: List<EasternScorePresentation>,
    val elementValues: Map<String, Int>
)
