/*
 * Turns one HrvResult and a calendar age into a ReportAnalysis of integer scores and percentage
 * breakdowns. analyze first calls coreIndices for api, vri, nri and a reliability-based psi score.
 * It then turns those scores and the VLF/LF/HF shares into rhythm, chakra, meridian and element
 * lists using fixed offsets and weights. No state is kept between calls, and most derived values
 * are clamped to fixed ranges.
 */
package com.nortatra.biomatrixscan.signal

import kotlin.math.abs
import kotlin.math.ln1p
import kotlin.math.roundToInt

private object LegacyReportAnalyzer {
    fun analyze(result: HrvResult, calendarAge: Int): ReportAnalysis {
        val indices = coreIndices(result)
        val totalPower = result.totalPower.coerceAtLeast(1.0)
        // Summing the three bands and flooring the sum at 1 keeps the division defined when all
        // powers are zero; for example, VLF 300, LF 500 and HF 200 give shares of 30, 50 and 20.
        val spectralSum = (result.vlfPower + result.lfPower + result.hfPower).coerceAtLeast(1.0)
        val vlfPercent = percent(result.vlfPower / spectralSum * 100.0)
        val lfPercent = percent(result.lfPower / spectralSum * 100.0)
        // HF is taken as the remainder rather than computed, so the three rounded shares add up to
        // 100.
        val hfPercent = (100 - vlfPercent - lfPercent).coerceIn(0, 100)

        // With api 60, calm is 25.8, withViolations is 3.4 and withChanges is 70.8; the upper
        // bound on withViolations keeps withChanges from going negative.
        val calm = (indices.api * 0.43).coerceIn(0.0, 100.0)
        val withViolations = ((100 - indices.api) * 0.085).coerceIn(0.0, 100.0 - calm)
        val withChanges = 100.0 - calm - withViolations

        // From shares 30/50/20, stress is 22, relaxation 40 and calm 16, leaving 22; active takes
        // 13 of that and high processing the last 9, so the five add up to 100.
        val stressRepair = (vlfPercent * 0.72).roundToInt()
        val relaxation = (lfPercent * 0.80).roundToInt()
        val passiveCalm = (hfPercent * 0.80).roundToInt()
        val active = (100 - stressRepair - relaxation - passiveCalm).coerceAtLeast(0).let {
            (it * 0.58).roundToInt()
        }
        val highProcessing = (100 - stressRepair - relaxation - passiveCalm - active).coerceAtLeast(0)

        val chakraScores = listOf(
            NamedScore("Sahasrara", indices.psi),
            NamedScore("Ajna", indices.nri),
            NamedScore("Visuddha", indices.nri),
            NamedScore("Anahata", indices.vri),
            NamedScore("Manipura", (indices.nri + 1).coerceAtMost(100)),
            NamedScore("Svadhisthana", (indices.vri + 1).coerceAtMost(100)),
            NamedScore("Muladhara", indices.api),
        )

        // Each meridian is a core index plus a fixed offset, clamped to 0..100 after the offset is
        // applied.
        val meridianScores = listOf(
            "GB" to indices.nri + 10,
            "LR" to indices.nri - 1,
            "LU" to indices.api - 5,
            "LI" to indices.nri,
            "ST" to indices.nri + 9,
            "SP" to indices.nri + 7,
            "HT" to indices.vri - 1,
            "SI" to indices.nri + 10,
            "BL" to indices.vri + 14,
            "KD" to indices.nri + 5,
            "PC" to indices.psi + 1,
            "TE" to indices.nri + 10,
        ).map { (name, value) -> NamedScore(name, value.coerceIn(0, 100)) }

        val meridianMap = meridianScores.associate { it.name to it.value }
        val fiveElements = listOf(
            "Wood" to average(meridianMap, "GB", "LR"),
            "Metal" to average(meridianMap, "LU", "LI"),
            "Earth" to average(meridianMap, "ST", "SP"),
            "Fire" to average(meridianMap, "HT", "SI", "PC", "TE"),
            "Water" to average(meridianMap, "BL", "KD"),
        )
        // The floor of 1 avoids dividing by zero if every average is zero.
        val elementTotal = fiveElements.sumOf { it.second }.coerceAtLeast(1.0)
        val fiveElementPercent = fiveElements.map { (name, value) ->
            NamedScore(name, percent(value / elementTotal * 100.0))
        }.toMutableList()
        // Push the rounding remainder onto the last element so the shares add up to 100
        val diff = 100 - fiveElementPercent.sumOf { it.value }
        fiveElementPercent[fiveElementPercent.lastIndex] =
            fiveElementPercent.last().copy(value = (fiveElementPercent.last().value + diff).coerceIn(0, 100))

        // Biological age adds 50 minus api to the calendar age, so age 40 with api 60 gives 30.
        // Energy resources are total power divided by 8.4. Energy balance is total power divided
        // by 9.5 times the tension index, with the tension index floored at 1.
        return ReportAnalysis(
            core = indices,
            reserves = RegulationReserves(indices.vri, indices.nri, indices.psi),
            biologicalAge = (calendarAge + ((50 - indices.api) / 1.0)).roundToInt().coerceIn(1, 120),
            energyResources = (totalPower / 8.4).roundToInt().coerceIn(0, 999),
            energyBalance = (totalPower / (result.tensionIndex.coerceAtLeast(1.0) * 9.5)).coerceIn(0.0, 9.99),
            frequencyPercent = listOf(
                NamedScore("VLF", vlfPercent),
                NamedScore("LF", lfPercent),
                NamedScore("HF", hfPercent),
            ),
            neurodynamic = listOf(
                NamedScore("Normal", calm.roundToInt()),
                NamedScore("With changes", withChanges.roundToInt()),
                NamedScore("With violations", withViolations.roundToInt()),
            ),
            nervousRhythms = listOf(
                NamedScore("Stress / repair", stressRepair),
                NamedScore("Relaxation", relaxation),
                NamedScore("Calm", passiveCalm),
                NamedScore("Active", active),
                NamedScore("High processing", highProcessing),
            ),
            chakras = chakraScores,
            meridians = meridianScores,
            elements = fiveElementPercent,
        )
    }

    fun coreIndices(result: HrvResult): CoreIndices {
        // Each point of tension above 100 costs 0.45; tension 140 gives 75 − 18 = 57.
        val api = percent(
            75.0 - (result.tensionIndex - 100.0).coerceAtLeast(0.0) * 0.45,
        )
        // Log-scaled power maps 0 to 45 and 10 000 to 65.
        val vri = percent(
            45.0 + (ln1p(result.totalPower.coerceAtLeast(0.0)) / ln1p(10_000.0)) * 20.0,
        )
        // Heart rate 80 and tension 140 give 75 − 5 − 8 = 62.
        val nri = percent(
            75.0 - abs(result.heartRateBpm - 70.0) * 0.5 -
                (result.tensionIndex - 100.0).coerceAtLeast(0.0) * 0.2,
        )
        // This weighted sum reaches 75 when reliability is 100, SDNN is at least 80, RMSSD is at
        // least 70 and power is 10 000; it is returned as psi.
        val reliabilityScore = percent(
            (result.reliabilityPercent * 0.25) +
                ((result.sdnnMs / 80.0).coerceIn(0.0, 1.0) * 25.0) +
                ((result.rmssdMs / 70.0).coerceIn(0.0, 1.0) * 15.0) +
                ((ln1p(result.totalPower.coerceAtLeast(0.0)) / ln1p(10_000.0)) * 10.0),
        )
        return CoreIndices(
            api = api,
            vri = vri,
            fsi = HrvAnalyzer.functionalStateIndex(reliabilityScore.toDouble(), api.toDouble(), vri.toDouble(), nri.toDouble()),
            nri = nri,
            psi = reliabilityScore,
        )
    }

    /**
     * Names missing from the map are skipped rather than counted as zero.
     */
    private fun average(values: Map<String, Int>, vararg names: String): Double {
        return names.mapNotNull { values[it]?.toDouble() }.average()
    }

    /**
     * Clamps the value to 0..100 before rounding to the nearest integer.
     */
    private fun percent(value: Double): Int = value.coerceIn(0.0, 100.0).roundToInt()
}
