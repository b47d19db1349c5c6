package com.nortatra.biomatrixscan.data.local

import com.nortatra.biomatrixscan.signal.CoreIndices
import com.nortatra.biomatrixscan.signal.HrvResult
import com.nortatra.biomatrixscan.signal.ReportAnalysis
import com.nortatra.biomatrixscan.signal.ReportAnalyzer
import kotlin.math.roundToInt

/** HRV seed for [ReportAnalyzer] — spectral fields are passed through as stored. */
fun MeasurementComparisonProjection.toHrvResult(): HrvResult = HrvResult(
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
 * Decoding goes through MeasurementCodec, so the stored format of rrIntervals is whatever that
 * codec reads.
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
    // All five indices must be stored. If any one is null, the stored ones are ignored and all
    // five are estimated together, so stored and estimated values never mix in one result.
    if (vri != null && nri != null && fsi != null && psi != null && api != null) {
        // roundToInt rounds halves up, so 72.5 becomes 73. A stored NaN would throw here.
        return CoreIndices(
            vri = vri.roundToInt(),
            nri = nri.roundToInt(),
            fsi = fsi.roundToInt(),
            psi = psi.roundToInt(),
            api = api.roundToInt(),
        )
    }
    // A caller that already has an analysis passes it in to avoid running the analyzer twice. age
    // is only used when analyzed is null.
    val est = analyzed ?: ReportAnalyzer.analyze(toHrvResult(), age)
    return est.core
}
