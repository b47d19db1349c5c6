package com.nortatra.biomatrixscan

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.nortatra.biomatrixscan.cloud.CloudNotice
import com.nortatra.biomatrixscan.cloud.CloudOperation
import com.nortatra.biomatrixscan.cloud.CloudUiState
import com.nortatra.biomatrixscan.cloud.PersonalLicenseErrorKind
import com.nortatra.biomatrixscan.cloud.PersonalLicenseNotice
import com.nortatra.biomatrixscan.cloud.PersonalLicenseOperation
import com.nortatra.biomatrixscan.cloud.PersonalLicenseUiState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow

class BioMatrixViewModel(application: Application) : AndroidViewModel(application) {
    internal val appPreferences = AppPreferences(application)

    internal val _cloudUiState = MutableStateFlow(CloudUiState())
    private val _personalLicenseUiState = MutableStateFlow(PersonalLicenseUiState())
    private var personalLicenseValidationJob: Job? = null

    companion object

    /**
     * Does nothing without a stored activation. An expired one is wiped from preferences and
     * state; otherwise at most one background validation is started.
     */
    private fun refreshPersonalLicenseActivation() {
        val current = _personalLicenseUiState.value
        val activation = current.activation ?: return
        val now = System.currentTimeMillis()
        if (!activation.isValidAt(now)) {
            appPreferences.clearPersonalLicenseActivation()
            _personalLicenseUiState.value = PersonalLicenseUiState(
                notice = PersonalLicenseNotice.Failure(PersonalLicenseErrorKind.Expired)
            )
            return
        }
        // Skips validation while another licence operation or an earlier validation job is still
        // running, so results never race each other.
        if (current.operation != null || personalLicenseValidationJob?.isActive == true) return

        personalLicenseValidationJob = viewModelScope.launch {
            runCatching {
                withContext(Dispatchers.IO) { validatePersonalLicenseRemotely(activation) }
            }.onSuccess { refreshed ->
                // Ignore the result if the licence was replaced while validating
                val stateBeforeSave = _personalLicenseUiState.value
                if (stateBeforeSave.activation?.deviceToken != activation.deviceToken) return@onSuccess
                appPreferences.savePersonalLicenseActivation(refreshed)
                _personalLicenseUiState.value = stateBeforeSave.copy(activation = refreshed)
                // Refreshing the personal licence also resets the wellness-center state, matching
                // activation, which keeps only one of the two active.
                _cloudUiState.value = CloudUiState()
            }.onFailure { error ->
                handlePersonalLicenseValidationFailure(error, activation.deviceToken)
            }
        }
    }

    fun activateWellnessCenter(code: String) {
        // Blank codes never reach the network, and no request starts unless startCloudOperation
        // accepts the Activating state.
        if (code.isBlank() || !startCloudOperation(CloudOperation.Activating)) return
        viewModelScope.launch {
            runCatching {
                withContext(Dispatchers.IO) { activateWellnessCenterRemotely(code) }
            }.onSuccess { activation ->
                appPreferences.saveWellnessCenterActivation(activation)
                // A wellness-center activation replaces any personal licence shown in the UI.
                _personalLicenseUiState.value = PersonalLicenseUiState()
                _cloudUiState.value = CloudUiState(
                    activation,
                    true,
                    notice = CloudNotice.Activated(activation.name)
                )
            }.onFailure { error ->
                finishCloudFailure(error)
            }
        }
    }

    fun activatePersonalLicense(code: String) {
        if (code.isBlank() || !startPersonalLicenseOperation(PersonalLicenseOperation.Activating)) return
        viewModelScope.launch {
            runCatching {
                withContext(Dispatchers.IO) { activatePersonalLicenseRemotely(code) }
            }.onSuccess { activation ->
                appPreferences.savePersonalLicenseActivation(activation)
                // The reverse also holds: activating a personal licence clears the wellness-center
                // state.
                _cloudUiState.value = CloudUiState()
                _personalLicenseUiState.value = PersonalLicenseUiState(
                    activation = activation,
                    notice = PersonalLicenseNotice.Activated(
                        activation.fullName,
                        activation.expiresAtEpochMs
                    )
                )
            }.onFailure { error ->
                finishPersonalLicenseFailure(error)
            }
        }
    }

    fun deactivateWellnessCenter() {
        // Checked before starting the operation, so a missing activation never leaves a
        // Deactivating state behind.
        val activation = _cloudUiState.value.activation ?: return
        if (!startCloudOperation(CloudOperation.Deactivating)) return
        viewModelScope.launch {
            runCatching {
                withContext(Dispatchers.IO) { deactivateWellnessCenterRemotely(activation) }
            }.onSuccess {
                // Local activation is cleared only after the remote deactivation succeeds; on
                // failure it stays stored.
                appPreferences.clearWellnessCenterActivation()
                _cloudUiState.value = CloudUiState(notice = CloudNotice.Deactivated)
            }.onFailure { error ->
                finishCloudFailure(error)
            }
        }
    }

}
