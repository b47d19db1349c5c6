/*
 * Orders physiological dynamics points by accepted RR count, in ascending natural order.
 */
package com.nortatra.biomatrixscan

import java.util.Comparator

import kotlin.comparisons.compareValues

private class FinishMeasurementAcceptedRrComparator :
    Comparator<PhysiologicalDynamicsPoint> {
    override fun compare(
        left: PhysiologicalDynamicsPoint,
        right: PhysiologicalDynamicsPoint
    ) = compareValues(left.acceptedRrCount, right.acceptedRrCount)
}
