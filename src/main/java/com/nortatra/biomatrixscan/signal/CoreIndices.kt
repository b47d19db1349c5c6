/*
 * Immutable data class grouping five integer indices, compared and copied by value.
 */
package com.nortatra.biomatrixscan.signal

data class CoreIndices(
    val vri: Int,
    val nri: Int,
    val fsi: Int,
    val psi: Int,
    val api: Int,
)
