package com.nortatra.biomatrixscan

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.nortatra.biomatrixscan.data.local.MeasurementComparisonProjection
import com.nortatra.biomatrixscan.data.local.ageAt
import com.nortatra.biomatrixscan.data.local.persistedCoreOrAnalyze
import com.nortatra.biomatrixscan.device.BleDeviceInfo
import com.nortatra.biomatrixscan.device.BleEcgClient
import com.nortatra.biomatrixscan.report.ReportExportState
import com.nortatra.biomatrixscan.signal.RrCaptureWindow
import com.nortatra.biomatrixscan.ui.DailyForecastObservation
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class BioMatrixViewModel(
    application: Application,
) : AndroidViewModel(application) {
    private val database = AppDatabase.get(application)
    private val dao = database.bioMatrixDao()
    private val appPreferences = AppPreferences(application)
    private val bleClient = BleEcgClient(application)
    private val _selectedUserId = MutableStateFlow<Long?>(null)
    private val devices = bleClient.devices
    private val _savedScanner =
        MutableStateFlow(appPreferences.savedScanner())
    private val _comparisonExportState =
        MutableStateFlow<ReportExportState>(ReportExportState.Idle)
    private val _comparisonMeasurements =
        MutableStateFlow<List<MeasurementComparisonProjection>>(emptyList())
    private val _comparisonReports =
        MutableStateFlow<ComparisonReportsState>(ComparisonReportsState.Idle)
    private val rrCapture = RrCaptureWindow()
    private var comparisonExportToken = 0L
    private var comparisonReportRequestToken = 0L
    private var comparisonRequestToken = 0L

    @Suppress("unused")
    private fun getRrIntervals(): ArrayList<Int> = rrCapture.intervals

    @Suppress("unused")
    private fun getRrClassifications(): ArrayList<Int> = rrCapture.classifications

    fun hasBluetoothPermission(): Boolean = bleClient.hasRequiredPermissions()

    fun scanDevices() {
        bleClient.startScan()
    }

    fun stopDeviceScan() {
        bleClient.stopScan()
    }

    fun connect(device: BleDeviceInfo) {
        appPreferences.saveScanner(device.name, device.address)
        // Reread from preferences so the flow holds exactly what was stored.
        _savedScanner.value = appPreferences.savedScanner()
        bleClient.connect(device)
    }

    fun connectSavedScanner() {
        val scanner = _savedScanner.value ?: return
        val address = scanner.address ?: return
        // Connects only when the saved address is among the current scan results; otherwise
        // nothing happens.
        val device = devices.value.firstOrNull { it.address.equals(address, ignoreCase = true) }
        if (device != null) connect(device)
    }

    fun forgetSavedScanner() {
        // Disconnects before clearing the saved scanner.
        bleClient.disconnect()
        appPreferences.forgetScanner()
        _savedScanner.value = null
    }

    fun disconnect() {
        bleClient.disconnect()
    }

    fun selectUser(id: Long) {
        // Reselecting the current user keeps the loaded comparison state.
        if (_selectedUserId.value == id) return
        _selectedUserId.value = id
        // Bumping every token discards in-flight loads and exports for the previous user.
        comparisonRequestToken++
        comparisonReportRequestToken++
        comparisonExportToken++
        _comparisonMeasurements.value = emptyList()
        _comparisonReports.value = ComparisonReportsState.Idle
        _comparisonExportState.value = ReportExportState.Idle
    }

    fun prepareComparison(userId: Long?) {
        // Also invalidates report and export work, which depends on the measurement list being
        // replaced.
        val token = ++comparisonRequestToken
        comparisonReportRequestToken++
        comparisonExportToken++
        _comparisonExportState.value = ReportExportState.Idle
        _comparisonMeasurements.value = emptyList()
        _comparisonReports.value = ComparisonReportsState.Idle
        if (userId == null) return
        viewModelScope.launch {
            val measurements = dao.getMeasurementComparisonsForUser(userId)
            if (token == comparisonRequestToken) {
                _comparisonMeasurements.value = measurements
            }
        }
    }

    internal fun loadComparisonReports(
        userId: Long?,
        beforeId: Long?,
        afterId: Long?,
    ) {
        // A missing id or identical before/after ids clears the reports; bumping the token also
        // drops any load still running.
        if (userId == null || beforeId == null || afterId == null || beforeId == afterId) {
            comparisonReportRequestToken++
            _comparisonReports.value = ComparisonReportsState.Idle
            return
        }

        val current = _comparisonReports.value
        val alreadyCurrent = when (current) {
            is ComparisonReportsState.Loading ->
                current.beforeId == beforeId && current.afterId == afterId
            is ComparisonReportsState.Ready ->
                current.beforeId == beforeId && current.afterId == afterId
            else -> false
        }
        // A pair already loading or ready is not reloaded; a Failure for the same pair falls
        // through and retries.
        if (alreadyCurrent) return

        // Each launch captures its own token; a result is published only if no newer request,
        // reset or user change has bumped the counter since, so late results never overwrite newer
        // state.
        val token = ++comparisonReportRequestToken
        _comparisonReports.value = ComparisonReportsState.Loading(beforeId, afterId)
        viewModelScope.launch {
            // error() throws, so every not-found case ends in the onFailure branch.
            runCatching {
                val user = dao.getUser(userId) ?: error("User not found")
                val before = dao.getMeasurement(beforeId)
                    ?.takeIf { it.userId == userId }
                    ?: error("Before measurement not found")
                val after = dao.getMeasurement(afterId)
                    ?.takeIf { it.userId == userId }
                    ?: error("After measurement not found")
                val observations = dao.getMeasurementComparisonsForUser(userId).map { row ->
                    val age = user.ageAt(row.startedAtEpochMs)
                    DailyForecastObservation(
                        createdAtEpochMs = row.startedAtEpochMs,
                        fsi = row.persistedCoreOrAnalyze(age).fsi,
                    )
                }
                // Report building runs on the Default dispatcher to keep it off the main thread.
                withContext(Dispatchers.Default) {
                    buildComparisonReady(beforeId, afterId, user, before, observations, after)
                }
            }.onSuccess { ready ->
                if (token == comparisonReportRequestToken) {
                    _comparisonReports.value = ready
                }
            }.onFailure { throwable ->
                if (token == comparisonReportRequestToken) {
                    _comparisonReports.value = ComparisonReportsState.Failure(
                        beforeId = beforeId,
                        afterId = afterId,
                        throwable = throwable,
                    )
                }
            }
        }
    }

    companion object
}
