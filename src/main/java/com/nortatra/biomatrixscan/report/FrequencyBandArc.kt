/*
 * Holds one colored arc of the frequency band chart, in degrees.
 */
package com.nortatra.biomatrixscan.report

data class FrequencyBandArc(
    val startDegrees: Float,
    val sweepDegrees: Float,
    val colorArgb: Int
)
