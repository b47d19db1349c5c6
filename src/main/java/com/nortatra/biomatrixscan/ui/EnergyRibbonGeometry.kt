package com.nortatra.biomatrixscan.ui

import com.nortatra.biomatrixscan.report.EnergyPyramidPresentation
import kotlin.math.ceil

data class EnergyRibbonGeometry(
    val axisMaximum: Double,
    val recoveryFraction: Float,
    val consumptionFraction: Float
) {
    val totalFraction: Float get() = recoveryFraction + consumptionFraction
}

/**
 * The ribbon's axis runs to the accumulation and expenditure total rounded up to a multiple of 20
 * (20 at least), so its quarter ticks are whole numbers; each part fills its share of the axis.
 */
fun energyRibbonGeometry(presentation: EnergyPyramidPresentation): EnergyRibbonGeometry {
    val recovery = presentation.accumulationTotal.coerceAtLeast(0)
    val consumption = presentation.expenditureTotal.coerceAtLeast(0)
    val axisMaximum = (ceil((recovery + consumption) / 20.0) * 20.0).coerceAtLeast(20.0)
    return EnergyRibbonGeometry(
        axisMaximum = axisMaximum,
        recoveryFraction = (recovery / axisMaximum).toFloat(),
        consumptionFraction = (consumption / axisMaximum).toFloat(),
    )
}
