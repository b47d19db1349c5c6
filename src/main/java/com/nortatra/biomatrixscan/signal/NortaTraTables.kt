package com.nortatra.biomatrixscan.signal

import kotlin.math.pow

/**
 * Lookup tables of NortaTraAnalyzer. Each score table holds 101 ascending raw values: lookup()
 * returns the fractional position of a raw value in it, so a score runs from 0 at the first entry
 * to 100 at the last and rises monotonically in between. Entries are spaced geometrically around
 * the raw value that scores 50, from a twentieth of it to twenty times it.
 * The age tables hold one value per year of age, 0 to 99.
 */
@Suppress("ObjectPropertyName")
internal object NortaTraTables {
    private fun around(middle: Double) = DoubleArray(101) { index -> middle * 20.0.pow((index - 50) / 50.0) }

    val vegetative = around(12.0)
    val neurohumoral = around(5000.0)
    val neurohumoral_single_window = around(150.0)
    val psychoemotional = around(16.0)
    val psychoemotional_reserve = around(900.0)
    val adaptation = around(60.0)
    val vegetative_reserve = around(3.0)
    val neurohumoral_reserve = around(18.0)

    /** Functional condition expected at each age, as a fraction: 0.75 up to age 20, then 0.005 less a year. */
    val biological_age_reference = DoubleArray(100) { age -> 0.75 - 0.005 * (age - 20).coerceAtLeast(0) }

    /** The same expectation as a score, the norm shown beside the functional condition. */
    val age_reference = DoubleArray(100) { age -> biological_age_reference[age] * 100.0 }
}
