/*
 * Runs the primary report analysis on a finished measurement's RR data. It forwards every argument
 * in order and returns the analyzer's result unchanged.
 */
package com.nortatra.biomatrixscan

import com.nortatra.biomatrixscan.signal.EvidenceBasedResult
import com.nortatra.biomatrixscan.signal.PrimaryReportAnalyzer

internal suspend fun finishMeasurementAnalyzedCall(
    rrIntervals: List<Int>,
    reliabilityPercent: Double,
    calendarAge: Int,
    rawRrIntervals: List<Int>,
    learnedRrSpread: Double
): EvidenceBasedResult = PrimaryReportAnalyzer.analyze(
    rrIntervals,
    reliabilityPercent,
    calendarAge,
    rawRrIntervals,
    learnedRrSpread
)
