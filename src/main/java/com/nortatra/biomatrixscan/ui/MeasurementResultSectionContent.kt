package com.nortatra.biomatrixscan.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.nortatra.biomatrixscan.R
import com.nortatra.biomatrixscan.report.MeasurementReportPresentation
import com.nortatra.biomatrixscan.report.activeMeridianIndexAt
import com.nortatra.biomatrixscan.report.buildBiologicalAgeChartPresentation
import com.nortatra.biomatrixscan.signal.EcgDisplayTransform
import com.nortatra.biomatrixscan.signal.meridianActivityProfile
import com.nortatra.biomatrixscan.ui.theme.SignatureGold

/** One section of a saved result, drawn with the app's own result components. */
@Composable
fun MeasurementResultSectionContent(section: MeasurementResultSection, presentation: MeasurementReportPresentation) {
    val analysis = presentation.analysis
    val result = presentation.result
    when (section) {
        MeasurementResultSection.Ecg -> WellnessPanel {
            WellnessSectionHeading(stringResource(R.string.ecg_graph_title))
            // The first five seconds, normalised as the report's ECG chart shows them.
            val sampleRate = presentation.sampleRateHz.coerceAtLeast(1)
            val ecg = presentation.ecgSamples
            TraceCanvas(remember(ecg) { EcgDisplayTransform.normalize(ecg.copyOfRange(0, minOf(sampleRate * 5, ecg.size)), sampleRate).toList() })
            WellnessSectionHeading(stringResource(R.string.rhythmogram))
            TraceCanvas(presentation.rrIntervalsMs.map { it.toFloat() })
        }
        MeasurementResultSection.BodyChanges -> SavedCoherenceTrend(presentation.coherenceDynamics)
        MeasurementResultSection.IntegralIndices -> MetricPanel(
            stringResource(R.string.integral_indices),
            listOf(
                stringResource(R.string.vegetative_regulation_full) to "${analysis.core.vri}%",
                stringResource(R.string.neurohumoral_regulation_full) to "${analysis.core.nri}%",
                stringResource(R.string.overall_condition) to "${analysis.core.fsi}%",
                stringResource(R.string.psychoemotional_state_full) to "${analysis.core.psi}%",
                stringResource(R.string.adaptation_index_full) to "${analysis.core.api}%",
            ),
        )
        MeasurementResultSection.StandardHrv -> MetricPanel(
            stringResource(R.string.standard_hrv),
            listOf(
                stringResource(R.string.heart_rate) to "%.0f".format(result.heartRateBpm),
                stringResource(R.string.mean_rr) to "%.0f ms".format(result.meanRrMs),
                stringResource(R.string.sdnn) to "%.1f ms".format(result.sdnnMs),
                stringResource(R.string.rmssd) to "%.1f ms".format(result.rmssdMs),
                stringResource(R.string.pnn50) to "%.1f%%".format(result.pnn50Percent),
                stringResource(R.string.tension_index) to "%.0f".format(result.tensionIndex),
            ),
        )
        MeasurementResultSection.HeartActivity -> MetricPanel(
            stringResource(R.string.spectrum_diagram),
            analysis.frequencyPercent.map { it.name to "${it.value}%" } +
                (stringResource(R.string.total_power) to "%.0f".format(result.totalPower)),
        )
        MeasurementResultSection.FunctionalState -> MetricPanel(
            stringResource(R.string.functional_state_graphics),
            (analysis.neurodynamic + analysis.nervousRhythms).map { it.name to "${it.value}%" },
        )
        MeasurementResultSection.BiologicalAge -> {
            val difference = analysis.biologicalAge - presentation.calendarAge
            BiologicalAgeDial(
                presentation = buildBiologicalAgeChartPresentation(presentation.calendarAge, analysis.biologicalAge),
                comparisonText = when {
                    difference > 0 -> stringResource(R.string.years_older, difference)
                    difference < 0 -> stringResource(R.string.years_younger, -difference)
                    else -> stringResource(R.string.ages_aligned)
                },
            )
        }
        MeasurementResultSection.DailyForecast ->
            DailyForecastCard(analysis, presentation.measuredAtEpochMs, forecastValues = presentation.dailyForecastValues.ifEmpty { null })
        MeasurementResultSection.AuraAndChakras -> WellnessPanel {
            WellnessSectionHeading(stringResource(R.string.aura_and_chakras))
            EasternAuraPortrait(analysis.core.fsi, presentation.gender, analysis.chakras)
            EasternChakraMap(analysis.chakras, presentation.gender)
        }
        MeasurementResultSection.Meridians -> MeridianAtlas(
            profile = remember(analysis) { analysis.meridianActivityProfile() },
            scores = analysis.meridians,
            elements = analysis.elements,
            activeMeridianIndex = activeMeridianIndexAt(presentation.measuredAtEpochMs),
        )
    }
}

@Composable
private fun MetricPanel(title: String, metrics: List<Pair<String, String>>) {
    WellnessPanel {
        WellnessSectionHeading(title)
        metrics.chunked(2).forEach { row ->
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                row.forEach { (label, value) -> WellnessMetric(label, value, Modifier.weight(1f)) }
            }
        }
    }
}

/** A line through the values, scaled to their range. */
@Composable
private fun TraceCanvas(values: List<Float>) {
    Canvas(Modifier.fillMaxWidth().height(120.dp)) {
        if (values.size < 2) return@Canvas
        val low = values.min()
        val range = (values.max() - low).coerceAtLeast(1f)
        val path = Path()
        values.forEachIndexed { index, value ->
            val point = Offset(size.width * index / values.lastIndex, size.height * (1f - (value - low) / range))
            if (index == 0) path.moveTo(point.x, point.y) else path.lineTo(point.x, point.y)
        }
        drawPath(path, SignatureGold, style = Stroke(width = 1.5f))
    }
}

