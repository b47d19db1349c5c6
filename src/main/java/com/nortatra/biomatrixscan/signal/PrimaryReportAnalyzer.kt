/*
 * Produces the primary report from an RR-interval list by running ResearchHrvAnalyzer and
 * NortaTraAnalyzer on the same input. It stores the research HRV numbers and method info in the
 * NortaTra model's value map, which the extension functions in PrimaryReportAnalyzerKt read back.
 * The main HRV figures are read from fixed positions of the model's "core_state" series. report
 * turns named model scalars into the ReportAnalysis sections, and preview fills only the core
 * indices, reserves and chakras.
 */
package com.nortatra.biomatrixscan.signal

import kotlin.math.roundToInt

object PrimaryReportAnalyzer {

    fun analyze(rrIntervalsMs: List<Int>,
        recordingQualityPercent: Double,
        calendarAge: Int,
        breakBeforeIndices: List<Int> = emptyList(),
        timingScale: Double = 1.0): EvidenceBasedResult {
        val research = ResearchHrvAnalyzer.analyze(rrIntervalsMs, recordingQualityPercent, calendarAge,
            breakBeforeIndices, timingScale)
        val bioModel = NortaTraAnalyzer.analyze(rrIntervalsMs, calendarAge)
        // The !! throws a NullPointerException if the research report carries no method info, so
        // analyze fails for any input where that is null.
        val methods = research.report.hrvMethod!!
        // The research HRV values and method info are stored in the model so they can be restored later.
        val mappedValues = bioModel.values + mapOf(
            "android.research_hrv" to research.hrv.numericValues(),
            "android.research_method" to listOf(methods.timingScale, methods.adjacentPairCount.toDouble(),
                methods.spectrumDurationSeconds) + methods.breakBeforeIndices.map(Int::toDouble)
        )
        val mappedModel = bioModel.copy(values = mappedValues)
        val core = mappedModel.series("core_state")
        // Heart rate comes from core_state position 6 (mean RR); for example, 800 ms gives 60000 /
        // 800 = 75 bpm. totalRr and acceptedRr are both the raw input size, since no rejection
        // count is taken here.
        val hrv = HrvResult(
            totalRr = rrIntervalsMs.size,
            acceptedRr = rrIntervalsMs.size,
            heartRateBpm = 60_000.0 / core[6],
            meanRrMs = core[6],
            minRrMs = core[0],
            maxRrMs = core[1],
            sdnnMs = core[14],
            rmssdMs = core[15],
            pnn50Percent = core[18],
            modeMs = core[11],
            amplitudeOfModePercent = core[12],
            variationRangeMs = core[13],
            vegetativeBalanceIndex = core[7],
            vegetativeHeartRhythmIndex = core[8],
            regulationAdequacyIndicator = core[9],
            tensionIndex = core[10],
            vlfPower = core[21],
            lfPower = core[22],
            hfPower = core[23],
            totalPower = core[24],
            lfHfRatio = core[25],
            reliabilityPercent = mappedModel.scalar("main_indicators.reliability")
        )
        return EvidenceBasedResult(hrv, report(mappedModel, research.report.meridianModel))
    }

    /**
     * The energy, frequency, neurodynamic, wave, meridian and element sections stay zero or empty,
     * and the biological age is the given age unchanged. The chakra mapping is the same as in
     * report.
     */
    fun preview(rr: List<Int>, age: Int): ReportAnalysis {
        val indices = NortaTraAnalyzer.preview(rr)
        val main = indices.first
        val reserves = indices.second
        return ReportAnalysis(
            core = main,
            reserves = reserves,
            biologicalAge = age,
            energyResources = 0,
            energyBalance = 0.0,
            frequencyPercent = emptyList(),
            neurodynamic = emptyList(),
            nervousRhythms = emptyList(),
            chakras = listOf(
                NamedScore("Sahasrara", main.psi),
                NamedScore("Ajna", reserves.psi),
                NamedScore("Visuddha", main.nri),
                NamedScore("Anahata", main.vri),
                NamedScore("Manipura", reserves.nri),
                NamedScore("Svadhisthana", reserves.vri),
                NamedScore("Muladhara", main.api)
            ),
            meridians = emptyList(),
            elements = emptyList()
        )
    }

    internal fun report(model: NortaTraModel, meridians: MandalasMeridianModel?): ReportAnalysis {
        // roundToInt throws an exception for NaN, so every scalar read through main must be a
        // number.
        fun main(key: String) = model.scalar("main_indicators.$key").roundToInt()
        val primaryIndices = CoreIndices(main("vegetative_regulation"), main("neurohumoral_regulation"),
            main("functional_condition"), main("psychoemotional_condition"),
            main("adaptation_possibilities"))
        val primaryReserves = RegulationReserves(main("vegetative_regulation_reserves"),
            main("neurohumoral_regulation_reserves"), main("psychoemotional_condition_reserves"))
        // These codes are paired with NortaTraAnalyzer.CODES by position. If the two lists
        // differ in length, zip drops the extra entries.
        val meridianCodes = listOf("P", "GI", "E", "RP", "C", "IG", "V", "R", "MC", "TR", "VB", "F")
        // Without channel data the model's meridian values are keyed by the analyzer's codes.
        val meridianValues = meridians?.channels
            ?.associate { it.name to it.score }
            ?: NortaTraAnalyzer.CODES.zip(meridianCodes.map { model.scalar("ayurveda.meridians.$it") }).toMap()
        // getValue throws a NoSuchElementException if any element code below is missing from
        // meridianValues, whether the keys come from channel names or from NortaTraAnalyzer.CODES.
        fun mean(vararg names: String) = names.map { meridianValues.getValue(it) }.average()
        val elementValues = linkedMapOf("Wood" to mean("GB", "LR"), "Metal" to mean("LU", "LI"),
            "Earth" to mean("ST", "SP"), "Fire" to mean("HT", "SI", "PC", "TE"),
            "Water" to mean("BL", "KD"))
        // Each element is turned into a share of the five-element sum; for example, 10, 20, 30,
        // 20, 20 gives 10, 20, 30, 20, 20 percent. Because each share is rounded separately, the
        // results can total slightly more or less than 100. If the sum is zero or negative, every
        // element gets 0.
        val elementSum = elementValues.values.sum()
        val elements = elementValues.map { (name, value) ->
            NamedScore(name, if (elementSum > 0.0) (100.0 * value / elementSum).roundToInt() else 0)
        }
        // Labels and model keys are paired only by position.
        fun scores(labels: List<String>, keys: List<String>) = labels.zip(keys).map { (label, key) ->
            NamedScore(label, model.scalar(key).roundToInt())
        }
        // VLF, LF and HF percentages come from core_state positions 26, 27 and 28.
        return ReportAnalysis(primaryIndices, primaryReserves, main("biological_age"),
            model.scalar("energy_pyramid.total").roundToInt(), model.scalar("energy_pyramid.ratio"),
            listOf("VLF", "LF", "HF").mapIndexed { index, label ->
                NamedScore(label, model.series("core_state")[26 + index].roundToInt())
            },
            scores(listOf("Normal", "With changes", "With violations"),
                listOf("normal", "changed", "violated").map { "neurohumoral_matrix.${it}_elements" }),
            scores(listOf("Stress / repair", "Relaxation", "Calm", "Active", "High processing"),
                listOf("stress", "fresh", "active", "relax", "repose")
                    .map { "nervous_wave_spectrum_system.wave_spectrum_${it}_perc" }),
            listOf(NamedScore("Sahasrara", primaryIndices.psi), NamedScore("Ajna", primaryReserves.psi),
                NamedScore("Visuddha", primaryIndices.nri), NamedScore("Anahata", primaryIndices.vri),
                NamedScore("Manipura", primaryReserves.nri), NamedScore("Svadhisthana", primaryReserves.vri),
                NamedScore("Muladhara", primaryIndices.api)),
            meridians?.channels?.map { NamedScore(it.name, it.badge) }
                ?: meridianValues.map { NamedScore(it.key, it.value.roundToInt()) },
            elements,
            meridianModel = meridians,
            nortaTraModel = model
        )
    }
}
