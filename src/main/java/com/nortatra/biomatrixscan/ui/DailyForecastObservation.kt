/*
 * Holds one past functional-condition reading and its epoch-millisecond measurement time.
 */
package com.nortatra.biomatrixscan.ui

data class DailyForecastObservation(
    val measuredAtEpochMs: Long,
    val functionalCondition: Double
)
