/*
 * Optional regular and bold typefaces used for shared report chart text.
 */
package com.nortatra.biomatrixscan.report

import android.graphics.Typeface

data class SharedReportChartNativeStyle(
    val regularTypeface: Typeface? = null,
    val boldTypeface: Typeface? = null
)
