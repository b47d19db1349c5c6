/*
 * Names the two halves that each pyramid cell belongs to.
 */
package com.nortatra.biomatrixscan.report

enum class EnergyPyramidSide {
    Accumulation,
    Expenditure,
}
