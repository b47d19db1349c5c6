/*
 * Wraps the list of arcs that make up the frequency band chart.
 */
package com.nortatra.biomatrixscan.report

data class FrequencyBandChartPresentation(val arcs: List<FrequencyBandArc>)
