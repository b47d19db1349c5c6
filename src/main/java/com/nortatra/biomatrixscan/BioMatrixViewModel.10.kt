package com.nortatra.biomatrixscan

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.nortatra.biomatrixscan.device.BiosignalPacket
import com.nortatra.biomatrixscan.device.CoherenceState
import com.nortatra.biomatrixscan.signal.EcgCalibration
import com.nortatra.biomatrixscan.signal.HrvAnalyzer
import com.nortatra.biomatrixscan.signal.RPeakDetector
import com.nortatra.biomatrixscan.signal.RrCaptureWindow
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow

class BioMatrixViewModel(application: Application) : AndroidViewModel(application) {
    private lateinit var detector: RPeakDetector
    private lateinit var _liveScan: MutableStateFlow<LiveScanState>
    private lateinit var rrCapture: RrCaptureWindow
    private lateinit var scanHeartbeatCounter: ScanHeartbeatCounter
    private lateinit var allSamples: ArrayList<Short>
    private lateinit var calibrationSamples: ArrayList<Short>

    var activeSession: MeasurementSession? = null
        private set

    private var saveJob: Job? = null
    private var timerJob: Job? = null
    private var calibrationJob: Job? = null
    private var provisionalJob: Job? = null
    private var saving = false

    private var recordingStartedAt = 0L
    private var analysisStartedAtEpochMs = 0L
    private var analysisSampleStartIndex = 0
    private var calibrationSampleRateHz = 0
    private var detectorSampleRateHz = 0
    private var calibrationReceivedSampleCount = 0L
    private var lastCalibrationEvaluationSampleCount = 0L
    private var lastProvisionalRrCount = 0
    private var heartbeatEventCount = 0
    private var lastHeartbeatAtEpochMs: Long? = null

    private fun collectCalibrationPacket(packet: BiosignalPacket) {
        // Samples taken at different rates cannot share one window, so a rate change restarts
        // collection and cancels any pending evaluation.
        if (calibrationSampleRateHz != packet.sampleRateHz) {
            calibrationSamples.clear()
            calibrationSampleRateHz = packet.sampleRateHz
            calibrationReceivedSampleCount = 0L
            lastCalibrationEvaluationSampleCount = 0L
            calibrationJob?.cancel()
        }
        calibrationSamples.addAll(packet.ecgSamples.asList())
        calibrationReceivedSampleCount += packet.ecgSamples.size
        // Keep the calibration window plus two seconds of extra history.
        val calibrationSamplesToKeep =
            EcgCalibration.requiredSamples(packet.sampleRateHz) +
                packet.sampleRateHz * 2
        if (calibrationSamples.size > calibrationSamplesToKeep) {
            calibrationSamples.subList(
                0,
                calibrationSamples.size - calibrationSamplesToKeep
            ).clear()
        }
        if (
            calibrationReceivedSampleCount < EcgCalibration.requiredSamples(packet.sampleRateHz)
        ) {
            return
        }
        // Re-evaluate after at least half a second of new samples (or one packet).
        val evaluationStrideSamples = (packet.sampleRateHz / 2).coerceAtLeast(packet.ecgSamples.size)
        val newSamplesSinceLastEvaluation =
            calibrationReceivedSampleCount - lastCalibrationEvaluationSampleCount
        if (newSamplesSinceLastEvaluation < evaluationStrideSamples ||
            calibrationJob?.isActive == true
        ) {
            return
        }
        lastCalibrationEvaluationSampleCount = calibrationReceivedSampleCount
        val requiredSamples = EcgCalibration.requiredSamples(packet.sampleRateHz)
        // takeLast returns a new list, so the background evaluation sees a fixed window while
        // packets keep arriving.
        val window = calibrationSamples.takeLast(requiredSamples)
        val sessionStartedAt = recordingStartedAt
        calibrationJob = viewModelScope.launch {
            val calibration = withContext(Dispatchers.Default) {
                EcgCalibration.evaluate(window, packet.sampleRateHz)
            }
            // Drop the result if recording stopped or a new recording began while evaluation ran;
            // recordingStartedAt identifies the session.
            if (!_liveScan.value.isRecording || recordingStartedAt != sessionStartedAt) {
                return@launch
            }
            _liveScan.value = _liveScan.value.copy(
                calibrationSignalRange = calibration.signalRange.roundToInt(),
                calibrationDetectedPeaks = calibration.detectedRr.size + 1
            )
            if (!calibration.stable) {
                return@launch
            }
            // The detector is reset and primed only before any RR interval exists, so intervals
            // already captured stay valid across re-evaluations.
            if (!rrCapture.usingDeviceTransport && rrIntervals.isEmpty()) {
                detector.reset(packet.sampleRateHz)
                detectorSampleRateHz = packet.sampleRateHz
                detector.prime(calibration.baseline, calibration.noise)
            }
            rrCapture.begin()
            scanHeartbeatCounter.begin()
            // Analysis starts at the current sample index, which excludes the calibration samples
            // from later analysis.
            analysisSampleStartIndex = allSamples.size
            analysisStartedAtEpochMs = System.currentTimeMillis()
            heartbeatEventCount = 0
            lastProvisionalRrCount = 0
            provisionalJob?.cancel()
            _liveScan.value = _liveScan.value.copy(
                isCalibrating = false,
                stabilityProgress = 1f,
                beatCount = 0,
                lastBeatMs = null,
                recentRrMs = emptyList(),
                preview = ShortArray(0),
                ecgEvents = emptyList(),
                ppgEvents = emptyList(),
                scanCountdownSeconds = null,
                provisionalHrv = null,
                provisionalAura = null,
                activeChakras = emptyList(),
                physiologicalDynamics = emptyList()
            )
        }
    }

    private fun registerAcceptedHeartbeatEvent(now: Long): Boolean {
        if (rrCapture.usingDeviceTransport || _liveScan.value.isCalibrating) return false
        // At the 300 cap the count stops changing, so no further heartbeat events are registered.
        val count = rrCapture.relevantHeartbeatCount.coerceAtMost(300)
        if (count == heartbeatEventCount) return false
        heartbeatEventCount = count
        lastHeartbeatAtEpochMs = now
        return true
    }

    private fun analysisCoherenceState(packet: BiosignalPacket): CoherenceState {
        val ppgUnavailable = packet.flags and 0x08 != 0
        val respirationUnavailable = packet.flags and 0x40 != 0
        // A packet lacking PPG but having respiration is reported as Initializing whatever its own
        // coherence state is.
        return if (ppgUnavailable && !respirationUnavailable) {
            CoherenceState.Initializing
        } else {
            packet.coherenceState
        }
    }

    private fun scheduleProvisionalAnalysis(reliability: Double) {
        // Nothing to do without new intervals. lastProvisionalRrCount changes only when a job
        // launches, so a skipped update is retried on the next call.
        if (rrIntervals.size == lastProvisionalRrCount) return
        val acceptedRrCount =
            HrvAnalyzer.acceptedIntervals(rrIntervals, rrClassifications).size
        // At least 8 accepted intervals are needed, and only one provisional job runs at a time.
        if (acceptedRrCount < 8 || provisionalJob?.isActive == true) return
        lastProvisionalRrCount = rrIntervals.size
        // Snapshot copies keep the background computation independent of later appends.
        val intervals = rrIntervals.toList()
        val classifications = rrClassifications.toList()
        val factor = if (rrCapture.usingDeviceTransport) 1.0052 else 1.0
        val acceptedCount = HrvAnalyzer.acceptedIntervals(intervals, classifications).size
        val sessionStartedAt = recordingStartedAt
        val age = activeSession?.calendarAge
        provisionalJob = viewModelScope.launch {
            val provisional = withContext(Dispatchers.Default) {
                LiveHrvPresentation.provisional(
                    intervals,
                    reliability,
                    classifications,
                    factor,
                    age,
                    this@BioMatrixViewModel,
                    acceptedCount
                )
            }
            // Same staleness check as calibration: a result from an earlier or stopped recording
            // must not overwrite the live state.
            if (!_liveScan.value.isRecording || recordingStartedAt != sessionStartedAt) {
                return@launch
            }
            _liveScan.value = _liveScan.value.copy(
                provisionalHrv = provisional.indices,
                provisionalAura = provisional.aura ?: _liveScan.value.provisionalAura,
                activeChakras = provisional.chakras,
                physiologicalDynamics = (
                    _liveScan.value.physiologicalDynamics +
                        PhysiologicalDynamicsPoint(acceptedCount, provisional.indices)
                    ).takeLast(299)
            )
        }
    }

    internal fun abortMeasurement(sessionToken: Long) {
        val session = activeSession
        // An abort carrying another session's token is ignored.
        if (session == null || session.token != sessionToken) return
        timerJob?.cancel()
        calibrationJob?.cancel()
        provisionalJob?.cancel()
        saveJob?.cancel()
        // The cancelled save cannot clear this flag itself, so it is reset here.
        saving = false
        activeSession = null
        _liveScan.value = _liveScan.value.copy(
            isRecording = false,
            isCalibrating = false,
            isStable = false,
            currentTestMode = null,
            isSaving = false
        )
    }

}
