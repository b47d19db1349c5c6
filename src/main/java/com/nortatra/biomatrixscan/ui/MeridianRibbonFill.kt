/*
 * Holds cold and heat fill amounts plus a balanced flag.
 */
package com.nortatra.biomatrixscan.ui

internal data class MeridianRibbonFill(
    val cold: Float,
    val heat: Float,
    val balanced: Boolean,
)
