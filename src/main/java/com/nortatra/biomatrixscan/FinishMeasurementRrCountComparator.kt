/*
 * Orders coherence dynamics points by rrCount, in ascending natural order.
 */
package com.nortatra.biomatrixscan

import java.util.Comparator

import kotlin.comparisons.compareValues

private class FinishMeasurementRrCountComparator :
    Comparator<CoherenceDynamicsPoint> {
    override fun compare(
        left: CoherenceDynamicsPoint,
        right: CoherenceDynamicsPoint
    ) = compareValues(left.rrCount, right.rrCount)
}
