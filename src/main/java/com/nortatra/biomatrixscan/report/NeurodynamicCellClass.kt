/*
 * Classifies a single matrix cell; the levels are declared from Normal through Violation.
 */
package com.nortatra.biomatrixscan.report

enum class NeurodynamicCellClass {
    Normal,
    Changed,
    Violation,
}
