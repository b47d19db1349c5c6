/*
 * Integer codes for interval classifications, stored per interval in capture lists.
 */
package com.nortatra.biomatrixscan.signal

internal object RrIntervalClassification {
    const val ACCEPTED = 0
    const val DEVICE_ARTIFACT = 1
    const val CALIBRATION = 2
}
