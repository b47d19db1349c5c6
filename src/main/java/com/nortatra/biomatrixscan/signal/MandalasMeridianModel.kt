/*
 * Groups the channels under the version string of the model that produced them.
 */
package com.nortatra.biomatrixscan.signal

data class MandalasMeridianModel(
    val version: String,
    val channels: List<MandalasMeridianChannel>,
)
