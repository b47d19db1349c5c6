package com.nortatra.biomatrixscan.report

/**
 * Describes a grid by column and row counts, with one class per cell in a flat list.
 */
data class NeurodynamicMatrixPresentation(
    val columns: Int,
    val rows: Int,
    val cells: List<NeurodynamicCellClass>
)
