/*
 * Rebuilds a saved measurement's physiological dynamics series from raw RR intervals and their
 * classifications; only the reliability percent is read from the entity.
 */
package com.nortatra.biomatrixscan

import com.nortatra.biomatrixscan.data.local.MeasurementEntity

internal suspend fun loadMeasurementDynamicsCall(
    measurement: MeasurementEntity,
    rawRrIntervals: List<Int>,
    rrClassifications: List<Int>
): List<PhysiologicalDynamicsPoint> = rebuildPhysiologicalDynamics(
    rrIntervalsMs = rawRrIntervals,
    reliabilityPercent = measurement.reliabilityPercent,
    rrClassifications = rrClassifications
)
