/*
 * Pairs a set of provisional indices with the count of accepted RR values.
 */
package com.nortatra.biomatrixscan

data class PhysiologicalDynamicsPoint(
    val acceptedRrCount: Int,
    val indices: ProvisionalIndices,
)
