/*
 * Turns a series of beat-to-beat R-R intervals into heart rate variability metrics.
 * acceptedIntervals screens the raw intervals by classification, a fixed range and deviation from
 * recent accepted values. analyze then drops the first few accepted intervals and scales the rest.
 * From those it derives time-domain statistics, histogram mode indices and band powers from
 * legacySpectrum, which calls legacySpectrumBand once per band.
 */
package com.nortatra.biomatrixscan.signal

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

object HrvAnalyzer {
    private const val MIN_VALID_RR_MS = 400
    private const val MAX_VALID_RR_MS = 2000
    private const val HISTOGRAM_BIN_MS = 40
    private const val NFFT = 512
    private const val MAX_ARTIFACT_DIFFERENCE_PERCENT = 20
    private const val INITIAL_ACCEPTED_INTERVALS_EXCLUDED_FROM_METRICS = 3
    private const val ARTIFACT_HISTORY_SIZE = 4

    private data class Spectrum(val vlf: Double, val lf: Double, val hf: Double) {
        val total: Double
            get() = vlf + lf + hf
    }

    fun acceptedIntervals(
        rrIntervalsMs: List<Int>,
        classifications: List<Int> = emptyList()
    ): List<Int> {
        // Classifications run parallel to the intervals; a code of 0 marks a normal beat, and an
        // empty list treats every beat as normal.
        require(classifications.isEmpty() || classifications.size == rrIntervalsMs.size) {
            "R-R classifications must be empty or match the interval count"
        }
        val accepted = ArrayList<Int>(rrIntervalsMs.size)
        val lastThree = ArrayDeque<Int>(ARTIFACT_HISTORY_SIZE)
        rrIntervalsMs.forEachIndexed { index, value ->
            val isNormal = classifications.isEmpty() || classifications[index] == 0
            if (!isNormal || value !in MIN_VALID_RR_MS..MAX_VALID_RR_MS) return@forEachIndexed
            // Reject intervals deviating too far from the average of the recent accepted ones
            if (lastThree.size >= ARTIFACT_HISTORY_SIZE) {
                // This is the integer average of the last four accepted values. For example,
                // history 800, 800, 820, 780 gives 800; 950 differs by 150, and 15000 ≤ 16000
                // keeps it, while 970 gives 17000 > 16000 and is dropped. Rejected values never
                // enter the history.
                val baseline = lastThree.sum() / lastThree.size
                val difference = abs(value - baseline)
                if (difference * 100 > baseline * MAX_ARTIFACT_DIFFERENCE_PERCENT) return@forEachIndexed
            }
            accepted += value
            lastThree.addLast(value)
            if (lastThree.size > ARTIFACT_HISTORY_SIZE) lastThree.removeFirst()
        }
        return accepted
    }

    fun analyze(
        rrIntervalsMs: List<Int>,
        reliabilityPercent: Double,
        classifications: List<Int> = emptyList(),
        timingScale: Double = 1.0
    ): HrvResult {
        require(timingScale.isFinite() && timingScale > 0.0) { "Timing scale must be positive" }
        require(rrIntervalsMs.size >= 2) { "At least two R-R intervals are required" }
        val accepted = acceptedIntervals(rrIntervalsMs, classifications)
        // Scaling happens after screening, so the 400–2000 range and the 20 percent test apply to
        // the unscaled values.
        val intervals = accepted.drop(INITIAL_ACCEPTED_INTERVALS_EXCLUDED_FROM_METRICS)
            .map { it * timingScale }
        require(intervals.size >= 2) { "At least five valid R-R intervals are required" }

        val mean = intervals.average()
        val differences = intervals.zipWithNext { left, right -> right - left }
        val meanSquared = intervals.sumOf { (it - mean).pow(2) } / intervals.size
        val sdnn = sqrt(meanSquared)
        // This is the root mean square of successive differences; differences holds at least one
        // element because intervals holds two or more.
        val rmssd = sqrt(differences.sumOf { it * it } / differences.size)

        val nn50 = differences.count { abs(it) > 50.0 }
        val pnn50 = nn50 * 100.0 / intervals.size
        // Each interval is binned to its 40 ms floor, so 833.4 goes to bin 800, and the map is
        // keyed by bin start.
        val histogram = intervals.groupingBy { (floor(it / HISTOGRAM_BIN_MS) * HISTOGRAM_BIN_MS).toInt() }
            .eachCount()
        // Most populated bin; ties resolve to the lowest bin
        val amoBin = histogram.maxWithOrNull(
            compareBy<Map.Entry<Int, Int>> { it.value }.thenByDescending { it.key }
        )?.key ?: (floor(intervals.first() / HISTOGRAM_BIN_MS) * HISTOGRAM_BIN_MS).toInt()
        val amoPercent = (histogram[amoBin] ?: 0) * 100.0 / intervals.size
        val rrRange = intervals.max() - intervals.min()

        // Mode and range are converted to seconds, and the indices below clamp each to at least
        // 0.001, so a zero range, as when all intervals are equal, never divides by zero.
        val heightSeconds = amoBin.toDouble() / 1000.0
        val rangeSeconds = rrRange / 1000.0
        val spectrum = legacySpectrum(intervals)

        return HrvResult(
            totalRr = rrIntervalsMs.size,
            acceptedRr = accepted.size,
            heartRateBpm = 60_000.0 / mean,
            meanRrMs = mean,
            minRrMs = intervals.min(),
            maxRrMs = intervals.max(),
            sdnnMs = sdnn,
            rmssdMs = rmssd,
            pnn50Percent = pnn50,
            amplitudeOfModePercent = amoPercent,
            modeMs = amoBin.toDouble(),
            variationRangeMs = rrRange,
            vegetativeBalanceIndex = amoPercent / rangeSeconds.coerceAtLeast(0.001),
            vegetativeHeartRhythmIndex = 1.0 / (heightSeconds.coerceAtLeast(0.001) * rangeSeconds.coerceAtLeast(0.001)),
            regulationAdequacyIndicator = amoPercent / heightSeconds.coerceAtLeast(0.001),
            tensionIndex = amoPercent / (2.0 * heightSeconds.coerceAtLeast(0.001) * rangeSeconds.coerceAtLeast(0.001)),
            vlfPower = spectrum.vlf,
            lfPower = spectrum.lf,
            hfPower = spectrum.hf,
            totalPower = spectrum.total,
            lfHfRatio = if (spectrum.hf > 0.0) spectrum.lf / spectrum.hf else 0.0,
            reliabilityPercent = reliabilityPercent.coerceIn(0.0, 100.0)
        )
    }

    /**
     * Rounds the mean of the four scores half up, so 2, 3, 3, 3 gives 2.75 + 0.5 = 3.25, which
     * floors to 3.
     */
    fun functionalStateIndex(api: Double, vri: Double, nri: Double, psi: Double): Int =
        kotlin.math.floor((api + vri + nri + psi) / 4.0 + 0.5).toInt()

    private fun legacySpectrum(rrIntervalsMs: List<Double>): Spectrum {
        // Only the latest 512 intervals are used, each treated as one sample at 1 Hz; fewer
        // samples act as zero padding because the angle always divides by NFFT.
        val values = rrIntervalsMs.takeLast(NFFT)
        val mean = values.average()
        val n = values.size
        val nd2 = NFFT / 2
        val psd = DoubleArray(nd2 + 1)
        // One-sided power spectrum via direct DFT
        for (k in 0..nd2) {
            var real = 0.0
            var imaginary = 0.0
            values.indices.forEach { t ->
                val angle = 2.0 * PI * k * t / NFFT
                val centered = values[t] - mean
                real += centered * cos(angle)
                imaginary -= centered * sin(angle)
            }
            // Power is normalized by the real sample count, and doubling every bin except DC and
            // Nyquist folds the negative frequencies into the one-sided result.
            var power = (real * real + imaginary * imaginary) / n.coerceAtLeast(1)
            if (k != 0 && k != nd2) power *= 2.0
            psd[k] = power
        }
        val sampleRate = 1.0
        val df = sampleRate / NFFT
        return Spectrum(
            vlf = legacySpectrumBand(psd, df, 0.003, 0.04),
            lf = legacySpectrumBand(psd, df, 0.04, 0.15),
            hf = legacySpectrumBand(psd, df, 0.15, 0.4)
        )
    }

    /**
     * Sums the bins whose frequency lies in [low, high) and scales by the bin width. With df =
     * 1/512, LF 0.04–0.15 covers bins 21 to 76 and HF 0.15–0.4 covers bins 77 to 204.
     */
    private fun legacySpectrumBand(psd: DoubleArray, df: Double, low: Double, high: Double): Double =
        psd.indices.filter { index -> index * df in low..<high }.sumOf { psd[it] } * df
}
