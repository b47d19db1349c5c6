/*
 * Groups the six text strings used to label a coherence trace.
 */
package com.nortatra.biomatrixscan.report

data class CoherenceTraceLabels(
    val title: String,
    val initializing: String,
    val imbalance: String,
    val normal: String,
    val balance: String,
    val notRecorded: String
)
