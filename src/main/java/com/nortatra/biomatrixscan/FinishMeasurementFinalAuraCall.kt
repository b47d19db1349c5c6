/*
 * Produces the final aura field presentation by forwarding the RR data to AuraFieldAnalyzer with
 * the phase fixed to FINAL; a null result passes straight through.
 */
package com.nortatra.biomatrixscan

import com.nortatra.biomatrixscan.signal.AuraFieldAnalyzer
import com.nortatra.biomatrixscan.signal.AuraFieldPhase
import com.nortatra.biomatrixscan.signal.AuraFieldPresentation

/**
 * The analyzer takes the phase after reliability and calendar age last, so argument order differs
 * from this signature.
 */
internal suspend fun finishMeasurementFinalAuraCall(
    rrIntervals: List<Int>,
    rawRrMsSnapshot: List<Int>,
    reliabilityPercent: Double,
    learnedRrSpread: Double,
    calendarAge: Int
): AuraFieldPresentation? = AuraFieldAnalyzer.analyze(
    rrIntervals,
    rawRrMsSnapshot,
    reliabilityPercent,
    AuraFieldPhase.FINAL,
    learnedRrSpread,
    calendarAge
)
