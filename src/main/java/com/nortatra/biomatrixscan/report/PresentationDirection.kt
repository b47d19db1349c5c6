/*
 * Reading direction applied to a report shell or a chart axis.
 */
package com.nortatra.biomatrixscan.report

enum class PresentationDirection {
    LeftToRight,
    RightToLeft,
}
