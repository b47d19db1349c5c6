/*
 * Holds bands of normalized points plus default axis ticks as fraction-to-label pairs; x labels
 * rise linearly, so 0.4 reads "10", while y labels fall, from "0.100" at 0 to "0.000" at 1.
 */
package com.nortatra.biomatrixscan.report

data class NervousSpectrumChartPresentation(
    val bands: List<List<NormalizedReportChartPoint>>,
    val xTicks: List<Pair<Float, String>> = listOf(
        0f to "0",
        .2f to "5",
        .4f to "10",
        .6f to "15",
        .8f to "20",
        1f to "25"
    ),
    val yTicks: List<Pair<Float, String>> = listOf(
        0f to "0.100",
        .25f to "0.075",
        .5f to "0.050",
        .75f to "0.025",
        1f to "0.000"
    )
)
