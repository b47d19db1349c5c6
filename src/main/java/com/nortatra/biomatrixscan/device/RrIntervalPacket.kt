/*
 * Holds one device interval frame; artifactAccepted is true when bit 0x01 of flags is set.
 */
package com.nortatra.biomatrixscan.device

data class RrIntervalPacket(
    val eventSequence: Int,
    val beatTimestampMs: Long,
    val intervalMs: Int,
    val flags: Int
) : BleDeviceFrame {
    val artifactAccepted: Boolean get() = flags and 0x01 != 0
}
