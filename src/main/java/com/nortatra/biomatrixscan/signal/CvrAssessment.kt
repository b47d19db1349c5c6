/*
 * Immutable record of one assessment result, pairing optional scoring and interval metrics with
 * recording-quality and confidence data.
 */
package com.nortatra.biomatrixscan.signal

/**
 * Score, level and metric fields are nullable, but count, quality and confidence fields must
 * always be set.
 */
data class CvrAssessment(
    val status: CvrStatus,
    val score: Int?,
    val level: CvrLevel?,
    val rmssdMs: Double?,
    val sdnnMs: Double?,
    val meanHeartRateBpm: Double?,
    val rmssdPercentile: Double?,
    val sdnnPercentile: Double?,
    val validNnCount: Int,
    val totalRrCount: Int,
    val validNnPercent: Double,
    val artifactPercent: Double,
    val recordingDurationSeconds: Double,
    val qualityLevel: CvrQualityLevel,
    val confidence: Int,
    val confidenceLevel: CvrConfidenceLevel,
    val shortRecording: Boolean,
    val referenceVersion: String,
)
