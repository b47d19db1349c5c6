package com.nortatra.biomatrixscan.data.local

import com.nortatra.biomatrixscan.signal.CoreIndices
import com.nortatra.biomatrixscan.signal.HrvResult
import com.nortatra.biomatrixscan.signal.ReportAnalysis
import com.nortatra.biomatrixscan.signal.ReportAnalyzer
import kotlin.math.roundToInt

/**
 * Same field mapping as MeasurementComparisonProjection.toHrvResult. Keep both in step when
 * HrvResult changes.
 */
fun MeasurementEntity.toHrvResult(): HrvResult = HrvResult(
    totalRrIntervals = totalRr,
    acceptedRrIntervals = acceptedRr,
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
    vlfPowerMs2 = vlfPower,
    lfPowerMs2 = lfPower,
    hfPowerMs2 = hfPower,
    totalPowerMs2 = totalPower,
    lfHfRatio = lfHfRatio,
    reliabilityPercent = reliabilityPercent,
)

/**
 * Mirrors [MeasurementComparisonProjection.persistedCoreOrAnalyze] — stored indices are source of truth.
 */
fun MeasurementEntity.persistedCoreOrAnalyze(
    age: Int,
    analyzed: ReportAnalysis? = null,
): CoreIndices {
    // Estimation happens only when at least one index is null, as in the projection version.
    if (vri != null && nri != null && fsi != null && psi != null && api != null) {
        return CoreIndices(
            vri = vri.roundToInt(),
            nri = nri.roundToInt(),
            fsi = fsi.roundToInt(),
            psi = psi.roundToInt(),
            api = api.roundToInt(),
        )
    }
    // A passed-in analysis wins, and age is then unused.
    val est = analyzed ?: ReportAnalyzer.analyze(toHrvResult(), age)
    return est.core
}
