package com.nortatra.biomatrixscan.data.local

/**
 * fsi and cloudId are null when not available. The other fields are always set.
 */
data class MeasurementSummary(
    val id: Long,
    val userId: Long,
    val fullName: String,
    val startedAtEpochMs: Long,
    val durationMs: Long,
    val heartRateBpm: Double,
    val reliabilityPercent: Double,
    val fsi: Double? = null, // FSI score if available
    /** Cloud id of the measurement when synced. */
    val cloudId: String? = null,
)
