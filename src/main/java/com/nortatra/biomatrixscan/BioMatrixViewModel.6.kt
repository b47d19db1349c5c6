package com.nortatra.biomatrixscan

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.nortatra.biomatrixscan.cloud.CloudNotice
import com.nortatra.biomatrixscan.cloud.CloudOperation
import com.nortatra.biomatrixscan.cloud.CloudUiState
import com.nortatra.biomatrixscan.cloud.PersonalLicenseNotice
import com.nortatra.biomatrixscan.cloud.PersonalLicenseOperation
import com.nortatra.biomatrixscan.cloud.PersonalLicenseUiState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow

class BioMatrixViewModel(application: Application) : AndroidViewModel(application) {

    private val appPreferences = AppPreferences(application.applicationContext)
    private val _cloudUiState = MutableStateFlow(
        CloudUiState(
            activation = appPreferences.getCloudActivation(),
            modeEnabled = appPreferences.isCloudModeEnabled()
        )
    )
    private val _personalLicenseUiState = MutableStateFlow(
        PersonalLicenseUiState(
            activation = appPreferences.getPersonalLicenseActivation()
        )
    )

    fun deactivatePersonalLicense() {
        // Without a stored activation there is nothing to deactivate, so no operation starts.
        val activation = _personalLicenseUiState.value.activation ?: return
        if (!startPersonalLicenseOperation(PersonalLicenseOperation.Deactivating)) return

        viewModelScope.launch {
            runCatching {
                withContext(Dispatchers.IO) {
                    CloudRemoteClient.deactivatePersonalLicense(activation)
                }
                // The result is discarded, so success carries no value.
                Unit
            }.onSuccess {
                // The stored activation is cleared before the UI state, so state rebuilt from
                // preferences will not bring it back.
                appPreferences.clearPersonalLicenseActivation()
                // This replaces the whole state rather than copying it, so the activation and the
                // running operation are both cleared.
                _personalLicenseUiState.value = PersonalLicenseUiState(
                    notice = PersonalLicenseNotice.Deactivated
                )
            }.onFailure { exception ->
                finishPersonalLicenseFailure(exception)
            }
        }
    }

    fun uploadMeasurementToCloud(measurementId: Long) {
        // Negative IDs return before any cloud state is read.
        if (measurementId < 0) return
        val state = _cloudUiState.value
        val activation = state.activation ?: return
        if (!state.modeEnabled || !startCloudOperation(CloudOperation.Uploading)) return

        viewModelScope.launch {
            runCatching {
                withContext(Dispatchers.IO) {
                    // Only the first component of the result is used, as the report number.
                    CloudRemoteClient.uploadMeasurement(measurementId, activation)
                }
            }.onSuccess { (reportNumber, _) ->
                _cloudUiState.value = _cloudUiState.value.copy(
                    operation = null,
                    notice = CloudNotice.Uploaded(reportNumber)
                )
            }.onFailure { exception ->
                finishCloudFailure(exception)
            }
        }
    }

    fun restoreMeasurementFromCloud(cloudId: String) {
        // Non-digits are stripped first, so "12-34 56" becomes "123456"; only exactly six digits
        // are sent.
        val normalizedId = cloudId.filter { it.isDigit() }
        val state = _cloudUiState.value
        val activation = state.activation ?: return
        // Short-circuit order matters: the operation is started only after mode and ID checks
        // pass, so a rejected request never changes the operation state.
        if (!state.modeEnabled || normalizedId.length != 6 || !startCloudOperation(CloudOperation.Retrieving)) return

        viewModelScope.launch {
            runCatching {
                withContext(Dispatchers.IO) {
                    CloudRemoteClient.restoreMeasurement(activation, normalizedId)
                }
            }.onSuccess { restoredMeasurementId ->
                _cloudUiState.value = _cloudUiState.value.copy(
                    operation = null,
                    notice = CloudNotice.Restored(normalizedId, restoredMeasurementId)
                )
            }.onFailure { exception ->
                finishCloudFailure(exception)
            }
        }
    }

}
