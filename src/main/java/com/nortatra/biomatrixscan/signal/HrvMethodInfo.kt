/*
 * Holds analysis settings; the spectrum counts as available only when it spans at least 200/3,
 * about 66.7, seconds.
 */
package com.nortatra.biomatrixscan.signal

data class HrvMethodInfo(
    val version: String = "BMS-HRV-2.0",
    val timingScale: Double,
    val adjacentPairCount: Int,
    val spectrumDurationSeconds: Double,
    val breakBeforeIndices: List<Int>
) {
    val spectrumAvailable: Boolean get() = spectrumDurationSeconds >= 200.0 / 3.0
}
