/*
 * Draws the device at a given list position as a row wired to the connect callback, shaped to
 * serve as a lazy list item body.
 */
package com.nortatra.biomatrixscan.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.nortatra.biomatrixscan.device.BleDeviceInfo

class DeviceScreenItemContent(
    private val items: List<BleDeviceInfo>,
    private val onConnect: (BleDeviceInfo) -> Unit
) {
    @Composable
    operator fun invoke(
        itemsScope: LazyItemScope,
        index: Int
    ) {
        // The index must lie within items, or the list lookup throws an out-of-bounds exception.
        val device = items[index]
        DeviceRow(device, onConnect)
    }
}
