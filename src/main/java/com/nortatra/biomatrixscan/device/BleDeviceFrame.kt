package com.nortatra.biomatrixscan.device

/** Marker for frames decoded from a BLE device. */
interface BleDeviceFrame
