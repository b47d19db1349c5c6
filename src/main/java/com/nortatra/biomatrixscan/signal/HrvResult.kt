/*
 * Immutable holder for the statistics of one RR-interval series; the report analyzer reads its
 * heart rate, SDNN, RMSSD, spectral power, tension index and reliability fields to derive its
 * scores.
 */
package com.nortatra.biomatrixscan.signal

data class HrvResult(
    val totalRr: Int,
    val acceptedRr: Int,
    val heartRateBpm: Double,
    val meanRrMs: Double,
    val minRrMs: Double,
    val maxRrMs: Double,
    val sdnnMs: Double,
    val rmssdMs: Double,
    val pnn50Percent: Double,
    val modeMs: Double,
    val amplitudeOfModePercent: Double,
    val variationRangeMs: Double,
    val vegetativeBalanceIndex: Double,
    val vegetativeHeartRhythmIndex: Double,
    val regulationAdequacyIndicator: Double,
    val tensionIndex: Double,
    val vlfPower: Double,
    val lfPower: Double,
    val hfPower: Double,
    val totalPower: Double,
    val lfHfRatio: Double,
    val reliabilityPercent: Double,
)
