/*
 * Four packed ARGB colors, one for each portrait layer and the figure.
 */
package com.nortatra.biomatrixscan.report

data class AuraPortraitPalettePresentation(
  val outerArgb: Int,
  val innerArgb: Int,
  val coreArgb: Int,
  val figureArgb: Int,
)
