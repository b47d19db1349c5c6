/*
 * Groups the measurement result sections into four chapters, each with a title string resource and
 * an ordered list of sections. The ten listed sections are all different, so no section appears in
 * two chapters.
 */
package com.nortatra.biomatrixscan.ui

import com.nortatra.biomatrixscan.R

/**
 * Declaration order sets the ordinal and entries order: Summary, Rhythm, Balance, Energy.
 */
enum class WellnessChapter(
    val titleRes: Int,
    val sections: List<MeasurementResultSection>
) {
    Summary(
        titleRes = R.string.wellness_summary,
        sections = listOf(
            MeasurementResultSection.StandardHrv,
            MeasurementResultSection.IntegralIndices,
            MeasurementResultSection.BiologicalAge
        )
    ),
    Rhythm(
        titleRes = R.string.wellness_rhythm,
        sections = listOf(
            MeasurementResultSection.Ecg,
            MeasurementResultSection.BodyChanges,
            MeasurementResultSection.HeartActivity
        )
    ),
    Balance(
        titleRes = R.string.wellness_balance,
        sections = listOf(
            MeasurementResultSection.FunctionalState,
            MeasurementResultSection.DailyForecast
        )
    ),
    Energy(
        titleRes = R.string.wellness_energy,
        sections = listOf(
            MeasurementResultSection.AuraAndChakras,
            MeasurementResultSection.Meridians
        )
    )
}
