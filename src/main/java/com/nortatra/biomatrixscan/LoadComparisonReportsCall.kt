/*
 * Builds the ready state for comparing two saved measurements of one profile. Each measurement
 * becomes a report presentation built from the same user and forecast history, and each report is
 * then paired with its id.
 */
package com.nortatra.biomatrixscan

import com.nortatra.biomatrixscan.data.local.MeasurementEntity
import com.nortatra.biomatrixscan.data.local.UserEntity
import com.nortatra.biomatrixscan.report.MeasurementReportPresentation
import com.nortatra.biomatrixscan.ui.DailyForecastObservation

internal suspend fun loadComparisonReportsCall(
    profile: UserEntity,
    beforeId: Long,
    beforeMeasurement: MeasurementEntity,
    afterId: Long,
    afterMeasurement: MeasurementEntity,
    personalForecastHistory: List<DailyForecastObservation>
): ComparisonReportsState.Ready {
    // The two fromSaved calls differ only in the measurement passed, so any difference between the
    // reports comes from that argument.
    val beforeReport = MeasurementReportPresentation.fromSaved(
        user = profile,
        measurement = beforeMeasurement,
        forecastHistory = personalForecastHistory
    )
    val afterReport = MeasurementReportPresentation.fromSaved(
        user = profile,
        measurement = afterMeasurement,
        forecastHistory = personalForecastHistory
    )
    // The ids pass through unchanged.
    return ComparisonReportsState.Ready(
        beforeId = beforeId,
        afterId = afterId,
        before = beforeReport,
        after = afterReport
    )
}
