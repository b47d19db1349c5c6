/*
 * Holds what a before/after comparison report shows: each measurement's own report, paired metrics
 * or named scores grouped by report section, and one rhythm chart scale.
 */
package com.nortatra.biomatrixscan.report

data class ComparisonReportPresentation(
    val before: MeasurementReportPresentation,
    val after: MeasurementReportPresentation,
    val rhythmScale: ComparisonChartScale,
    val metadata: List<ComparisonMetricPresentation>,
    val core: List<ComparisonMetricPresentation>,
    val hrv: List<ComparisonMetricPresentation>,
    val frequency: List<ComparisonMetricPresentation>,
    val functional: List<ComparisonMetricPresentation>,
    val neurodynamic: List<ComparisonNamedScorePresentation>,
    val nervousRhythms: List<ComparisonNamedScorePresentation>,
    val chakras: List<ComparisonNamedScorePresentation>,
    val meridians: List<ComparisonNamedScorePresentation>,
)
