/*
 * Aborts the current measurement when the BLE link disconnects or errors during recording. States
 * that arrive with no active session, or while not recording, are ignored.
 */
package com.nortatra.biomatrixscan

import com.nortatra.biomatrixscan.device.BleConnectionState

import kotlinx.coroutines.flow.FlowCollector

internal class ConnectionStateCollector(
    private val model: BioMatrixViewModel,
) : FlowCollector<BleConnectionState> {
    override suspend fun emit(connectionState: BleConnectionState) {
        val session = model.activeSession ?: return
        if (
            model._liveScan.value.isRecording &&
            (connectionState is BleConnectionState.Disconnected ||
                connectionState is BleConnectionState.Error)
        ) {
            // The session's token selects which measurement is aborted.
            model.abortMeasurement(session.token)
        }
    }
}
