/*
 * One percentile paired with its value in milliseconds.
 */
package com.nortatra.biomatrixscan.signal

data class CvrReferencePoint(
    val percentile: Double,
    val valueMs: Double,
)
