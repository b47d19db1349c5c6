/*
 * Decides whether an ECG sample sits clear of the ADC limits, using each packet's own maximum and
 * source flag.
 */
@file:JvmName("BleEcgProtocolKt")

package com.nortatra.biomatrixscan.device

internal val EMPTY_SAMPLES = ShortArray(0)

private const val LEGACY_ECG_ADC_MAXIMUM = 4095

private const val COMBINED_ECG_ADC_MAXIMUM = 1023

private const val ECG_CLEAN_MARGIN = 8

fun BiosignalPacket.isCleanEcgSample(sample: Short): Boolean {
    if (!ecgSourceValid) return false
    val value = sample.toInt() and 0xFFFF
    // The sample is read unsigned; a maximum of 1023 allows 8..1015, and 4095 allows 8..4087.
    return value >= ECG_CLEAN_MARGIN && value <= ecgAdcMaximum - ECG_CLEAN_MARGIN
}
