/*
 * Three figure choices carried by an aura portrait presentation.
 */
package com.nortatra.biomatrixscan.report

enum class AuraPortraitFigure {
  Male,
  Female,
  Neutral,
}
