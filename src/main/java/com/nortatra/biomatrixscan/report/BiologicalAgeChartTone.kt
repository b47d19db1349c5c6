/*
 * The two tones a biological-age chart can take, carried by
 * BiologicalAgeChartPresentation.biologicalAgeTone.
 */
package com.nortatra.biomatrixscan.report

enum class BiologicalAgeChartTone {
    Green,
    Red,
}
