@file:JvmName("ResearchHrvAnalyzerKt")

package com.nortatra.biomatrixscan.signal

/**
 * Replace HRV-core fields with one recording's research metrics. Without method information
 * the assessment is returned unchanged.
 */
fun CvrAssessment.withRecordedHrv(result: HrvResult, method: HrvMethodInfo?): CvrAssessment {
    if (method == null) return this
    return copy(
        rmssdMs = result.rmssdMs.takeIf { method.adjacentPairCount > 0 },
        sdnnMs = result.sdnnMs,
        meanHeartRateBpm = result.heartRateBpm,
        recordingDurationSeconds = result.meanRrMs * result.acceptedRr / 1000.0,
    )
}
