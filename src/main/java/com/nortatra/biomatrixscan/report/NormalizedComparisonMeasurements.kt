/*
 * Pairs two stored measurement records, one as before and one as after.
 */
package com.nortatra.biomatrixscan.report

import com.nortatra.biomatrixscan.data.local.MeasurementEntity

data class NormalizedComparisonMeasurements(
    val before: MeasurementEntity,
    val after: MeasurementEntity
)
