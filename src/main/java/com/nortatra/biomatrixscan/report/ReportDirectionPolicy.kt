/*
 * Only the shell direction is required, and the chart, ECG and time axes default to left-to-right.
 */
package com.nortatra.biomatrixscan.report

data class ReportDirectionPolicy(
    val shell: PresentationDirection,
    val chartAxes: PresentationDirection = PresentationDirection.LeftToRight,
    val ecgAxis: PresentationDirection = PresentationDirection.LeftToRight,
    val timeAxis: PresentationDirection = PresentationDirection.LeftToRight,
)
