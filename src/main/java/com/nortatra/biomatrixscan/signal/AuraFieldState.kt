/*
 * Holds five named measures of a field state, each a plain double.
 */
package com.nortatra.biomatrixscan.signal

data class AuraFieldState(
    val activation: Double,
    val variability: Double,
    val rhythmicOrganization: Double,
    val complexity: Double,
    val stability: Double
)
