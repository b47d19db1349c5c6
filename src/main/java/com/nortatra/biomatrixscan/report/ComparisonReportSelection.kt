/*
 * Checks that two measurements can be compared and orders them in time into before and after.
 */
package com.nortatra.biomatrixscan.report

import com.nortatra.biomatrixscan.data.local.MeasurementEntity

fun normalizeComparisonMeasurements(
    first: MeasurementEntity,
    second: MeasurementEntity,
): NormalizedComparisonMeasurements {
    // Each failed require throws IllegalArgumentException with its message.
    require(first.id != second.id) { "Comparison measurements must be distinct" }
    require(first.userId == second.userId) { "Comparison measurements must belong to the same user" }

    // The id tie-break makes the result independent of argument order: equal start times with ids
    // 7 and 3 put id 3 before.
    val ordered = listOf(first, second).sortedWith(
        compareBy<MeasurementEntity> { it.startedAtEpochMs }.thenBy { it.id }
    )

    return NormalizedComparisonMeasurements(
        before = ordered.first(),
        after = ordered.last(),
    )
}
