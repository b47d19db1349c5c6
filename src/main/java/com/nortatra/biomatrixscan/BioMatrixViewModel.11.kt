package com.nortatra.biomatrixscan

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.nortatra.biomatrixscan.data.local.BioMatrixDao
import com.nortatra.biomatrixscan.data.local.MeasurementCodec
import com.nortatra.biomatrixscan.data.local.MeasurementEntity
import com.nortatra.biomatrixscan.data.local.ReportSnapshotCodec
import com.nortatra.biomatrixscan.data.local.ageAt
import com.nortatra.biomatrixscan.data.local.persistedCoreOrAnalyze
import com.nortatra.biomatrixscan.signal.HrvAnalyzer
import com.nortatra.biomatrixscan.signal.RrCaptureWindow
import com.nortatra.biomatrixscan.ui.DailyForecastObservation
import com.nortatra.biomatrixscan.ui.NortaTraForecastAnalyzer
import java.util.UUID
import kotlin.math.roundToInt
import kotlin.ranges.coerceIn
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow

class BioMatrixViewModel(
    application: Application,
) : AndroidViewModel(application) {
    private var activeSession: MeasurementSession? = null
    private var analysisSampleStartIndex: Int = 0
    private var analysisStartedAtEpochMs: Long = 0L
    private var calibrationJob: Job? = null
    private var provisionalJob: Job? = null
    private var saveJob: Job? = null
    private var saving: Boolean = false
    private var timerJob: Job? = null
    private lateinit var dao: BioMatrixDao
    private lateinit var _liveScan: MutableStateFlow<LiveScanState>
    private lateinit var automaticCompletionEvents: Channel<Long>
    private val allSamples = ArrayList<Short>()
    private lateinit var rrCapture: RrCaptureWindow

    // Stops the running jobs, then analyses and stores the captured RR data when it is usable.
    private fun finishMeasurement(reason: MeasurementStopReason) {
        val session = activeSession ?: return
        // Re-entry guard. A second stop request while one finalization is running returns here, so
        // the capture is analysed and stored at most once per run.
        if (saving) {
            return
        }
        saving = true

        // Stops the timer, calibration and provisional jobs before the live state values below are
        // read.
        timerJob?.cancel()
        calibrationJob?.cancel()
        provisionalJob?.cancel()
        _liveScan.value = _liveScan.value.copy(
            isMeasuring = false,
            isPreparing = false,
            isFinalizing = true,
        )

        // Clamps the start index so subList cannot throw if the index is past the end of
        // allSamples. For example, start 500 with 400 samples becomes 400, which gives an empty
        // array.
        val analysisStartIndex = analysisSampleStartIndex.coerceIn(0, allSamples.size)
        // toShortArray copies the subList view, so the coroutine works on a snapshot rather than
        // on allSamples.
        val analysisSamples = allSamples.subList(analysisStartIndex, allSamples.size).toShortArray()
        val rrIntervals = getRrIntervals().toList()
        val rrBreakBeforeIndices = rrCapture.breakBeforeIndices.toList()
        val rrClassifications = getRrClassifications().toList()
        val previousCoherenceDynamics = _liveScan.value.coherenceDynamics
        val finalCoherence = _liveScan.value.coherenceState
        val previousPhysiologyDynamics = _liveScan.value.physiologicalDynamics
        val reliabilityPercent = _liveScan.value.reliabilityPercent
        val sampleRateHz = _liveScan.value.sampleRateHz
        val rrDurationScale =
            if (rrCapture.usingDeviceTransport) 1.0052 else 1.0
        val calibratedRrCount = HrvAnalyzer.acceptedIntervals(rrIntervals, rrClassifications).size
        // With the device transport, the recording counts only if no missing events are unresolved
        // and exactly 299 RR intervals were captured. Otherwise this check always passes.
        val calibratedRecordingUsed =
            !rrCapture.usingDeviceTransport ||
                (rrCapture.unresolvedMissingEvents == 0L && rrIntervals.size == 299)
        // Falls back to the session start when no analysis start time was recorded (the value is
        // still 0).
        val startedAt = if (analysisStartedAtEpochMs > 0L) analysisStartedAtEpochMs else session.startedAtEpochMs
        // Sums the RR intervals and applies the transport scale. For example, 300000 ms × 1.0052
        // rounds to 301560 ms, while the other transport keeps 300000 ms.
        val durationMs =
            (rrIntervals.fold(0L) { duration, rrMs ->
                duration + rrMs.toLong()
            } * rrDurationScale).roundToInt().toLong()

        // Only a complete capture with enough accepted RR intervals from an available ECG source is analysed.
        if (rrIntervals.size < 299 || calibratedRrCount < 5 ||
            _liveScan.value.ecgSourceAvailable != true || !calibratedRecordingUsed
        ) {
            // Resets the guard so a later stop can run, and clears the live state without storing
            // anything.
            saving = false
            if (activeSession?.token == session.token) {
                activeSession = null
                _liveScan.value = _liveScan.value.copy(isFinalizing = false, completedUserId = null)
            }
            return
        }

        saveJob = viewModelScope.launch {
            try {
                // If the user is missing, the job ends without saving, and the finally block still
                // clears the finalizing state.
                val user = dao.getUser(session.userId) ?: return@launch
                val ageYears = ageAt(user, startedAt)
                // The analysis and aura generation run on the Default dispatcher. DAO calls stay
                // in the viewModelScope context.
                val analysisEvidence = withContext(Dispatchers.Default) {
                    finalizeMeasurementAnalysis(
                        rrIntervals = rrIntervals,
                        rrBreakBeforeIndices = rrBreakBeforeIndices,
                        reliabilityPercent = reliabilityPercent,
                        rrDurationScale = rrDurationScale,
                        ageYears = ageYears,
                    )
                }
                val hrvAnalysis = analysisEvidence.hrv
                val light = analysisEvidence.report

                val aura = withContext(Dispatchers.Default) {
                    generateNervousSystemAura(
                        rrIntervals = rrIntervals,
                        classifications = rrClassifications,
                        reliabilityPercent = reliabilityPercent,
                        rrDurationScale = rrDurationScale,
                        ageYears = ageYears,
                    )
                }
                val provisionalIndices = ProvisionalIndices(
                    vri = light.core.vri,
                    nri = light.core.nri,
                    fsi = light.core.fsi,
                    psi = light.core.psi,
                    api = light.core.api,
                )
                // A null model throws here. The catch block logs it, so nothing is inserted.
                val sessionModel = light.nortaTraModel!!
                fun metric(path: String, index: Int): Int = sessionModel.series(path)
                    .let { values -> (values[index] as Number).toDouble().roundToInt() }
                // Each model series entry becomes one dynamics point at a fixed RR count. Index 0
                // maps to 57, index 1 to 68 and index 2 to 79.
                val functionalIndices = sessionModel.series("raw_statistics.functional_condition").mapIndexed { index, _ ->
                    PhysiologicalDynamicsPoint(
                        acceptedRrCount = 57 + index * 11,
                        indices = ProvisionalIndices(
                            vri = metric("raw_statistics.vegetative_regulation", index),
                            nri = metric("raw_statistics.neurohumoral_regulation", index),
                            fsi = metric("raw_statistics.functional_condition", index),
                            psi = metric("raw_statistics.psychoemotional_condition", index),
                            api = metric("raw_statistics.adaptation_possibilities", index),
                        ),
                    )
                }
                val forecastCurrentFsi = light.core.fsi.toDouble()
                // These rows are read before the insert below, so the current measurement is not
                // among the observations. Its FSI is passed separately as currentFsi.
                val valueForecastObservations = dao.getMeasurementComparisonsForUser(user.id)
                    .map { measurement ->
                        DailyForecastObservation(
                            measuredAtEpochMs = measurement.startedAtEpochMs,
                            fsi = measurement
                                .persistedCoreOrAnalyze(ageAt(user, measurement.startedAtEpochMs))
                                .fsi.toDouble(),
                        )
                    }
                val nortaTraForecast = NortaTraForecastAnalyzer.calculate(
                    currentFsi = forecastCurrentFsi,
                    measuredAtEpochMs = startedAt,
                    valueForecastObservations = valueForecastObservations,
                )
                // Drops any series point at the final accepted count and adds the final indices
                // there. The list is then sorted by count and limited to the last 299 points.
                val nextPhysiologyDynamics = (
                    functionalIndices.filterNot { point ->
                        point.acceptedRrCount == calibratedRrCount
                    } + PhysiologicalDynamicsPoint(
                        acceptedRrCount = calibratedRrCount,
                        indices = provisionalIndices,
                    )
                ).sortedBy { it.acceptedRrCount }
                    .takeLast(299)

                // Follows the same replace, sort and trim rule as the physiology dynamics, with
                // the final coherence state at the accepted count.
                val nextCoherenceDynamics = (
                    previousCoherenceDynamics.filterNot { point ->
                        point.rrCount == calibratedRrCount
                    } + CoherenceDynamicsPoint(calibratedRrCount, finalCoherence)
                ).sortedBy { it.rrCount }
                    .takeLast(299)
                val samplesByteArray = MeasurementCodec.encodeSamples(analysisSamples.asList())
                val fragmentsByteArray = ByteArray(0)
                val dynamicsAnalysisByteArray =
                    MeasurementCodec.encodeDynamics(nextPhysiologyDynamics, nextCoherenceDynamics)
                val rrByteArray = MeasurementCodec.encodeRr(rrIntervals)
                val rrDiagnosticsByteArray =
                    MeasurementCodec.encodeRrClassifications(rrClassifications)
                val daoLightByteArray = ReportSnapshotCodec.encodeAnalysis(light)
                val daoForecastByteArray = ReportSnapshotCodec.encodeForecast(nortaTraForecast)
                val measurementId = dao.insertMeasurement(
                    MeasurementEntity(
                        userId = session.userId,
                        startedAtEpochMs = startedAt,
                        durationMs = durationMs,
                        sampleRateHz = sampleRateHz,
                        samplesByteArray = samplesByteArray,
                        cardiogramSampleCount = 0,
                        fragmentsByteArray = fragmentsByteArray,
                        dynamicsAnalysisByteArray = dynamicsAnalysisByteArray,
                        rrByteArray = rrByteArray,
                        rrDiagnosticsByteArray = rrDiagnosticsByteArray,
                        totalRrCount = hrvAnalysis.totalRr,
                        acceptedRrCount = hrvAnalysis.acceptedRr,
                        heartRateBpm = hrvAnalysis.heartRateBpm,
                        meanRrMs = hrvAnalysis.meanRrMs,
                        minRrMs = hrvAnalysis.minRrMs,
                        maxRrMs = hrvAnalysis.maxRrMs,
                        sdnnMs = hrvAnalysis.sdnnMs,
                        rmssdMs = hrvAnalysis.rmssdMs,
                        pnn50Percent = hrvAnalysis.pnn50Percent,
                        modeMs = hrvAnalysis.modeMs,
                        amoPercent = hrvAnalysis.amplitudeOfModePercent,
                        mxDmnMs = hrvAnalysis.variationRangeMs,
                        moIndex = hrvAnalysis.vegetativeBalanceIndex,
                        htnIndex = hrvAnalysis.vegetativeHeartRhythmIndex,
                        viIndex = hrvAnalysis.regulationAdequacyIndicator,
                        siIndex = hrvAnalysis.tensionIndex,
                        vlfPower = hrvAnalysis.vlfPower,
                        lfPower = hrvAnalysis.lfPower,
                        hfPower = hrvAnalysis.hfPower,
                        totalPower = hrvAnalysis.totalPower,
                        lfHfRatio = hrvAnalysis.lfHfRatio,
                        hrvRiiPercent = reliabilityPercent,
                        waveRiiPercent = hrvAnalysis.reliabilityPercent,
                        vriIndex = light.core.vri.toDouble(),
                        nriIndex = light.core.nri.toDouble(),
                        fsiIndex = light.core.fsi.toDouble(),
                        psiIndex = light.core.psi.toDouble(),
                        apiIndex = light.core.api.toDouble(),
                        biologicalAge = light.biologicalAge,
                        uuid = UUID.randomUUID().toString(),
                        lightByteArray = daoLightByteArray,
                        lightForecastByteArray = daoForecastByteArray,
                    ),
                )
                // The measurement is stored regardless of this check. The live state is updated
                // only if this run's session is still the active one, so a newer session is left
                // untouched.
                val active = activeSession
                if (active?.token == session.token) {
                    val current = _liveScan.value
                    _liveScan.value = current.copy(
                        isMeasuring = false,
                        isPreparing = false,
                        isFinalizing = false,
                        completedUserId = session.userId,
                        measurementStartedAtEpochMs = startedAt,
                        measurementDurationMs = durationMs,
                        coherenceState = finalCoherence,
                        rawSamples = analysisSamples,
                        reliabilityPercent = hrvAnalysis.reliabilityPercent,
                        provisionalIndices = provisionalIndices,
                        provisionalAura = aura,
                        chakras = light.chakras,
                        coherenceDynamics = nextCoherenceDynamics,
                        physiologicalDynamics = nextPhysiologyDynamics,
                        completedResult = hrvAnalysis,
                        completedSessionId = measurementId,
                        completedBiologicalAge = light.biologicalAge,
                        completedLight = light,
                        completedForecast = nortaTraForecast,
                    )
                    // Signals completion only for stop reasons that call for it.
                    if (shouldEmitScanCompletion(reason, measurementId)) {
                        // trySend does not suspend. If the send fails, the event is dropped and
                        // the stored measurement is kept.
                        automaticCompletionEvents.trySend(measurementId)
                    }
                }
            } catch (error: Exception) {
                // Every exception thrown in the try block ends here after logging, so the live
                // state is never left marked as finalizing.
                Log.e("BioMatrixScan", "Unable to analyze or save measurement", error)
            } finally {
                val active = activeSession
                if (active?.token == session.token) {
                    val current = _liveScan.value
                    // Keeps completedUserId only when a result was published. A failed run clears
                    // it.
                    if (current.isFinalizing) {
                        _liveScan.value = current.copy(
                            isFinalizing = false,
                            completedUserId = if (current.completedResult == null) null else session.userId,
                        )
                    }
                    activeSession = null
                }
                // Always runs, even if another session is active, so finishMeasurement can be
                // called again.
                saving = false
                saveJob = null
            }
        }
    }

}
