package com.nortatra.biomatrixscan

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.nortatra.biomatrixscan.cloud.CloudOperation
import com.nortatra.biomatrixscan.cloud.CloudUiState
import com.nortatra.biomatrixscan.cloud.PersonalLicenseUiState
import com.nortatra.biomatrixscan.cloud.isMeasurementAuthorized
import com.nortatra.biomatrixscan.data.local.ageAt
import com.nortatra.biomatrixscan.device.BleConnectionState
import com.nortatra.biomatrixscan.device.BleEcgClient
import com.nortatra.biomatrixscan.device.BleEcgProtocol
import com.nortatra.biomatrixscan.signal.RPeakDetector
import com.nortatra.biomatrixscan.signal.RrCaptureWindow
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class BioMatrixViewModel(application: Application) : AndroidViewModel(application) {
    private val dao = BioMatrixDatabase.get(application).dao()
    private val bleClient = BleEcgClient(application, viewModelScope)
    private val parser = BleEcgProtocol.Parser()
    private val detector = RPeakDetector()
    private val _selectedUserId = MutableStateFlow<Long?>(null)
    /**
     * Eager sharing keeps users.value current; until the first emission it is empty, so
     * startMeasurement returns without starting.
     */
    private val users = dao.observeUsers().stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())
    val connection: StateFlow<BleConnectionState> = bleClient.state

    private val _liveScan = MutableStateFlow(LiveScanState())

    private val allSamples = ArrayList<Short>()
    private val calibrationSamples = ArrayList<Short>()
    private val rrCapture = RrCaptureWindow()
    private val scanHeartbeatCounter = ScanHeartbeatCounter()
    private var calibrationSampleRateHz = 250
    private var calibrationReceivedSampleCount = 0L
    private var lastCalibrationEvaluationSampleCount = 0L
    private var calibrationJob: Job? = null

    private var lastSequence: Int? = null
    private var expectedPackets = 0L
    private var receivedPackets = 0L
    private var cleanSamples = 0L
    private var receivedSamples = 0L
    private var nextSessionToken = 0L
    private var latestSessionToken = 0L
    private var activeSession: MeasurementSession? = null
    private var saving = false
    private var stopJob: Job? = null
    private var saveJob: Job? = null
    private var provisionalJob: Job? = null
    private var lastProvisionalRrCount = 0
    private var recordingStartedAt = 0L

    private var startCommandRetries = 0
    private var validPacketCount = 0
    internal var notificationCount = 0
    internal var receivedByteCount = 0L
    internal var lastDataAtEpochMs: Long? = null
    internal var legacyStatusDetected = false
    private var heartbeatEventCount = 0
    private var lastHeartbeatAtEpochMs: Long? = null
    private var lastVisibleStateAtEpochMs = 0L
    private var detectorSampleRateHz = 250
    private var analysisSampleStartIndex = 0
    private var analysisStartedAtEpochMs = 0L
    private var timerJob: Job? = null

    private val _cloudUiState = MutableStateFlow(CloudUiState())
    private val _personalLicenseUiState = MutableStateFlow(PersonalLicenseUiState())
    // Users whose deletion is still in progress.
    private val pendingUserDeletions = mutableSetOf<Long>()
    private val pendingMeasurementDeletions = mutableSetOf<Long>()

    fun deleteMeasurement(measurementId: Long) {
        // The set keeps a second call for the same id from starting a parallel deletion while the
        // first is still running; the finally block frees the id on every exit path.
        if (!pendingMeasurementDeletions.add(measurementId)) return
        viewModelScope.launch {
        try {
        // An id with no stored measurement ends silently, and the pending mark is still cleared.
        val measurement = dao.getMeasurement(measurementId) ?: return@launch
        val cloudId = measurement.cloudId
        if (cloudId != null) {
            if (!startCloudOperation(CloudOperation.Deleting)) return@launch
            runCatching { withContext(Dispatchers.IO) { deleteCloudMeasurement(measurement, cloudId) } }
                .onFailure {
                    finishCloudFailure(it)
                    return@launch
                }
            finishCloudOperation()
        }
        // The local row is removed only when there was no cloud copy or the cloud deletion
        // succeeded; a refused or failed cloud operation leaves it in place.
        dao.deleteMeasurement(measurement)
        } finally {
            pendingMeasurementDeletions.remove(measurementId)
        }
        }
    }

    /**
     * Only the notice is cleared; every other cloud field is kept.
     */
    fun consumeCloudNotice() {
        _cloudUiState.value = _cloudUiState.value.copy(
            notice = null,
        )
    }

    fun consumePersonalLicenseNotice() {
        _personalLicenseUiState.value = _personalLicenseUiState.value.copy(
            notice = null,
        )
    }

    fun startMeasurement() {
        val userId = _selectedUserId.value ?: return
        val user = users.value.firstOrNull { it.id == userId } ?: return
        // Start only with a valid activation, a ready device and no session in progress.
        if (!isMeasurementAuthorized(
                _cloudUiState.value.activation,
                _personalLicenseUiState.value.activation,
                System.currentTimeMillis(),
            ) ||
            connection.value !is BleConnectionState.Ready ||
            _liveScan.value.isRecording ||
            saving ||
            activeSession != null ||
            pendingUserDeletions.contains(userId)
        ) return
        // Each start gets a new token, and the timer below captures it, so an abort from this loop
        // names this session and not a later one.
        val token = nextSessionToken + 1
        nextSessionToken = token
        latestSessionToken = token
        val startedAt = System.currentTimeMillis()
        activeSession = MeasurementSession(token, userId, startedAt, user.ageAt(startedAt))
        // All per-session buffers, counters and jobs are reset before the start command is
        // written, so data arriving for this session never mixes with the previous one.
        stopJob?.cancel(); saveJob?.cancel(); allSamples.clear(); calibrationSamples.clear(); rrCapture.reset(); scanHeartbeatCounter.reset()
        // Detector and calibration begin at 250 Hz until a rate is learned from the stream.
        parser.reset(); detector.reset(250); recordingStartedAt = activeSession?.startedAtEpochMs ?: System.currentTimeMillis()
        lastSequence = null; expectedPackets = 0; receivedPackets = 0; cleanSamples = 0
        receivedSamples = 0; saving = false; lastProvisionalRrCount = 0; calibrationReceivedSampleCount = 0; lastCalibrationEvaluationSampleCount = 0; startCommandRetries = 0; calibrationSampleRateHz = 250; calibrationJob?.cancel(); provisionalJob?.cancel(); lastVisibleStateAtEpochMs = 0
        validPacketCount = 0; notificationCount = 0; receivedByteCount = 0; lastDataAtEpochMs = null; legacyStatusDetected = false; heartbeatEventCount = 0; lastHeartbeatAtEpochMs = null; detectorSampleRateHz = 250; analysisSampleStartIndex = 0; analysisStartedAtEpochMs = 0
        _liveScan.value = LiveScanState(
            isRecording = true,
            isCalibrating = true,
            selectedUserId = userId,
            startedAtEpochMs = recordingStartedAt,
            sampleRateHz = 250,
        )
        val written = bleClient.write(BleEcgProtocol.startCommand())
        // A failed first write is recorded as false; a later retry only ever sets this to true.
        _liveScan.value = _liveScan.value.copy(startCommandSent = written)
        // Only one timer loop runs at a time; it ends once recording is no longer flagged.
        timerJob?.cancel()
        timerJob = viewModelScope.launch {
            while (_liveScan.value.isRecording) {
                delay(250L)
                val elapsed = System.currentTimeMillis() - recordingStartedAt
                // With no valid packet yet, the start command is resent at elapsed 2 s, 4 s and 6
                // s (retries 1, 2 and 3); the abort check below then fires on the first tick at or
                // after 8 s.
                if (_liveScan.value.validPacketCount == 0 &&
                    // Resend the start command every 2 s, at most three times.
                    startCommandRetries < 3 &&
                    elapsed >= (startCommandRetries + 1) * 2_000L
                ) {
                    startCommandRetries += 1
                    if (bleClient.write(BleEcgProtocol.startCommand()))
                        _liveScan.value = _liveScan.value.copy(startCommandSent = true)
                }
                if (_liveScan.value.validPacketCount == 0 &&
                    startCommandRetries >= 3 &&
                    elapsed >= 8_000L
                ) {
                    // No data after all retries: give up on this session.
                    abortMeasurement(token)
                    bleClient.disconnect()
                    break
                }
                // Counters updated outside this loop reach the UI state here, once every 250 ms.
                _liveScan.value = _liveScan.value.copy(
                    elapsedMs = elapsed,
                    notificationCount = notificationCount,
                    receivedBytes = receivedByteCount,
                    lastDataAtEpochMs = lastDataAtEpochMs,
                    legacyStatusDetected = legacyStatusDetected,
                )
            }
        }
    }

    /**
     * Stops started from outside count as manual stops.
     */
    fun stopMeasurement() = stopMeasurement(MeasurementStopReason.Manual)
    private fun completeMeasurementAutomatically() = stopMeasurement(
        MeasurementStopReason.AutomaticTargetReached
    )

}
