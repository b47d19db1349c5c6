package com.nortatra.biomatrixscan.data.local

/**
 * Generated equals and hashCode compare rrIntervals and reportSnapshot by array identity, not
 * content, so equal bytes in separate arrays make projections unequal. reportSnapshot defaults to
 * empty; vri through biologicalAge may be null.
 */
data class MeasurementComparisonProjection(
    val id: Long,
    val userId: Long,
    val startedAtEpochMs: Long,
    val durationMs: Long,
    val rrIntervals: ByteArray,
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
    val vri: Double?,
    val nri: Double?,
    val fsi: Double?,
    val psi: Double?,
    val api: Double?,
    val biologicalAge: Int?,
    val reportSnapshot: ByteArray = ByteArray(0)
)
