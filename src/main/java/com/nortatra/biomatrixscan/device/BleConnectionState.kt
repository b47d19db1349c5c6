/*
 * Models the BLE link as a sealed set of states, so when checks can be exhaustive.
 */
package com.nortatra.biomatrixscan.device

sealed interface BleConnectionState {
    data object Disconnected : BleConnectionState
    data class Connecting(val name: String?) : BleConnectionState
    /**
     * Only Ready carries an address, which is non-null; name may be null here and in Connecting.
     */
    data class Ready(val name: String?, val address: String) : BleConnectionState
    data class Error(val message: String) : BleConnectionState
}
