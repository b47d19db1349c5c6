package com.nortatra.biomatrixscan

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.nortatra.biomatrixscan.device.BiosignalPacket
import com.nortatra.biomatrixscan.device.RrIntervalPacket
import com.nortatra.biomatrixscan.device.isCleanEcgSample
import com.nortatra.biomatrixscan.report.ReportExportState
import com.nortatra.biomatrixscan.signal.EcgCalibration
import com.nortatra.biomatrixscan.signal.HrvAnalyzer
import com.nortatra.biomatrixscan.signal.RPeakDetector
import com.nortatra.biomatrixscan.signal.RrCaptureWindow
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class BioMatrixViewModel(application: Application) : AndroidViewModel(application) {
    companion object {
        const val MEASUREMENT_SECONDS = 30
        private const val CALIBRATION_STRUCTURED_MAX_AGE_MS = 30_000L
        private const val CALIBRATION_RR_GAP_MAX_MS = 3_000L
        private const val RESPIRATION_MAX_INTERVALS = 300
    }

    private val _liveScan = MutableStateFlow(LiveScanState())
    private val _comparisonExportState = MutableStateFlow<ReportExportState>(ReportExportState.Idle)

    val comparisonExportState: StateFlow<ReportExportState> = _comparisonExportState

    private val detector = RPeakDetector(250)
    private val rrCapture = RrCaptureWindow(MEASUREMENT_SECONDS)
    /**
     * The initial capacity is 75,000 samples, which is five minutes at 250 Hz.
     */
    private val allSamples = ArrayList<Short>(250 * 60 * 5)
    private val scanHeartbeatCounter = ScanHeartbeatCounter()

    private var recordingStartedAt = 0L
    private var lastSequence: Int? = null
    private var expectedPackets = 0L
    private var receivedPackets = 0L
    private var cleanSamples = 0L
    private var receivedSamples = 0L
    private var validPacketCount = 0
    private var detectorSampleRateHz = 0
    private var provisionalJob: Job? = null
    private var lastProvisionalRrCount = 0
    private var analysisSampleStartIndex = 0
    private var analysisStartedAtEpochMs = 0L
    private var calibrationSampleRateHz = 0
    private var calibrationReceivedSampleCount = 0L
    private var heartbeatEventCount = 0
    private var lastHeartbeatAtEpochMs: Long? = null
    private var comparisonExportToken = 0L
    private var lastVisibleStateAtEpochMs = 0L
    private var lastDataAtEpochMs: Long? = null
    private var legacyStatusDetected = false
    private var notificationCount = 0
    private var receivedByteCount = 0L
    private var lastSendingDeviceId: String? = null
    private var lastSendingDeviceName: String? = null
    private var lastSendingAlias: String? = null
    private var validHeartRateRanges = 0
    private var rangeDetectionNotificationCount = 0

    fun createComparisonReport(context: Context, userId: Long, beforeId: Long, afterId: Long, onReady: (File) -> Unit) {
        if (_comparisonExportState.value == ReportExportState.Generating) return
        // Each request takes a new token, so only the most recently started export may publish
        // Success, Failure or call onReady. A result from an older coroutine is dropped.
        val exportToken = ++comparisonExportToken
        viewModelScope.launch {
            _comparisonExportState.value = ReportExportState.Generating
            runCatching {
                withContext(Dispatchers.IO) {
                    comparisonReportFile(context, beforeId, afterId, this@BioMatrixViewModel, userId)
                }
            }.onSuccess { file ->
                if (exportToken == comparisonExportToken) {
                    _comparisonExportState.value = ReportExportState.Success
                    onReady(file)
                }
            }.onFailure { error ->
                if (exportToken == comparisonExportToken) {
                    _comparisonExportState.value = ReportExportState.Failure(error)
                }
            }
        }
    }

    private fun acceptPacket(packet: BiosignalPacket) {
        // Packets outside 100 to 2000 Hz, or received while not recording, are ignored entirely.
        if (!_liveScan.value.isRecording || packet.sampleRateHz !in 100..2000) return
        if (!packet.ecgSourceValid) {
            acceptUnavailableEcgPacket()
            return
        }
        if (_liveScan.value.isCalibrating) collectCalibrationPacket(packet)
        val sequence = lastSequence
        val expectedAdvance = boundedEcgSequenceAdvance(
            sequence = packet.sequence,
            previousSequence = sequence,
            maxPredictedLossPackets = 500
        )
        // A sequence jump outside the bound drops the packet without counting it or moving
        // lastSequence. Calibration has already taken it at 98.
        if (expectedAdvance == null) {
            return
        }
        expectedPackets += expectedAdvance
        receivedPackets += 1
        lastSequence = packet.sequence
        // Preserve the relative timebase across intentionally bounded missing spans
        // without storing an unbounded number of fabricated samples in memory.
        val missingSamples = (expectedAdvance - 1).coerceAtLeast(0) * 4
        if (missingSamples > 0) {
            // The gap is filled with the last stored sample, else this packet's first sample, else
            // 0, so the trace holds a flat level across the gap.
            val fillSample = allSamples.lastOrNull() ?: packet.ecgSamples.firstOrNull() ?: 0
            // Stored filler is capped at 2,000 samples to bound memory, but the detector still
            // skips the full missingSamples count so its timing stays aligned.
            repeat(missingSamples.coerceAtMost(2_000)) { allSamples.add(fillSample) }
            // Under device transport the local detector is not fed, so there is nothing to
            // advance.
            if (!rrCapture.usingDeviceTransport) detector.skipSamples(missingSamples)
        }
        // Packets with flag bit 0 set still count toward receivedSamples but add no clean samples,
        // which lowers quality.
        val marked = packet.flags and 1 != 0
        receivedSamples += packet.ecgSamples.size
        if (!marked) cleanSamples += packet.ecgSamples.count { sample ->
            isCleanEcgSample(packet, sample)
        }
        validPacketCount += 1
        allSamples.addAll(packet.ecgSamples.asList())
        // The sample rate is only recalibrated before any interval exists. Once intervals exist, a
        // rate change keeps the old detector timebase.
        if (detectorSampleRateHz != packet.sampleRateHz && getRrIntervals().isEmpty()) {
            // The detector has no accepted local interval yet, so changing its calibration
            // cannot split a measured rhythm into incompatible timebases.
            detector.reset(packet.sampleRateHz)
            detectorSampleRateHz = packet.sampleRateHz
        }
        if (!rrCapture.usingDeviceTransport && rrCapture.started) {
            detector.accept(packet.ecgSamples).forEach { interval ->
                rrCapture.acceptLocal(interval.toInt())
            }
        }

        // Quality is the packet ratio times the clean-sample ratio. For example, 95 of 100 packets
        // and 900 of 1,000 clean samples give 0.855, or 85.5%. A zero denominator yields 0.
        val packetRatio = if (expectedPackets == 0L) 0.0 else receivedPackets.toDouble() / expectedPackets
        val quality = packetRatio * if (receivedSamples == 0L) 0.0 else cleanSamples.toDouble() / receivedSamples
        val reliability = (quality * 100).coerceIn(0.0, 100.0)
        // The provisional heart rate uses the accepted beats of the last 12 intervals.
        val canonicalWindow = 12
        val windowIntervals = getRrIntervals().takeLast(canonicalWindow.coerceAtMost(getRrIntervals().size))
        // Classifications are used only when they align one-to-one with the intervals. Otherwise
        // an empty list is passed to HrvAnalyzer.
        val windowClassifications = if (getRrClassifications().size == getRrIntervals().size) {
            getRrClassifications().takeLast(canonicalWindow.coerceAtMost(getRrIntervals().size))
        } else emptyList()
        val accepted = HrvAnalyzer.acceptedIntervals(
            windowIntervals,
            windowClassifications
        ).takeLast(8)
        // This converts the mean accepted interval to beats per minute, so 800 ms gives 75 bpm. It
        // is null when no interval is accepted.
        val rate = accepted.takeIf { it.isNotEmpty() }?.let { 60_000.0 / it.average() }
        scheduleProvisionalAnalysis(reliability)
        val acceptedEvent = System.currentTimeMillis()
        val heartbeatChanged = registerAcceptedHeartbeatEvent(acceptedEvent)
        val current = _liveScan.value
        val coherenceState = analysisCoherenceState(packet)
        val stateChanged = current.coherenceState != coherenceState ||
            current.ecgSourceAvailable != true
        // State is published at most every 80 ms, unless the heartbeat count, coherence state or
        // ECG availability changed.
        if (heartbeatChanged || acceptedEvent - lastVisibleStateAtEpochMs >= 80L || stateChanged) {
            lastVisibleStateAtEpochMs = acceptedEvent
            val requiredCalibrationSamples = EcgCalibration.requiredSamples(calibrationSampleRateHz)
            val dynamicsPoint = CoherenceDynamicsPoint(getRrIntervals().size, coherenceState)
            // The dynamics series is frozen during calibration and skips consecutive duplicate
            // points. It keeps only the last 299 entries.
            val sampledDynamics = if (current.isCalibrating) current.coherenceDynamics else {
                val latest = current.coherenceDynamics.lastOrNull()
                if (latest?.rrCount == dynamicsPoint.rrCount && latest.state == dynamicsPoint.state) {
                    current.coherenceDynamics
                } else (current.coherenceDynamics + dynamicsPoint).takeLast(299)
            }
            _liveScan.value = current.copy(
                calibrationProgress = if (current.isCalibrating) {
                    (calibrationReceivedSampleCount.toFloat() / requiredCalibrationSamples).coerceIn(0f, 1f)
                } else current.calibrationProgress,
                elapsedMs = acceptedEvent - recordingStartedAt,
                sampleRateHz = packet.sampleRateHz,
                notificationCount = notificationCount,
                receivedByteCount = receivedByteCount,
                totalSamplesReceived = receivedSamples,
                validPacketCount = validPacketCount,
                lastPacketAtEpochMs = lastDataAtEpochMs,
                legacyStatusDetected = legacyStatusDetected,
                averageHr = rate,
                reliabilityPercent = reliability,
                heartbeatEventCount = heartbeatEventCount,
                lastHeartbeatAtEpochMs = lastHeartbeatAtEpochMs,
                liveEcgSamples = liveEcgDisplayWindow(
                    samples = allSamples,
                    analysisStartIndex = analysisSampleStartIndex,
                    startFromAnalysisStart = current.isCalibrating,
                    maxSamples = 5_000
                ),
                rrIntervalsMs = getRrIntervals().toList(),
                beatClassifications = getRrClassifications().toList(),
                coherenceState = coherenceState,
                coherenceDynamics = sampledDynamics,
                ecgSourceAvailable = true
            )
        }
        if (rrCapture.complete) completeMeasurementAutomatically()
    }

    private fun acceptRrIntervalPacket(packet: RrIntervalPacket) {
        if (!_liveScan.value.isRecording) return
        val wasCalibrating = _liveScan.value.isCalibrating
        if (wasCalibrating) scanHeartbeatCounter.observeCalibrationDeviceEvent(packet.eventSequence)
        val previousTransport = rrCapture.usingDeviceTransport
        val previousSessionGeneration = rrCapture.restartCount
        val accepted = rrCapture.acceptDevice(packet.eventSequence, packet.beatTimestampMs, packet.intervalMs, packet.artifactAccepted)
        // Only a switch from local detection to device transport counts here. The reverse
        // direction does not reset anything.
        val switchedSource = !previousTransport && rrCapture.usingDeviceTransport
        val restartedSession = rrCapture.restartCount != previousSessionGeneration
        // Device transport supersedes the detector-driven provisional worker.
        if (switchedSource) {
            lastProvisionalRrCount = 0
            provisionalJob?.cancel()
        }
        if (!wasCalibrating) {
            // Calibration events never enter the measured-session heartbeat counter.
            if (switchedSource || restartedSession) {
                scanHeartbeatCounter.restartAtDeviceEvent(packet.eventSequence)
            } else {
                scanHeartbeatCounter.acceptDeviceEvent(packet.eventSequence)
            }
        }
        val previousHeartbeatEvents = heartbeatEventCount
        // Calibration is a separate surface and must never inherit or display a
        // pulse diagnostic captured during an earlier measured session.
        heartbeatEventCount = if (wasCalibrating) {
            // The count is forced to 0 on every calibration packet, so a value from an earlier
            // session never shows.
            0
        } else rrCapture.relevantHeartbeatCount.coerceAtMost(300)
        val heartbeatChanged = heartbeatEventCount != previousHeartbeatEvents
        val now = System.currentTimeMillis()
        if (heartbeatChanged) lastHeartbeatAtEpochMs = now
        if (restartedSession) {
            // The current ECG/device timestamp owner changed, so captured samples and
            // R peaks are no longer one continuous measuring session.
            analysisSampleStartIndex = allSamples.size
            analysisStartedAtEpochMs = now
            lastProvisionalRrCount = 0
            provisionalJob?.cancel()
            _liveScan.value = _liveScan.value.copy(
                heartbeatEventCount = heartbeatEventCount,
                lastHeartbeatAtEpochMs = lastHeartbeatAtEpochMs,
                liveEcgSamples = ShortArray(0),
                rrIntervalsMs = emptyList(),
                beatClassifications = emptyList(),
                averageHr = null,
                provisionalResult = null,
                provisionalUpdatedAtEpochMs = null,
                heartRateDynamics = emptyList(),
                coherenceDynamics = emptyList(),
                physiologicalDynamics = emptyList()
            )
        }
        if (!accepted) {
            // Rejected intervals only refresh the heartbeat fields. After a restart, those fields
            // were already written at 239.
            if (heartbeatChanged && !restartedSession) {
                _liveScan.value = _liveScan.value.copy(
                    elapsedMs = now - recordingStartedAt,
                    heartbeatEventCount = heartbeatEventCount,
                    lastHeartbeatAtEpochMs = lastHeartbeatAtEpochMs
                )
            }
            return
        } else {
            // The analysis start is backdated by the first interval. For example, an 850 ms
            // interval sets the start to now minus 850.
            if (getRrIntervals().size == 1) analysisStartedAtEpochMs = now - packet.intervalMs
            val windowIntervals = getRrIntervals().takeLast(12.coerceAtMost(getRrIntervals().size))
            val windowClassifications =
                getRrClassifications().takeLast(12.coerceAtMost(getRrIntervals().size))
            val accepted = HrvAnalyzer.acceptedIntervals(
                windowIntervals,
                windowClassifications
            ).takeLast(8)
            val rate = accepted.takeIf { it.isNotEmpty() }?.let { 60_000.0 / it.average() }
            val current = _liveScan.value
            _liveScan.value = current.copy(
                elapsedMs = now - recordingStartedAt,
                heartbeatEventCount = heartbeatEventCount,
                lastHeartbeatAtEpochMs = lastHeartbeatAtEpochMs,
                rrIntervalsMs = getRrIntervals().toList(),
                beatClassifications = getRrClassifications().toList(),
                averageHr = rate,
                // The first interval of a session starts a fresh physiological dynamics series.
                physiologicalDynamics = if (getRrIntervals().size == 1) emptyList() else current.physiologicalDynamics
            )
            // This reuses the reliability last computed from ECG packets, because device intervals
            // carry no quality measure.
            scheduleProvisionalAnalysis(current.reliabilityPercent)
        }
        if (rrCapture.complete) completeMeasurementAutomatically()
    }

}
