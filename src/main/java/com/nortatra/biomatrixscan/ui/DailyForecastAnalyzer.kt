/*
 * Turns a functional-condition score and its timestamp into 25 hourly values for a circular daily
 * chart. calculate collects readings from history plus the current one, computes a day separation
 * for each and filters them. It then seeds a curve from the oldest reading and blends each later
 * curve into it with a smaller weight as separation grows. Every curve and the final result are
 * clamped to 0..100.
 */
package com.nortatra.biomatrixscan.ui

import java.time.Instant
import java.time.ZoneId

/**
 * Builds a 24-hour projection from measurements taken within the last month. Each reading shifts
 * a shared diurnal-rhythm template, and the shifted curves are merged in chronological order with
 * a weight that decreases linearly with the distance in days from the current measurement.
 */
object DailyForecastAnalyzer {

    /**
     * Read with a 3-hour offset, so hour 0 uses index 21 and hour 3 uses index 0.
     */
    private val template = doubleArrayOf(
        70.0, 75.0, 55.0, 45.0, 55.0, 60.0,
        65.0, 70.0, 80.0, 90.0, 85.0, 70.0,
        65.0, 60.0, 55.0, 75.0, 80.0, 70.0,
        75.0, 75.0, 50.0, 65.0, 85.0, 75.0
    )

    fun calculate(
        functionalCondition: Double,
        measuredAtEpochMs: Long,
        history: List<DailyForecastObservation> = emptyList(),
        zoneId: ZoneId = ZoneId.systemDefault()
    ): List<Double> {
        val current = DailyForecastObservation(measuredAtEpochMs, functionalCondition)
        // If history already holds an entry at this exact timestamp, that entry's score is used
        // and the current score is not added a second time.
        val records = if (history.any { it.measuredAtEpochMs == measuredAtEpochMs }) history else history + current
        // Kept readings are those up to 30 days earlier. Because the division in
        // calendarDaysBetween truncates toward zero, readings less than a day later also count as
        // 0 days.
        val neighbors = records
            .map { it to measuredAtEpochMs.calendarDaysBetween(it.measuredAtEpochMs) }
            .filter { it.second in 0L until 31L }
            .sortedBy { it.first.measuredAtEpochMs }

        var accumulated: DoubleArray? = null
        neighbors.forEach { (observation, separationDays) ->
            val shifted = singleRecordCurve(
                observation.functionalCondition,
                observation.measuredAtEpochMs,
                zoneId
            )
            // The oldest kept reading becomes the starting curve at full weight.
            if (accumulated == null) {
                accumulated = shifted
                return@forEach
            }
            val merged = accumulated
            // At 0 days the later curve moves the blend halfway toward itself, and at 30 days the
            // decay is 0.1, so the weight is only 0.05.
            val decay = 1.0 - separationDays * 0.03
            // Hours where the blend is at or below 0 take the new curve outright.
            accumulated = DoubleArray(24) { hour ->
                if (merged[hour] <= 0.0) shifted[hour]
                else merged[hour] + 0.5 * decay * (shifted[hour] - merged[hour])
            }
        }

        val curve = (accumulated ?: singleRecordCurve(functionalCondition, measuredAtEpochMs, zoneId))
            .map { it.coerceIn(0.0, 100.0) }
        // hour 24 closes the chart and preserves the continuous-circle relationship.
        return curve + curve.first()
    }

    private fun singleRecordCurve(score: Double, measuredAtEpochMs: Long, zoneId: ZoneId): DoubleArray {
        // Timestamps at or before the epoch are treated as 1 ms.
        val instant = Instant.ofEpochMilli(measuredAtEpochMs.coerceAtLeast(1L))
        val hour = instant.atZone(zoneId).hour
        // One offset moves the whole template curve. For example, a score of 80 at 14:00 meets
        // template[11] = 70, so every hour is raised by 10 before clamping.
        val delta = score - template[Math.floorMod(hour - 3, 24)]
        return DoubleArray(24) { hour24 -> (template[Math.floorMod(hour24 - 3, 24)] + delta).coerceIn(0.0, 100.0) }
    }

    private fun Long.calendarDaysBetween(secondEpochMs: Long): Long {
        val elapsed = this - secondEpochMs
        val rounded = when {
            // Each difference is pushed 500 ms away from zero before the truncating division by
            // the number of milliseconds in a day.
            elapsed > 0 -> elapsed + 500L
            elapsed < 0 -> elapsed - 500L
            else -> elapsed
        }
        return rounded / (24L * 60L * 60L * 1_000L)
    }
}
