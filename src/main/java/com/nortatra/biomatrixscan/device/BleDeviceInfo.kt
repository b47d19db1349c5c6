/*
 * Holds one scan result with its BluetoothDevice, which is visible only inside this module.
 */
package com.nortatra.biomatrixscan.device

import android.bluetooth.BluetoothDevice

data class BleDeviceInfo(
    val name: String?,
    val address: String,
    val rssi: Int,
    internal val device: BluetoothDevice,
)
