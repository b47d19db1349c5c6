/*
 * Holds one stored measurement's HRV statistics, encoded RR intervals and optional core indices,
 * and maps them onto signal-layer types. toHrvResult copies the numeric HRV fields into an
 * HrvResult, which persistedCoreOrAnalyze passes to ReportAnalyzer when any stored core index is
 * missing. decodeRrIntervals turns the byte column back into interval values through
 * MeasurementCodec. The extensions read only the projection's properties and keep no state of
 * their own.
 */
package com.nortatra.biomatrixscan.data.local

import com.nortatra.biomatrixscan.signal.CoreIndices
import com.nortatra.biomatrixscan.signal.HrvResult
import com.nortatra.biomatrixscan.signal.ReportAnalysis
import com.nortatra.biomatrixscan.signal.ReportAnalyzer
import kotlin.math.roundToInt

/**
 * The ByteArray properties compare by reference in the generated equals and hashCode, so two
 * projections holding equal bytes in different arrays are not equal.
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

/** HRV seed for [ReportAnalyzer] — spectral fields are passed through as stored. */
fun MeasurementComparisonProjection.toHrvResult(): HrvResult = HrvResult(
    totalRr = totalRr,
    acceptedRr = acceptedRr,
    heartRateBpm = heartRateBpm,
    meanRrMs = meanRrMs,
    minRrMs = minRrMs,
    maxRrMs = maxRrMs,
    sdnnMs = sdnnMs,
    rmssdMs = rmssdMs,
    pnn50Percent = pnn50Percent,
    modeMs = modeMs,
    amplitudeOfModePercent = amplitudeOfModePercent,
    variationRangeMs = variationRangeMs,
    vegetativeBalanceIndex = vegetativeBalanceIndex,
    vegetativeHeartRhythmIndex = vegetativeHeartRhythmIndex,
    regulationAdequacyIndicator = regulationAdequacyIndicator,
    tensionIndex = tensionIndex,
    vlfPower = vlfPower,
    lfPower = lfPower,
    hfPower = hfPower,
    totalPower = totalPower,
    lfHfRatio = lfHfRatio,
    reliabilityPercent = reliabilityPercent,
)

/**
 * Decoding is delegated to MeasurementCodec, and the result is exposed as a List.
 */
fun MeasurementComparisonProjection.decodeRrIntervals(): List<Int> =
    MeasurementCodec.decodeRr(rrIntervals).toList()

/**
 * Core indices for cards / metric rows: persisted columns are authoritative.
 * Only when they are not all persisted do we estimate for display.
 */
fun MeasurementComparisonProjection.persistedCoreOrAnalyze(
    age: Int,
    analyzed: ReportAnalysis? = null,
): CoreIndices {
    // All five indices must be present; if even one is null, all five come from the estimate, so
    // stored and estimated values are never mixed. For example, a stored vri of 72.5 becomes 73
    // through roundToInt.
    if (vri != null && nri != null && fsi != null && psi != null && api != null) {
        return CoreIndices(
            vri = vri.roundToInt(),
            nri = nri.roundToInt(),
            fsi = fsi.roundToInt(),
            psi = psi.roundToInt(),
            api = api.roundToInt(),
        )
    }
    // A caller that already holds an analysis can pass it to skip re-analysis, and age is then
    // unused.
    val est = analyzed ?: ReportAnalyzer.analyze(toHrvResult(), age)
    return est.core
}
