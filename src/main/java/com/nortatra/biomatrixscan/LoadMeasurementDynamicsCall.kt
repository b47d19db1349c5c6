package com.nortatra.biomatrixscan

import com.nortatra.biomatrixscan.data.local.MeasurementEntity

/**
 * Points are rebuilt from raw intervals; the measurement supplies only its reliability percent.
 */
private suspend fun loadMeasurementDynamicsCall(
    measurement: MeasurementEntity,
    rawRrIntervals: List<Int>,
    rrClassifications: List<Int>
): List<PhysiologicalDynamicsPoint> = rebuildPhysiologicalDynamics(
    rrIntervals = rawRrIntervals,
    reliabilityPercent = measurement.reliabilityPercent,
    rrClassifications = rrClassifications
)
