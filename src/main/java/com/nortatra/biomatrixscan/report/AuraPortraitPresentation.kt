/*
 * Input to AuraContourNode.widthFor, which reads regionalActivities by index and falls back to
 * normalizedScore.
 */
package com.nortatra.biomatrixscan.report

data class AuraPortraitPresentation(
  val score: Int,
  val normalizedScore: Float,
  val figure: AuraPortraitFigure,
  val palette: AuraPortraitPalettePresentation,
  val regionalActivities: List<Float>,
)
