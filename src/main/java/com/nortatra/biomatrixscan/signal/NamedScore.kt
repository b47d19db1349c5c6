package com.nortatra.biomatrixscan.signal

/** One labelled score of a report profile, such as a chakra, meridian or element. */
data class NamedScore(
    val name: String,
    val value: Int,
)
