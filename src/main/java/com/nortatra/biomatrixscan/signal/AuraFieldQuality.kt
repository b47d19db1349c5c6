/*
 * Groups four quality scores, a confidence value and a list of reason codes.
 */
package com.nortatra.biomatrixscan.signal

data class AuraFieldQuality(
    val signalQuality: Double,
    val acceptanceQuality: Double,
    val durationQuality: Double,
    val stationarityQuality: Double,
    val confidence: Double,
    val reasonCodes: List<String>
)
