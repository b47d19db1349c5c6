package com.nortatra.biomatrixscan.signal

/**
 * Pairs an `HrvResult` with a `ReportAnalysis` as one value.
 */
data class EvidenceBasedResult(
    val hrv: HrvResult,
    val report: ReportAnalysis
)
