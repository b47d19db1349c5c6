/*
 * Holds three rounded reserve scores, which the report analyzers also feed into chakra entries.
 */
package com.nortatra.biomatrixscan.signal

data class RegulationReserves(
    val vri: Int,
    val nri: Int,
    val psi: Int
)
