/*
 * Draws one saved-result section from a MeasurementReportPresentation, picking by the
 * MeasurementResultSection value which panels, charts and dials to compose. Most branches turn
 * analysis values into label/value pairs for MetricPanel, which lays them out two per row. The ECG
 * branch feeds sample lists to TraceCanvas, and the pyramid branch runs the report's native-canvas
 * drawing inside a Compose Canvas. Costly derived values are held with remember, keyed on their
 * inputs, so recomposition reuses them.
 */
package com.nortatra.biomatrixscan.ui

import android.graphics.RectF
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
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
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.nortatra.biomatrixscan.R
import com.nortatra.biomatrixscan.report.JournalPdfGraphics
import com.nortatra.biomatrixscan.report.MeasurementReportPresentation
import com.nortatra.biomatrixscan.report.activeMeridianIndexAt
import com.nortatra.biomatrixscan.report.buildBiologicalAgeChartPresentation
import com.nortatra.biomatrixscan.report.buildEnergyPyramidPresentation
import com.nortatra.biomatrixscan.report.drawEnergyPyramidNative
import com.nortatra.biomatrixscan.report.hrvMetricRows
import com.nortatra.biomatrixscan.signal.EcgDisplayTransform
import com.nortatra.biomatrixscan.signal.ReportAnalysis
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
            // The window runs from sample 0 to min(sampleRate * 5, size): at 250 Hz with 4000
            // samples that is 1250 samples, and a shorter recording is used whole, which keeps
            // copyOfRange in bounds. The coerced rate of at least 1 keeps the end index from going
            // negative. The result is remembered against the sample array and the rate.
            TraceCanvas(remember(ecg, sampleRate) { EcgDisplayTransform.normalize(ecg.copyOfRange(0, minOf(sampleRate * 5, ecg.size)), sampleRate).toList() })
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
        MeasurementResultSection.StandardHrv -> MetricPanel(stringResource(R.string.standard_hrv), hrvMetricRows(LocalContext.current, presentation))
        // The rows are the frequency bands' own names and percents, followed by one more row with
        // the total power rounded to a whole number. For example, 1234.6 shows as 1235.
        MeasurementResultSection.HeartActivity -> MetricPanel(
            stringResource(R.string.spectrum_diagram),
            analysis.frequencyPercent.map { it.name to "${it.value}%" } +
                (stringResource(R.string.total_power) to "%.0f".format(result.totalPower)),
        )
        MeasurementResultSection.FunctionalState -> Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
            MetricPanel(
                stringResource(R.string.functional_state_graphics),
                (analysis.neurodynamic + analysis.nervousRhythms).map { it.name to "${it.value}%" },
            )
            WellnessPanel {
                WellnessSectionHeading(stringResource(R.string.energy_pyramid))
                EnergyPyramid(analysis)
            }
        }
        MeasurementResultSection.BiologicalAge -> {
            // A positive difference picks the older wording. A negative one picks the younger
            // wording with the sign flipped, so the string gets a positive count: 38 against 42
            // gives -4 and shows 4 years younger. Zero shows the aligned text.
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
        MeasurementResultSection.Meridians -> Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
            // The index comes from the measurement's own timestamp and is shared by the wheel and
            // the atlas, so both mark the same meridian.
            val activeMeridianIndex = activeMeridianIndexAt(presentation.measuredAtEpochMs)
            WellnessPanel {
                WellnessSectionHeading(stringResource(R.string.twelve_meridians))
                EasternMeridianWheel(analysis.meridians, analysis.elements, activeMeridianIndex)
            }
            MeridianAtlas(
                profile = remember(analysis) { analysis.meridianActivityProfile() },
                scores = analysis.meridians,
                elements = analysis.elements,
                activeMeridianIndex = activeMeridianIndex,
            )
        }
    }
}

@Composable
private fun MetricPanel(title: String, metrics: List<Pair<String, String>>) {
    WellnessPanel {
        WellnessSectionHeading(title)
        // Metrics are chunked into pairs, one Row per pair, each cell weighted 1. With an odd
        // count such as five, the last row holds one metric that fills the whole width.
        metrics.chunked(2).forEach { row ->
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                row.forEach { (label, value) -> WellnessMetric(label, value, Modifier.weight(1f)) }
            }
        }
    }
}

/** The energy pyramid the reports draw, scaled to the resources as the screen shows it. */
@Composable
private fun EnergyPyramid(analysis: ReportAnalysis) {
    val resources = analysis.energyResources
    val presentation = remember(analysis) {
        buildEnergyPyramidPresentation(resources, analysis.energyBalance, energyPyramidScreenBinCount(resources), analysis.nortaTraModel)
    }
    // The box is centred horizontally and sits on the bottom edge of the 160 dp canvas, with width
    // and height taken as resource-dependent fractions. For example, a width fraction of 0.5 on a
    // 300 px canvas gives a 150 px box starting at x = 75.
    Canvas(Modifier.fillMaxWidth().height(160.dp)) {
        val width = size.width * energyPyramidScreenWidthFraction(resources)
        val height = size.height * energyPyramidScreenHeightFraction(resources)
        val left = (size.width - width) / 2f
        drawEnergyPyramidNative(
            drawContext.canvas.nativeCanvas,
            presentation,
            RectF(left, size.height - height, left + width, size.height),
            JournalPdfGraphics.GREEN,
            JournalPdfGraphics.RED,
            JournalPdfGraphics.INK,
            1.dp.toPx(),
        )
    }
}

/** A line through the values, scaled to their range. */
@Composable
private fun TraceCanvas(values: List<Float>) {
    Canvas(Modifier.fillMaxWidth().height(120.dp)) {
        // At least two points are needed for a line, and with one point lastIndex is 0, so the x
        // division below would be by zero.
        if (values.size < 2) return@Canvas
        val low = values.min()
        // The range is floored at 1 so a flat trace does not divide by zero. Values spanning less
        // than 1 are drawn compressed instead of stretched to full height.
        val range = (values.max() - low).coerceAtLeast(1f)
        val path = Path()
        values.forEachIndexed { index, value ->
            val point = Offset(size.width * index / values.lastIndex, size.height * (1f - (value - low) / range))
            if (index == 0) path.moveTo(point.x, point.y) else path.lineTo(point.x, point.y)
        }
        drawPath(path, SignatureGold, style = Stroke(width = 1.5f))
    }
}

