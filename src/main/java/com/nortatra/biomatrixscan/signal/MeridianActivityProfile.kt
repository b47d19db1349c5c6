package com.nortatra.biomatrixscan.signal

import kotlin.math.ceil
import kotlin.math.roundToInt

/** The twelve meridians of a report as heat/cold bars of cellCount cells each side. */
data class MeridianActivityProfile(
    val channels: List<MeridianActivity>,
    val cellCount: Int = 10,
)

/**
 * Builds the bars from the report's meridian scores; a channel of the native meridian model with
 * the same name supplies its own heat and cold.
 */
fun ReportAnalysis.meridianActivityProfile(cellCount: Int = 10): MeridianActivityProfile =
    MeridianActivityProfile(
        meridians.map { score ->
            val value = score.value.coerceIn(0, 100)
            val state = when {
                value < 60 -> MeridianActivityState.COLD
                value > 80 -> MeridianActivityState.HEAT
                else -> MeridianActivityState.BALANCED
            }
            val band = when {
                value < 50 -> MeridianActivityBand.COLD
                value < 60 -> MeridianActivityBand.SLIGHT_IMBALANCE
                value <= 80 -> MeridianActivityBand.BALANCED
                else -> MeridianActivityBand.HEAT
            }
            val activity = MeridianActivity(
                name = score.name,
                score = value,
                state = state,
                band = band,
                intensityPercent = 0,
                activeCells = 0,
                neutralCells = cellCount,
                nativeChannel = meridianModel?.channels?.firstOrNull { it.name == score.name },
                barCellCount = cellCount,
            )
            val active = ceil(activity.fillFraction * cellCount).toInt()
            activity.copy(
                intensityPercent = (activity.fillFraction * 100.0).roundToInt(),
                activeCells = active,
                neutralCells = cellCount - active,
            )
        },
        cellCount,
    )
