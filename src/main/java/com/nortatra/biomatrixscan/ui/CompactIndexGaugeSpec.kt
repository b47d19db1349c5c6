/*
 * Groups the label, description, integer value and Compose color of one gauge.
 */
package com.nortatra.biomatrixscan.ui

import androidx.compose.ui.graphics.Color

data class CompactIndexGaugeSpec(
    val label: String,
    val description: String,
    val value: Int,
    val color: Color
)
