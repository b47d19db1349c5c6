/*
 * Percentile points for two metrics covering one age range, optionally one sex.
 */
package com.nortatra.biomatrixscan.signal

data class CvrReferenceBand(
    val minimumAge: Int,
    val maximumAge: Int,
    val sex: String? = null,
    val rmssdPoints: List<CvrReferencePoint>,
    val sdnnPoints: List<CvrReferencePoint>,
    val source: String,
    val protocol: String,
)
