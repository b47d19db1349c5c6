/*
 * Bundles one stored measurement with its HRV result, report analysis, RR intervals in
 * milliseconds and calendar age for comparison screens.
 */
package com.nortatra.biomatrixscan.ui

import com.nortatra.biomatrixscan.data.local.MeasurementComparisonProjection
import com.nortatra.biomatrixscan.signal.HrvResult
import com.nortatra.biomatrixscan.signal.ReportAnalysis

internal data class ComparisonSession(
    val measurement: MeasurementComparisonProjection,
    val result: HrvResult,
    val analysis: ReportAnalysis,
    val rrIntervalsMs: List<Int>,
    val calendarAge: Int
)
