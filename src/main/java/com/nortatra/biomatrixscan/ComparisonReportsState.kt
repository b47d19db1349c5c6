/*
 * Models loading two measurement reports for comparison. The states run from idle through loading,
 * then end in either both presentations or a failure.
 */
package com.nortatra.biomatrixscan

import com.nortatra.biomatrixscan.report.MeasurementReportPresentation

sealed interface ComparisonReportsState {
    data object Idle : ComparisonReportsState
    data class Loading(val beforeId: Long, val afterId: Long) : ComparisonReportsState
    data class Ready(
        val beforeId: Long,
        val afterId: Long,
        val before: MeasurementReportPresentation,
        val after: MeasurementReportPresentation,
    ) : ComparisonReportsState

    /**
     * Keeps both ids alongside the error, so it is clear which pair failed to load.
     */
    data class Failure(
        val beforeId: Long,
        val afterId: Long,
        val cause: Throwable,
    ) : ComparisonReportsState
}
