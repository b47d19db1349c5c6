package com.nortatra.biomatrixscan.ui

data class EnergyRibbonGeometry(
    val axisMaximum: Double,
    val recoveryFraction: Float,
    val consumptionFraction: Float
) {
    val totalFraction: Float get() = recoveryFraction + consumptionFraction
}
