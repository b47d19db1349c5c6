/*
 * Applies a first-order high-pass and then a low-pass filter to unsigned ADC samples. It centres
 * the output on its mean and divides by the 98th percentile absolute deviation. The result is
 * clamped to ±1.18.
 */
package com.nortatra.biomatrixscan.signal

import kotlin.math.abs

/**
 * Produces a stable, adaptively scaled preview without changing the raw ECG
 * samples.
 */
object EcgDisplayTransform {
    private const val HIGH_PASS_HZ = 0.5
    private const val LOW_PASS_HZ = 35.0
    private const val MAX_NORMALIZED = 1.18f
    private const val MINIMUM_SCALE = 4.0f
    private const val ROBUST_PERCENTILE = 0.98f

    fun normalize(samples: ShortArray, sampleRateHz: Int): FloatArray {
        if (samples.isEmpty()) return FloatArray(0)
        // A single sample has no deviation to scale, so it maps to 0.
        if (samples.size == 1) return floatArrayOf(0f)
        // Coercing to at least 1 avoids dividing by zero for a non-positive rate.
        val deltaTime = 1.0 / sampleRateHz.coerceAtLeast(1)
        val lowPassOmega = 2.0 * Math.PI * LOW_PASS_HZ * deltaTime
        // At 250 Hz, omega is about 0.88 and alpha about 0.468.
        val lowPassAlpha = lowPassOmega / (1.0 + lowPassOmega)
        val highPassRc = 1.0 / (2.0 * Math.PI * HIGH_PASS_HZ)
        val highPassAlpha = (highPassRc / (highPassRc + deltaTime))
        val filtered = FloatArray(samples.size)
        // Seeding with the first sample makes the first high-pass output zero.
        var previousRaw = samples[0].unsignedAdc().toDouble()
        var highPassed = 0.0
        var lowPassed = 0.0
        for (index in samples.indices) {
            val raw = samples[index].unsignedAdc().toDouble()
            highPassed = highPassAlpha * (highPassed + raw - previousRaw)
            previousRaw = raw
            lowPassed += lowPassAlpha * (highPassed - lowPassed)
            filtered[index] = lowPassed.toFloat()
        }
        val baseline = filtered.average().toFloat()
        val absoluteDeviations = FloatArray(filtered.size) { index ->
            abs(filtered[index] - baseline)
        }
        absoluteDeviations.sort()
        // Floors the scale at 4, so near-flat input is not divided by a tiny deviation.
        val scale = absoluteDeviations[
            (absoluteDeviations.lastIndex * ROBUST_PERCENTILE).toInt()
        ].coerceAtLeast(MINIMUM_SCALE)
        return FloatArray(filtered.size) { index ->
            ((filtered[index] - baseline) / scale)
                .coerceIn(-MAX_NORMALIZED, MAX_NORMALIZED)
        }
    }

    /**
     * Reinterprets the Short as an unsigned value from 0 to 65535.
     */
    private fun Short.unsignedAdc(): Int = toInt() and 0xFFFF
}
