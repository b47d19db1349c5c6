/*
 * Preformatted strings for an age chart: two captions, their values and the x-axis ticks.
 */
package com.nortatra.biomatrixscan.report

data class BiologicalAgeChartLabels(
  val calendarAgeLabel: String,
  val biologicalAgeLabel: String,
  val calendarAgeValue: String,
  val biologicalAgeValue: String,
  val xTickLabels: List<String>,
)
