/*
 * Renders a daily forecast card. Past summaries that have an fsi value become timestamped
 * observations. Forecast values come from the caller when given, or else are calculated from the
 * current fsi, the measurement time and those observations. The values are then turned into a
 * chart presentation shown under a heading, and each stage is remembered on its own inputs, so
 * later stages are rebuilt only when their inputs change.
 */
package com.nortatra.biomatrixscan.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import com.nortatra.biomatrixscan.R
import com.nortatra.biomatrixscan.data.local.MeasurementSummary
import com.nortatra.biomatrixscan.report.buildDailyForecastChartPresentation
import com.nortatra.biomatrixscan.signal.ReportAnalysis
import com.nortatra.biomatrixscan.ui.theme.Ash

private val ForecastPaper = Color(0xFFFFFCF6)
private val ForecastInk = Color(0xFF33271D)

@Composable
fun DailyForecastCard(
    analysis: ReportAnalysis,
    measuredAtEpochMs: Long,
    history: List<MeasurementSummary> = emptyList(),
    forecastValues: List<Double>? = null
) {
    val observations = remember(history) {
        // Summaries whose fsi is null are dropped, so a history without readings gives an empty
        // observation list.
        history.mapNotNull { summary ->
            summary.fsi?.let {
                DailyForecastObservation(summary.startedAtEpochMs, it)
            }
        }
    }
    val currentFsi = analysis.core.fsi
    // Explicit forecast values take precedence over a forecast computed from history.
    val values = remember(currentFsi, measuredAtEpochMs, observations, forecastValues) {
        // An empty but non-null forecastValues list still wins, since only null falls through to
        // the calculation.
        forecastValues ?: DailyForecastAnalyzer.calculate(
            functionalCondition = currentFsi.toDouble(),
            measuredAtEpochMs = measuredAtEpochMs,
            history = observations
        )
    }
    val presentation = remember(values, measuredAtEpochMs) {
        buildDailyForecastChartPresentation(values, measuredAtEpochMs)
    }

    WellnessPanel {
        WellnessSectionHeading(
            stringResource(R.string.daily_forecast),
            stringResource(R.string.daily_forecast_description)
        )
        DailyForecastTimeline(presentation, analysis.core.fsi)
        Text(
            stringResource(R.string.daily_forecast_description),
            color = Ash,
            style = MaterialTheme.typography.bodyMedium
        )
    }
}
