package com.nortatra.biomatrixscan.report

/**
 * Estado imutável e normalizado da pirâmide de energia.
 */
data class EnergyPyramidPresentation(
    val resources: Int,
    val balance: Double,
    val binCount: Int,
    val accumulationTotal: Int,
    val expenditureTotal: Int,
    val accumulationBins: List<Int>,
    val expenditureBins: List<Int>,
    /** Pilhas de células, já normalizadas para a mesma escala de altura. */
    val cells: List<EnergyPyramidCell>,
)
