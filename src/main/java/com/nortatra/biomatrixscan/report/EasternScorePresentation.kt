/*
 * Pairs a display name with an integer score for one report entry.
 */
package com.nortatra.biomatrixscan.report

data class EasternScorePresentation(
    val name: String,
    val value: Int,
)
