/*
 * Holds one combined frame of four 10-bit ECG and four PPG samples; source validity is read from
 * the flag bit, and the ADC maximum is 1023.
 */
package com.nortatra.biomatrixscan.device

data class CombinedBiosignalPacket(
    override val sequence: Int,
    override val sampleRateHz: Int,
    override val flags: Int,
    override val coherenceState: CoherenceState,
    override val ecgSamples: ShortArray,
    override val ppgSamples: ShortArray
) : BiosignalPacket {
    override val ecgSourceValid: Boolean
        get() = (flags and BleEcgProtocol.FLAG_ECG_SOURCE_VALID) != 0

    override val ecgAdcMaximum: Int
        get() = 1023
}
