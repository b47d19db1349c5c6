/*
 * Bundles two typefaces, a text color and four state colors for drawing a coherence trace.
 */
package com.nortatra.biomatrixscan.report

import android.graphics.Typeface

data class CoherenceTraceStyle(
    val regularTypeface: Typeface,
    val boldTypeface: Typeface,
    val textColor: Int,
    val initializingColor: Int,
    val imbalanceColor: Int,
    val normalColor: Int,
    val balanceColor: Int
)
