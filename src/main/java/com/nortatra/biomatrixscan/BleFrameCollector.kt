/*
 * Handles each raw BLE notification. While a scan is recording, it updates the view model's
 * transfer counters and last-data time. Parsing runs either way: the bytes go to the shared
 * parser, and each decoded biosignal or RR-interval frame goes to the matching view model handler.
 */
package com.nortatra.biomatrixscan

import com.nortatra.biomatrixscan.device.BiosignalPacket
import com.nortatra.biomatrixscan.device.RrIntervalPacket

import kotlinx.coroutines.flow.FlowCollector

internal class BleFrameCollector(
    private val model: BioMatrixViewModel,
) : FlowCollector<ByteArray> {
    override suspend fun emit(bytes: ByteArray) {
        // Transfer statistics are only tracked while a scan is recording.
        if (model._liveScan.value.isRecording) {
            model.notificationCount += 1
            model.receivedByteCount += bytes.size.toLong()
            model.lastDataAtEpochMs = System.currentTimeMillis()
            // This flag stays true once set, and the OR short-circuits, so isLegacyStatus is not
            // called again after that.
            model.legacyStatusDetected = model.legacyStatusDetected || bytes.isLegacyStatus()
        }
        model.parser.appendFrames(bytes).forEach { frame ->
            when (frame) {
                is BiosignalPacket -> model.acceptPacket(frame)
                is RrIntervalPacket -> model.acceptRrIntervalPacket(frame)
            }
        }
    }
}
