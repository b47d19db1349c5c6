package com.nortatra.biomatrixscan.signal

/**
 * Calibrates the reference model's 31 outputs for a full capture. The functional state index
 * (output 30) is paired with the four indices it summarises, vegetative, neurohumoral,
 * psychoemotional and adaptation (outputs 0 to 3), and is set to their mean, as
 * HrvAnalyzer.functionalStateIndex defines it; the other outputs pass through.
 */
internal object PairedReportCalibration {
    private const val FSI = 30

    fun apply(features: DoubleArray, reference: DoubleArray): DoubleArray {
        // An output of another length, or features that are not finite, are left as they are.
        if (reference.size <= FSI || features.any { !it.isFinite() }) return reference
        return reference.copyOf().also { output ->
            output[FSI] = HrvAnalyzer.functionalStateIndex(output[3], output[0], output[1], output[2])
                .toDouble().coerceIn(0.0, 100.0)
        }
    }

    fun reliability(features: DoubleArray, base: Double): Double =
        if (features.all { it.isFinite() }) base.coerceIn(0.0, 100.0) else base
}
