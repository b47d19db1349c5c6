/*
 * Builds one report model from either a stored measurement or a finished live scan, so both
 * sources fill the same fields. Each factory works out the calendar age at the measurement start
 * and runs ReportAnalyzer on the HRV result. A previously persisted analysis snapshot always wins
 * over that fresh calculation. Only when no snapshot exists are the core indices and biological
 * age taken from stored or provisional values, and otherwise from the calculation. The daily
 * forecast follows the same rule: stored values first, otherwise DailyForecastAnalyzer derives
 * them from the analysis FSI, the start time and earlier FSI observations.
 */
package com.nortatra.biomatrixscan.report

import com.nortatra.biomatrixscan.CoherenceDynamicsPoint
import com.nortatra.biomatrixscan.LiveScanState
import com.nortatra.biomatrixscan.PhysiologicalDynamicsPoint
import com.nortatra.biomatrixscan.data.local.MeasurementCodec
import com.nortatra.biomatrixscan.data.local.MeasurementEntity
import com.nortatra.biomatrixscan.data.local.MeasurementSummary
import com.nortatra.biomatrixscan.data.local.ReportSnapshotCodec
import com.nortatra.biomatrixscan.data.local.UserEntity
import com.nortatra.biomatrixscan.data.local.ageAt
import com.nortatra.biomatrixscan.data.local.persistedCoreOrAnalyze
import com.nortatra.biomatrixscan.data.local.toHrvResult
import com.nortatra.biomatrixscan.signal.CoreIndices
import com.nortatra.biomatrixscan.signal.HrvResult
import com.nortatra.biomatrixscan.signal.ReportAnalysis
import com.nortatra.biomatrixscan.signal.ReportAnalyzer
import com.nortatra.biomatrixscan.ui.DailyForecastAnalyzer
import com.nortatra.biomatrixscan.ui.DailyForecastObservation

/**
 * Immutable snapshot of everything a report needs. measurementId is null for a live scan that has
 * not been saved yet.
 */
data class MeasurementReportPresentation(
    val measurementId: Long?,
    val userId: Long,
    val clientName: String,
    val gender: String?,
    val measuredAtEpochMs: Long,
    val durationMs: Long,
    val sampleRateHz: Int,
    val ecgSamples: ShortArray,
    val rrIntervalsMs: List<Int>,
    val rrClassifications: List<Int>,
    val coherenceDynamics: List<CoherenceDynamicsPoint>,
    val physiologicalDynamics: List<PhysiologicalDynamicsPoint>,
    val result: HrvResult,
    val transportQualityPercent: Double,
    val analysis: ReportAnalysis,
    val calendarAge: Int,
    val dailyForecastValues: List<Double>,
) {
    /**
     * Both getters read straight from result, so they always match the HRV result rather than the
     * analysis snapshot.
     */
    val reliabilityPercent: Double get() = result.reliabilityPercent
    val heartRateBpm: Double get() = result.heartRateBpm

    companion object {
        /**
         * Rebuilds a report from persisted rows by decoding the stored samples, RR data and
         * dynamics. forecastHistory is only consulted when no forecast values were stored with the
         * measurement.
         */
        fun fromSaved(
            user: UserEntity,
            measurement: MeasurementEntity,
            forecastHistory: List<DailyForecastObservation> = emptyList(),
        ): MeasurementReportPresentation {
            val hrvResult = measurement.toHrvResult()
            val calendarAge = user.ageAt(measurement.startedAtEpochMs)
            // Computed on every call, even when a snapshot exists, because it supplies the
            // fallback fields for the copy below.
            val recalculated = ReportAnalyzer.analyze(hrvResult, calendarAge)
            // A decoded snapshot is used as is. If decoding gives null, the recalculated analysis
            // is kept but its core and biological age are replaced by persisted values where the
            // measurement has them.
            val snapshot = ReportSnapshotCodec.decodeAnalysis(measurement.reportSnapshot)
                ?: recalculated.copy(
                    core = measurement.persistedCoreOrAnalyze(calendarAge, recalculated),
                    biologicalAge = measurement.biologicalAge ?: recalculated.biologicalAge,
                )
            // Decoded once and then split into its coherence and physiological lists.
            val dynamics = MeasurementCodec.decodeDynamics(measurement.physiologicalDynamics)
            // A transport quality of 0.0 or less counts as absent and falls back to the
            // reliability percent. A stored forecast is preferred, and only a null decode triggers
            // DailyForecastAnalyzer.
            return MeasurementReportPresentation(
                measurementId = measurement.id,
                userId = measurement.userId,
                clientName = user.fullName,
                gender = user.gender,
                measuredAtEpochMs = measurement.startedAtEpochMs,
                durationMs = measurement.durationMs,
                sampleRateHz = measurement.sampleRateHz,
                ecgSamples = MeasurementCodec.decodeSamples(measurement.rawEcg),
                rrIntervalsMs = MeasurementCodec.decodeRr(measurement.rrIntervals).toList(),
                rrClassifications = MeasurementCodec.decodeRrClassifications(measurement.rrClassifications).toList(),
                coherenceDynamics = dynamics.coherence,
                physiologicalDynamics = dynamics.physiological,
                result = hrvResult,
                transportQualityPercent = measurement.transportQualityPercent.takeIf { it > 0.0 }
                    ?: hrvResult.reliabilityPercent,
                analysis = snapshot,
                calendarAge = calendarAge,
                dailyForecastValues = ReportSnapshotCodec.decodeForecast(measurement.dailyForecastValues)
                    ?: DailyForecastAnalyzer.calculate(
                        snapshot.core.fsi.toDouble(),
                        measurement.startedAtEpochMs,
                        forecastHistory,
                    ),
            )
        }

        /**
         * Returns null until the live scan has a completed HRV result and a positive start time,
         * so callers must handle a missing report.
         */
        fun fromLive(
            user: UserEntity,
            live: LiveScanState,
            history: List<MeasurementSummary> = emptyList(),
        ): MeasurementReportPresentation? {
            val hrv = live.completedResult ?: return null
            // A start time of 0 or less means no start was recorded, and age or forecast cannot be
            // computed without one.
            val startedAt = live.startedAtEpochMs.takeIf { it > 0L } ?: return null
            val calendarAge = user.ageAt(startedAt)
            val calculated = ReportAnalyzer.analyze(hrv, calendarAge)
            // Copies the five provisional indices into CoreIndices so they can replace the
            // calculated core. This is null when no provisional indices exist.
            val coreOverride = live.provisionalIndices?.let { indices ->
                CoreIndices(
                    vri = indices.vri,
                    nri = indices.nri,
                    fsi = indices.fsi,
                    psi = indices.psi,
                    api = indices.api,
                )
            }
            // Precedence is a saved snapshot first, then the calculation with provisional core and
            // saved biological age layered on top where present.
            val analysis = live.savedReportSnapshot ?: calculated.copy(
                core = coreOverride ?: calculated.core,
                biologicalAge = live.savedBiologicalAge ?: calculated.biologicalAge,
            )
            // Summaries without an FSI are dropped, so three summaries with one null FSI produce
            // two observations.
            val forecastHistory = history.mapNotNull { observation ->
                observation.fsi?.let { fsi ->
                    DailyForecastObservation(observation.startedAtEpochMs, fsi)
                }
            }
            // Signal quality is a fraction, so 0.87 becomes 87.0 percent. Without a provisional
            // aura, the live reliability percent is used instead.
            return MeasurementReportPresentation(
                measurementId = live.savedMeasurementId,
                userId = user.id,
                clientName = user.fullName,
                gender = user.gender,
                measuredAtEpochMs = startedAt,
                durationMs = live.elapsedMs,
                sampleRateHz = live.sampleRateHz,
                ecgSamples = live.visibleSamples,
                rrIntervalsMs = live.rrIntervalsMs,
                rrClassifications = live.rrClassifications,
                coherenceDynamics = live.coherenceDynamics,
                physiologicalDynamics = live.physiologicalDynamics,
                result = hrv,
                transportQualityPercent = live.provisionalAura?.quality?.signalQuality?.times(100.0)
                    ?: live.reliabilityPercent,
                analysis = analysis,
                calendarAge = calendarAge,
                dailyForecastValues = live.savedDailyForecastValues
                    ?: DailyForecastAnalyzer.calculate(analysis.core.fsi.toDouble(), startedAt, forecastHistory),
            )
        }
    }
}
