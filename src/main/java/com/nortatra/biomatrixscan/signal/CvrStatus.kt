/*
 * Lists whether a CVR result is valid or which condition prevented it.
 */
package com.nortatra.biomatrixscan.signal

enum class CvrStatus {
    VALID,
    CALIBRATION_UNAVAILABLE,
    INVALID_SIGNAL_QUALITY,
    INSUFFICIENT_DATA
}
