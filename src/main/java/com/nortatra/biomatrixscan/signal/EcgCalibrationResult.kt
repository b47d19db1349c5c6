package com.nortatra.biomatrixscan.signal

/**
 * Holds the stability verdict, signal statistics and detected RR intervals from
 * `EcgCalibration.evaluate`.
 */
data class EcgCalibrationResult(
    val stable: Boolean,
    val baseline: Double,
    val noise: Double,
    val signalRange: Double,
    val detectedRr: List<Int>
)
