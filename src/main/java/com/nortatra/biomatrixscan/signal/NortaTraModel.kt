package com.nortatra.biomatrixscan.signal

/**
 * The values NortaTraAnalyzer.analyze computes, keyed by path ("main_indicators.reliability",
 * "core_state", ...). A scalar is stored as a one-value series.
 */
data class NortaTraModel(
    val values: Map<String, List<Double>>,
    val version: String = NortaTraAnalyzer.VERSION,
) {
    fun series(path: String): List<Double> = values.getValue(path)

    fun scalar(path: String): Double = series(path).single()
}
