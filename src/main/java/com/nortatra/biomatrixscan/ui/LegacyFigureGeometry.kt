/*
 * Bundles the float arrays a figure drawing uses for the body, the aura rings and the chakra.
 */
package com.nortatra.biomatrixscan.ui

data class LegacyFigureGeometry(
    val body: FloatArray,
    val auraInner: FloatArray,
    val auraOuter: FloatArray,
    val chakra: FloatArray
)
