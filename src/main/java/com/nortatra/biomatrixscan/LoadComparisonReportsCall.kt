package com.nortatra.biomatrixscan

import com.nortatra.biomatrixscan.data.local.MeasurementEntity
import com.nortatra.biomatrixscan.data.local.UserEntity
import com.nortatra.biomatrixscan.report.MeasurementReportPresentation
import com.nortatra.biomatrixscan.ui.DailyForecastObservation

private suspend fun loadComparisonReportsCall(
    profile: UserEntity,
    beforeId: Long?,
    beforeMeasurement: MeasurementEntity,
    afterId: Long?,
    afterMeasurement: MeasurementEntity,
    personalForecastHistory: List<DailyForecastObservation>
): ComparisonReportsState.Ready {
    // Both reports share the same profile and forecast history, so any difference comes only from
    // the two measurements.
    val beforeReport = MeasurementReportPresentation.fromSaved(
        profile = profile,
        active = beforeMeasurement,
        personalForecastHistory = personalForecastHistory
    )
    val afterReport = MeasurementReportPresentation.fromSaved(
        profile = profile,
        active = afterMeasurement,
        personalForecastHistory = personalForecastHistory
    )
    // The ids pass through unchanged and may be null even though both measurements are present.
    return ComparisonReportsState.Ready(
        beforeId = beforeId,
        afterId = afterId,
        beforeReport = beforeReport,
        afterReport = afterReport
    )
}
