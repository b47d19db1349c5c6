package com.nortatra.biomatrixscan.data.local

import com.nortatra.biomatrixscan.CoherenceDynamicsPoint
import com.nortatra.biomatrixscan.PhysiologicalDynamicsPoint

/**
 * Physiological and coherence dynamics series of a measurement.
 */
data class MeasurementDynamics(
    val physiological: List<PhysiologicalDynamicsPoint> = emptyList(),
    val coherence: List<CoherenceDynamicsPoint> = emptyList(),
)
