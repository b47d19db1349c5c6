/*
 * Judges whether the most recent eight seconds of raw ECG are steady enough to calibrate from.
 * `evaluate` reads the samples as unsigned ADC values and derives a median baseline, median step
 * noise, a 1st to 99th percentile range, a clipping fraction and per-second drift. It primes an
 * `RPeakDetector` with the baseline and noise and then tests the RR intervals it returns. Callers
 * must pass at least `requiredSamples` samples.
 */
package com.nortatra.biomatrixscan.signal

import kotlin.math.abs
import kotlin.math.sqrt

object EcgCalibration {
    const val DURATION_SECONDS = 8

    fun requiredSamples(sampleRateHz: Int): Int =
        sampleRateHz * DURATION_SECONDS

    fun evaluate(samples: List<Short>, sampleRateHz: Int): EcgCalibrationResult {
        // Throws `IllegalArgumentException` when fewer than sampleRateHz times 8 samples are
        // given.
        require(samples.size >= requiredSamples(sampleRateHz))
        val trailing = samples.takeLast(requiredSamples(sampleRateHz))
        val unsigned = trailing.map { it.toInt() and 0xFFFF }
        val sorted = unsigned.sorted()
        fun percentile(p: Double): Double =
            sorted[(p * (sorted.lastIndex)).toInt().coerceIn(0, sorted.lastIndex)].toDouble()
        val baseline = percentile(0.50)
        val noise = unsigned.zipWithNext { a, b -> abs(b - a).toDouble() }
            .sorted()
            .let { it.getOrElse(it.size / 2) { 0.0 }.coerceAtLeast(1.0) }
        val range = percentile(0.99) - percentile(0.01)
        // Samples at or below 4, or at or above 1019, count as clipped.
        val saturated = unsigned.count { it <= 4 || it >= 1019 }.toDouble() / unsigned.size

        val secondMeans = unsigned.chunked(sampleRateHz).map { it.average() }
        // Drift is the gap between the highest and lowest one-second mean.
        val drift = (secondMeans.maxOrNull() ?: baseline) -
            (secondMeans.minOrNull() ?: baseline)
        val minimumPeakProminence = (noise * 5.0).coerceAtLeast(18.0)
        val detector = RPeakDetector(sampleRateHz)
        detector.prime(baseline, noise)
        val rrIntervals = detector.accept(trailing.toShortArray())
        val averageRr = if (rrIntervals.isEmpty()) 0.0 else rrIntervals.average()
        val rrCv = if (rrIntervals.size >= 2) {
            val mean = averageRr
            val variance = rrIntervals.sumOf { value ->
                val difference = value - mean
                difference * difference
            } / (rrIntervals.size - 1)
            sqrt(variance) / mean
        } else {
            // An infinite CV can never pass the 0.25 limit below.
            Double.POSITIVE_INFINITY
        }

        // Stable when the signal has enough range, little clipping and drift,
        // and at least four RR intervals in a plausible, regular rhythm.
        val stable = range >= minimumPeakProminence &&
            saturated < 0.01 &&
            drift <= 0.80 * range &&
            rrIntervals.size >= 4 &&
            333.0 <= averageRr && averageRr <= 1714.0 &&
            rrCv <= 0.25

        return EcgCalibrationResult(stable, baseline, noise, range, rrIntervals)
    }
}
