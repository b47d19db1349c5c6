/*
 * Flattens an HrvResult into a list of 22 numbers and rebuilds HRV and method info from the
 * entries that PrimaryReportAnalyzer.analyze stores in the NortaTra model. The index layout in
 * numericValues and secondaryHrv must stay identical, and the method list layout must match the
 * one written in analyze. If the model or its key is absent, each reader returns its fallback
 * instead.
 */
@file:JvmName("PrimaryReportAnalyzerKt")

package com.nortatra.biomatrixscan.signal

/**
 * The two counts are stored as doubles, and secondaryHrv truncates them back with toInt.
 */
fun HrvResult.numericValues(): List<Double> = listOf(
    totalRr.toDouble(), acceptedRr.toDouble(), heartRateBpm, meanRrMs, minRrMs,
    maxRrMs, sdnnMs, rmssdMs, pnn50Percent, modeMs, amplitudeOfModePercent, variationRangeMs,
    vegetativeBalanceIndex, vegetativeHeartRhythmIndex, regulationAdequacyIndicator, tensionIndex,
    vlfPower, lfPower, hfPower, totalPower, lfHfRatio, reliabilityPercent
)

/**
 * If the model or the key is missing, primary is returned unchanged. Otherwise the stored list
 * must have at least 22 entries.
 */
fun ReportAnalysis.secondaryHrv(primary: HrvResult): HrvResult {
    val values = nortaTraModel?.values?.get("android.research_hrv") ?: return primary
    return HrvResult(
        totalRr = values[0].toInt(), acceptedRr = values[1].toInt(),
        heartRateBpm = values[2], meanRrMs = values[3], minRrMs = values[4], maxRrMs = values[5], sdnnMs = values[6],
        rmssdMs = values[7], pnn50Percent = values[8], modeMs = values[9], amplitudeOfModePercent = values[10],
        variationRangeMs = values[11], vegetativeBalanceIndex = values[12],
        vegetativeHeartRhythmIndex = values[13], regulationAdequacyIndicator = values[14], tensionIndex = values[15],
        vlfPower = values[16], lfPower = values[17], hfPower = values[18], totalPower = values[19],
        lfHfRatio = values[20], reliabilityPercent = values[21]
    )
}

fun ReportAnalysis.secondaryMethod(): HrvMethodInfo? {
    val values = nortaTraModel?.values?.get("android.research_method") ?: return hrvMethod
    // Positions 0 to 2 are the fixed fields, and every later entry is a break index converted back
    // to Int.
    return HrvMethodInfo("BMS-HRV-2.0", values[0], values[1].toInt(), values[2],
        values.drop(3).map { it.toInt() })
}
