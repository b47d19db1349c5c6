/*
 * Holds one measurement run's token, user id, start time in epoch milliseconds and calendar age.
 */
package com.nortatra.biomatrixscan

internal data class MeasurementSession(
    val token: Long,
    val userId: Long,
    val startedAtEpochMs: Long,
    val calendarAge: Int,
)
