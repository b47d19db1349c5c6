/*
 * Builds an hourly forecast from the current functional condition and past readings. calculate
 * turns readings into Observations with a 0–100 score, local hour and whole-day age, sorted oldest
 * first. In ordered, the first reading under 31 days old seeds a full curve via single, which
 * shifts a fixed template, and later readings adjust only their own hour.
 */
package com.nortatra.biomatrixscan.ui

import java.time.Instant
import java.time.ZoneId
import kotlin.math.roundToInt

internal object NortaTraForecastAnalyzer {
    const val VERSION = "BMS-FORECAST-LM5.3.7-1"

    private val template = listOf(70,75,55,45,55,60,65,70,80,90,85,70,50,65,85,75,65,60,55,75,80,70,75,75)

    data class Observation(val score: Int, val hour: Int, val ageDays: Long)

    fun single(score: Int, hour: Int): List<Double> {
        require(score in 0..100 && hour in 0..23)
        // Template slot 0 is hour 3: score 80 at hour 3 gives shift 80-70=10, so hour 4 becomes
        // 75+10=85.
        val shift = score - template[Math.floorMod(hour - 3, 24)]
        return List(24) { i -> (template[Math.floorMod(i - 3, 24)] + shift).coerceIn(0, 100).toDouble() }
    }

    fun ordered(observations: List<Observation>): List<Double> {
        var curve: MutableList<Double>? = null
        var previous: List<Double>? = null
        for (entry in observations) {
            if (entry.ageDays >= 31L) continue
            val single = single(entry.score, entry.hour)
            val estimate: List<Double>
            if (previous == null || curve == null) {
                estimate = single
                previous = estimate
                curve = estimate.toMutableList()
                continue
            }
            // Blend toward the first curve, weighted down by the observation's age.
            val ratio = 1f - 0.03f * entry.ageDays
            // previous is never reassigned, so at age 10 the ratio is 0.7 and value moves 70% from
            // the first curve toward single.
            var value = ratio * (single[entry.hour] - previous[entry.hour]).toFloat() + previous[entry.hour].toFloat()
            // Hours still at zero take the blend directly; other hours are averaged with it.
            if (curve[entry.hour] > 0.0) {
                value = (value + curve[entry.hour].toFloat()) * 0.5f
            }
            curve[entry.hour] = value.toDouble()
        }
        return curve?.map { it.coerceIn(0.0, 100.0) } ?: emptyList()
    }

    fun calculate(
        functionalCondition: Double,
        measuredAtEpochMs: Long,
        history: List<DailyForecastObservation> = emptyList(),
        zoneId: ZoneId = ZoneId.systemDefault(),
    ): List<Double> {
        require(functionalCondition.isFinite())
        // The current reading replaces any history entry with the same timestamp.
        val observations = (history.filterNot { it.measuredAtEpochMs == measuredAtEpochMs } +
            DailyForecastObservation(measuredAtEpochMs, functionalCondition))
            .filter { it.functionalCondition.isFinite() }
            .sortedBy { it.measuredAtEpochMs }
            .map { observation ->
                val delta = measuredAtEpochMs - observation.measuredAtEpochMs
                // Half a second is added away from zero before truncating division, so a delta of
                // 86,399,600 ms counts as one day.
                val sign = when {
                    delta > 0 -> 500L
                    delta < 0 -> -500L
                    else -> 0L
                }
                Observation(
                    score = observation.functionalCondition.roundToInt().coerceIn(0, 100),
                    hour = Instant.ofEpochMilli(observation.measuredAtEpochMs).atZone(zoneId).hour,
                    ageDays = (delta + sign) / 86_400_000L,
                )
            }
        val daily = ordered(observations)
        // The current reading always survives at age 0, so daily is non-empty, and hour 0 is
        // repeated as a 25th point.
        return daily + daily.first()
    }
}
