/*
 * Pairs a float position with an ARGB state color for drawing.
 */
package com.nortatra.biomatrixscan.report

data class AutocorrelationPortraitPresentation(
  val visualPosition: Float,
  val stateColorArgb: Int,
)
