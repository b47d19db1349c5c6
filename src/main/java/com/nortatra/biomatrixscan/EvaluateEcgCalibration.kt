/*
 * Runs ECG calibration on a sample window at the packet's sample rate; the result may be null.
 */
package com.nortatra.biomatrixscan

import com.nortatra.biomatrixscan.device.BiosignalPacket
import com.nortatra.biomatrixscan.signal.EcgCalibration
import com.nortatra.biomatrixscan.signal.EcgCalibrationResult

internal fun evaluateEcgCalibration(
    window: List<Short>,
    packet: BiosignalPacket,
): EcgCalibrationResult? = EcgCalibration.evaluate(window, packet.sampleRateHz)
