/*
 * Turns a list of R-R intervals into a scored variability assessment. It keeps the intervals that
 * HrvAnalyzer accepts and scales them, then derives quality and confidence from the share of
 * intervals kept and the recording length. From the kept intervals it computes RMSSD and SDNN,
 * looks both up in the reference table and blends the two percentiles into a 0–100 score. Each
 * exit returns a copy of one base CvrAssessment, with status INSUFFICIENT_DATA,
 * INVALID_SIGNAL_QUALITY, CALIBRATION_UNAVAILABLE or VALID. The object holds no state between
 * calls.
 */
package com.nortatra.biomatrixscan.signal

import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.sqrt

object CvrAnalyzer {
    const val ALGORITHM_VERSION = "1.0.0-bms299"

    fun analyze(
        rrIntervalsMs: List<Int>,
        classifications: List<Int> = emptyList(),
        ageYears: Int,
        sex: String? = null,
        referenceTable: CvrReferenceTable = CvrReferenceTable.EMPTY,
        timingScale: Double = 1.0,
    ): CvrAssessment {
        // A zero, negative, NaN or infinite scale throws IllegalArgumentException before any work
        // is done.
        require(timingScale.isFinite() && timingScale > 0.0) { "Timing scale must be positive" }
        // When classifications are given, there must be exactly one per interval.
        require(classifications.isEmpty() || classifications.size == rrIntervalsMs.size) {
            "R-R classifications must be empty or match the interval count"
        }

        val accepted = HrvAnalyzer.acceptedIntervals(rrIntervalsMs, classifications)
            .map { it.toDouble() * timingScale }
        // With no input, the valid share is 0% rather than the result of dividing by zero.
        val validPercent = if (rrIntervalsMs.isEmpty()) {
            0.0
        } else {
            accepted.size * 100.0 / rrIntervalsMs.size
        }
        val artifactPercent = (100.0 - validPercent).coerceIn(0.0, 100.0)
        // Length counts only the kept, scaled intervals; for example, 240 intervals of 1000 ms
        // give 240 s.
        val durationSeconds = accepted.sum() / 1000.0
        val qualityLevel = qualityLevel(validPercent)
        val confidenceScore = confidence(validPercent, durationSeconds, artifactPercent)
        val confidenceLevel = confidenceLevel(confidenceScore)
        // The quality and confidence fields are set before any early return, so every outcome
        // reports them.
        val base = CvrAssessment(
            status = CvrStatus.INSUFFICIENT_DATA,
            score = null,
            level = null,
            rmssdMs = null,
            sdnnMs = null,
            meanHeartRateBpm = null,
            rmssdPercentile = null,
            sdnnPercentile = null,
            validNnCount = accepted.size,
            totalRrCount = rrIntervalsMs.size,
            validNnPercent = validPercent,
            artifactPercent = artifactPercent,
            recordingDurationSeconds = durationSeconds,
            qualityLevel = qualityLevel,
            confidence = confidenceScore,
            confidenceLevel = confidenceLevel,
            shortRecording = durationSeconds < 180.0,
            referenceVersion = referenceTable.version,
        )
        // RMSSD needs at least one successive difference, and SDNN divides by n−1.
        if (accepted.size < 2) return base

        val meanRr = accepted.average()
        val successiveDifferences = accepted.zipWithNext { previous, next -> next - previous }
        // For 800, 820 and 810 ms the differences are 20 and −10, so RMSSD is sqrt(250) ≈ 15.8.
        val rmssd = sqrt(successiveDifferences.sumOf { it * it } / successiveDifferences.size)
        val sdnn = sqrt(accepted.sumOf { (it - meanRr).pow(2.0) } / (accepted.size - 1))
        // Metrics stay in the result even when a later check rejects the recording; a mean R-R of
        // 800 ms gives 75 bpm.
        val withMetrics = base.copy(
            rmssdMs = rmssd,
            sdnnMs = sdnn,
            meanHeartRateBpm = 60_000.0 / meanRr,
        )
        // Quality is judged only after the metrics exist, so a rejected result still carries them.
        if (validPercent < 85.0 || artifactPercent > 15.0) {
            return withMetrics.copy(status = CvrStatus.INVALID_SIGNAL_QUALITY)
        }

        // A null lookup keeps the metrics and marks the reference data as missing.
        val percentiles = referenceTable.percentiles(ageYears, sex, rmssd, sdnn)
            ?: return withMetrics.copy(status = CvrStatus.CALIBRATION_UNAVAILABLE)
        // The first value is stored as the RMSSD percentile and the second as the SDNN percentile.
        val (lowerPercentile, upperPercentile) = percentiles
        // Longer recordings give the upper percentile more weight in the blended score.
        val lowerWeight: Double
        val upperWeight: Double
        when {
            durationSeconds >= 240.0 -> {
                lowerWeight = 0.65
                upperWeight = 0.35
            }
            durationSeconds >= 180.0 -> {
                lowerWeight = 0.80
                upperWeight = 0.20
            }
            else -> {
                lowerWeight = 0.90
                upperWeight = 0.10
            }
        }
        // For 250 s with percentiles 60 and 40, the score is 39 + 14 = 53.
        val score = ((lowerPercentile * lowerWeight) + (upperPercentile * upperWeight))
            .roundToInt()
            .coerceIn(0, 100)

        return withMetrics.copy(
            status = CvrStatus.VALID,
            score = score,
            level = level(score),
            rmssdPercentile = lowerPercentile,
            sdnnPercentile = upperPercentile,
        )
    }

    /**
     * Every threshold is inclusive, so exactly 85% counts as ACCEPTABLE.
     */
    private fun qualityLevel(validPercent: Double): CvrQualityLevel =
        when {
            validPercent >= 95.0 -> CvrQualityLevel.EXCELLENT
            validPercent >= 90.0 -> CvrQualityLevel.GOOD
            validPercent >= 85.0 -> CvrQualityLevel.ACCEPTABLE
            else -> CvrQualityLevel.UNRELIABLE
        }

    /**
     * Valid 96%, 200 s and 4% artifacts give 48 + 24 + 18 = 90.
     */
    private fun confidence(validPercent: Double, seconds: Double, artifactPercent: Double): Int {
        val durationScore = when {
            seconds >= 240.0 -> 100.0
            seconds >= 210.0 -> 90.0
            seconds >= 180.0 -> 80.0
            seconds >= 150.0 -> 65.0
            else -> 50.0
        }
        val artifactScore = when {
            artifactPercent <= 2.0 -> 100.0
            artifactPercent <= 5.0 -> 90.0
            artifactPercent <= 10.0 -> 75.0
            artifactPercent <= 15.0 -> 60.0
            else -> 0.0
        }
        // Any artifact share above 15% scores 0 on that term.
        return (validPercent * 0.50 + durationScore * 0.30 + artifactScore * 0.20)
            .roundToInt()
            .coerceIn(0, 100)
    }

    private fun confidenceLevel(confidence: Int): CvrConfidenceLevel =
        when {
            confidence >= 90 -> CvrConfidenceLevel.HIGH
            confidence >= 75 -> CvrConfidenceLevel.GOOD
            confidence >= 60 -> CvrConfidenceLevel.MODERATE
            else -> CvrConfidenceLevel.LOW
        }

    /**
     * The else branch covers 81–100, because the score is already clamped.
     */
    private fun level(score: Int): CvrLevel =
        when (score) {
            in 0..20 -> CvrLevel.VERY_LOW
            in 21..40 -> CvrLevel.LOW
            in 41..60 -> CvrLevel.MODERATE
            in 61..80 -> CvrLevel.GOOD
            else -> CvrLevel.STRONG
        }
}
