package com.nortatra.biomatrixscan

/** The five core indices of a scan in progress, each 0..100. */
data class ProvisionalIndices(
    val vri: Int,
    val nri: Int,
    val fsi: Int,
    val psi: Int,
    val api: Int,
)
