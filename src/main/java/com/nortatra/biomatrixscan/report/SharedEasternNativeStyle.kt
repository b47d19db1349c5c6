/*
 * Optional regular and bold typefaces plus a text scale, defaulting to none and 1.0.
 */
package com.nortatra.biomatrixscan.report

import android.graphics.Typeface

data class SharedEasternNativeStyle(
    val regularTypeface: Typeface? = null,
    val boldTypeface: Typeface? = null,
    val textScale: Float = 1.0f
)
