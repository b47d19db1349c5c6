package com.nortatra.biomatrixscan.signal

/** Numeric indices and summary of a report. */
data class ReportAnalysis(
    val core: CoreIndices,
    val reserves: RegulationReserves,
    val biologicalAge: Int,
    val energyResources: Int,
    val energyBalance: Double,

    // Score profiles
    val frequencyPercent: List<NamedScore>,
    val neurodynamic: List<NamedScore>,
    val nervousRhythms: List<NamedScore>,
    val chakras: List<NamedScore>,
    val meridians: List<NamedScore>,
    val elements: List<NamedScore>,
    val hrvMethod: HrvMethodInfo? = null,
    val meridianModel: MandalasMeridianModel? = null,
    val nortaTraModel: NortaTraModel? = null
)
