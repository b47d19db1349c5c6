/*
 * Tells whether a measurement was stopped by hand or automatically on reaching its target.
 */
package com.nortatra.biomatrixscan

enum class MeasurementStopReason {
    Manual,
    AutomaticTargetReached,
}
