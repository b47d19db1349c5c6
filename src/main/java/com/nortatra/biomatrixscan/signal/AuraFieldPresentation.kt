/*
 * Bundles status, quality, state, two colors, shape and offset values, a contour, counts and
 * timing into one data class with value equality and copy.
 */
package com.nortatra.biomatrixscan.signal

data class AuraFieldPresentation(
    val status: AuraFieldStatus, val quality: AuraFieldQuality, val state: AuraFieldState,
    val primaryColor: AuraFieldColor, val secondaryColor: AuraFieldColor,
    val fieldScale: Double, val roughness: Double, val fieldOpacity: Double,
    val fieldCenterShiftX: Double, val fieldCenterShiftY: Double,
    val contourVertical: List<Double>,
    val contourSourceHash: String,
    val acceptedNnCount: Int,
    val totalRrCount: Int,
    val progress: Double,
    val durationSeconds: Double,
    val algorithmVersion: String = "1.2.0-bms299-age12-shift"
)
