package com.nortatra.biomatrixscan

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.nortatra.biomatrixscan.data.local.BioMatrixDao
import com.nortatra.biomatrixscan.data.local.MeasurementCodec
import com.nortatra.biomatrixscan.data.local.ReportSnapshotCodec
import com.nortatra.biomatrixscan.data.local.ageAt
import com.nortatra.biomatrixscan.data.local.toHrvResult
import com.nortatra.biomatrixscan.device.BleEcgClient
import com.nortatra.biomatrixscan.device.BleEcgProtocol
import com.nortatra.biomatrixscan.device.CoherenceState
import com.nortatra.biomatrixscan.report.ReportExportState
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class BioMatrixViewModel(application: Application) : AndroidViewModel(application) {
    private val dao: BioMatrixDao
    private val bleClient: BleEcgClient
    private val _selectedUserId: MutableStateFlow<Long>
    private val _liveScan: MutableStateFlow<LiveScanState>
    private val _reportExportState: MutableStateFlow<ReportExportState>
    private var latestSessionToken = 0L
    private var stopJob: Job? = null
    private var saving = false
    private var activeSession: MeasurementSession? = null

    private fun stopMeasurement(reason: MeasurementStopReason) {
        val current = _liveScan.value
        // A second stop while already stopped or while saving does nothing.
        if (!current.isRecording || saving) return
        val session = activeSession ?: return
        // Captured before finishMeasurement so the delayed resends compare against this session
        // only.
        val token = session.token
        bleClient.write(BleEcgProtocol.stopCommand())
        finishMeasurement(reason)
        // Resend the stop command while the same session stays stopped, then disconnect.
        stopJob?.cancel()
        stopJob =
            viewModelScope.launch {
                // Three resends 120 ms apart, then 200 ms more, put the disconnect about 560 ms
                // after the first stop command.
                repeat(3) {
                    delay(120L)
                    // Stops resending once a newer session has taken the token or recording has
                    // resumed, so a late stop command never hits the next session.
                    if (latestSessionToken != token || _liveScan.value.isRecording) return@launch
                    bleClient.write(BleEcgProtocol.stopCommand())
                }
                delay(200L)
                if (latestSessionToken == token && !_liveScan.value.isRecording) {
                    bleClient.disconnect()
                }
            }
    }

    fun clearCompletedMeasurement() {
        _liveScan.value = LiveScanState()
    }

    fun loadMeasurement(
        id: Long,
        onLoaded: () -> Unit = {},
    ) {
        if (_liveScan.value.isRecording || saving || activeSession != null) return
        viewModelScope.launch {
            // Each suspension point can let a recording start, so the guard is repeated after
            // every await; a loaded measurement must never overwrite a live scan.
            if (_liveScan.value.isRecording || saving || activeSession != null) return@launch
            val measurement = dao.getMeasurement(id) ?: return@launch
            if (_liveScan.value.isRecording || saving || activeSession != null) return@launch
            val beats = MeasurementCodec.decodeRr(measurement.rrIntervals).toList()
            val markers = MeasurementCodec.decodeRrClassifications(measurement.rrClassifications).toList()
            val stored = MeasurementCodec.decodeDynamics(measurement.physiologicalDynamics)
            val dynamics =
                if (stored.physiological.isEmpty()) {
                    withContext(Dispatchers.Default) {
                        loadMeasurementDynamics(beats, measurement, markers)
                    }
                } else {
                    stored.physiological
                }
            // The user's age at the moment the measurement was captured.
            val birthUser = dao.getUser(measurement.userId)
            // Falls back to 35 when the user record is gone or no age can be derived.
            val ageAtCapture = birthUser?.ageAt(measurement.startedAtEpochMs) ?: 35
            val indices =
                withContext(Dispatchers.Default) {
                    computeHistoricalCore(measurement, ageAtCapture)
                }
            // Final check right before publishing, after the last background computation.
            if (_liveScan.value.isRecording || saving || activeSession != null) return@launch
            _selectedUserId.value = measurement.userId
            _liveScan.value =
                LiveScanState(
                    userId = measurement.userId,
                    startedAtEpochMs = measurement.startedAtEpochMs,
                    durationMs = measurement.durationMs,
                    sampleRateHz = measurement.sampleRateHz,
                    coherenceState = stored.coherence.lastOrNull()?.state ?: CoherenceState.Initializing,
                    ecgTrail = MeasurementCodec.decodeSamples(measurement.rawEcg),
                    streamWarningVisible = true,
                    rrIntervals = beats,
                    rrClassifications = markers,
                    heartRateBpm = measurement.heartRateBpm,
                    reliabilityPercent = measurement.reliabilityPercent,
                    coreIndices = ProvisionalIndices(
                        vri = indices.vri,
                        nri = indices.nri,
                        fsi = indices.fsi,
                        psi = indices.psi,
                        api = indices.api,
                    ),
                    coherenceDynamics = stored.coherence,
                    finalDynamics = dynamics,
                    hrvResult = measurement.toHrvResult(),
                    savedMeasurementId = measurement.id,
                    biologicalAge = measurement.biologicalAge,
                    reportAnalysis = ReportSnapshotCodec.decodeAnalysis(measurement.reportSnapshot),
                    dailyForecastData = ReportSnapshotCodec.decodeForecast(measurement.dailyForecastValues),
                )
            // Called only when the state was replaced; not when the measurement is missing or a
            // recording began meanwhile.
            onLoaded()
        }
    }

    fun createReport(
        context: Context,
        onReady: (File) -> Unit,
    ) {
        // Reports exist only for saved measurements.
        val measurementId = _liveScan.value.savedMeasurementId ?: return
        // A request made while a report is still generating is ignored.
        if (_reportExportState.value == ReportExportState.Generating) return
        viewModelScope.launch {
            _reportExportState.value = ReportExportState.Generating
            // Any failure ends up in the export state instead of propagating, and onReady is then
            // skipped.
            runCatching {
                withContext(Dispatchers.IO) {
                    createReportFile(this@BioMatrixViewModel, measurementId, context)
                }
            }.onSuccess { report ->
                _reportExportState.value = ReportExportState.Success
                onReady(report)
            }.onFailure { exception ->
                _reportExportState.value = ReportExportState.Failure(exception)
            }
        }
    }

    companion object
}
