/*
 * Holds one ECG frame: its samples serve as ecgSamples, PPG is always empty, the source always
 * counts as valid, and the ADC maximum is 4095.
 */
package com.nortatra.biomatrixscan.device

data class EcgPacket(
    override val sequence: Int,
    override val sampleRateHz: Int,
    override val flags: Int,
    override val coherenceState: CoherenceState,
    val samples: ShortArray
) : BiosignalPacket {
    override val ecgSamples: ShortArray
        get() = samples

    override val ppgSamples: ShortArray
        get() = EMPTY_SAMPLES

    override val ecgAdcMaximum: Int
        get() = 4095

    override val ecgSourceValid: Boolean
        get() = true
}
