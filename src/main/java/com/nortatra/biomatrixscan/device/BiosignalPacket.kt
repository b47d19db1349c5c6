/*
 * Extends BleDeviceFrame with packet metadata plus ECG and PPG samples held as 16-bit signed
 * arrays.
 */
package com.nortatra.biomatrixscan.device

/** A decoded biosignal packet. */
interface BiosignalPacket : BleDeviceFrame {
    val sequence: Int
    val flags: Int
    val sampleRateHz: Int
    val ecgSourceValid: Boolean
    val coherenceState: CoherenceState
    val ecgAdcMaximum: Int
    val ecgSamples: ShortArray
    val ppgSamples: ShortArray
}
