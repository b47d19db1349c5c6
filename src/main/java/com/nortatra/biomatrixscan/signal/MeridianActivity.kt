/*
 * Describes how one meridian's activity is shown as a row of heat cells, a center cell and cold
 * cells. Fill fractions come from nativeChannel when it is present. Otherwise they come from
 * fillFraction, which applies only on the side that matches state.
 */
package com.nortatra.biomatrixscan.signal

import kotlin.math.ceil

data class MeridianActivity(
    val name: String,
    val score: Int,
    val state: MeridianActivityState,
    val band: MeridianActivityBand,
    val intensityPercent: Int,
    val activeCells: Int,
    val neutralCells: Int,
    val nativeChannel: MandalasMeridianChannel? = null,
    val barCellCount: Int = 10,
) {
    /**
     * ceil makes any positive fraction fill at least one cell, so 0.05 × 10 gives 1.
     */
    val coldCells: Int
        get() = ceil(coldFillFraction * barCellCount).toInt()

    val heatCells: Int
        get() = ceil(heatFillFraction * barCellCount).toInt()

    val coldFillFraction: Double
        get() =
            nativeChannel?.coldFraction
                ?: when (state) {
                    MeridianActivityState.COLD -> fillFraction
                    MeridianActivityState.HEAT,
                    MeridianActivityState.BALANCED,
                    -> 0.0
                }

    val heatFillFraction: Double
        get() =
            nativeChannel?.heatFraction
                ?: when (state) {
                    MeridianActivityState.HEAT -> fillFraction
                    MeridianActivityState.COLD,
                    MeridianActivityState.BALANCED,
                    -> 0.0
                }

    /**
     * Heat fills toward the center from index cellCount-1 downward. With cellCount 10 and heat
     * 0.35, index 9 gives 1, index 6 gives 0.5 and index 5 gives 0. Cold fills upward from
     * cellCount+1.
     */
    fun cellFillFraction(index: Int, cellCount: Int): Double {
        require(cellCount > 0)
        require(index in 0..(cellCount * 2))
        if (index == cellCount) {
            return if (state == MeridianActivityState.BALANCED) 1.0 else 0.0
        }
        val fraction =
            if (index < cellCount) {
                heatFillFraction * cellCount - (cellCount - 1 - index)
            } else {
                coldFillFraction * cellCount - (index - cellCount - 1)
            }
        return fraction.coerceIn(0.0, 1.0)
    }

    val fillFraction: Double
        get() = when (state) {
            // Score 30 gives 0.5, and any score of 60 or above clamps to 0.
            MeridianActivityState.COLD -> ((60.0 - score) / 60.0)
            // Score 90 gives 0.5, and any score of 80 or below clamps to 0.
            MeridianActivityState.HEAT -> ((score - 80.0) / 20.0)
            MeridianActivityState.BALANCED -> 0.0
        }.coerceIn(0.0, 1.0)
}
