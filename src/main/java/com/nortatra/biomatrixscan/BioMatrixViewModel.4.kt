package com.nortatra.biomatrixscan

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.nortatra.biomatrixscan.cloud.CloudOperation
import com.nortatra.biomatrixscan.cloud.CloudUiState
import com.nortatra.biomatrixscan.data.local.UserEntity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow

class BioMatrixViewModel(application: Application) : AndroidViewModel(application) {
    companion object

    private var activeSession: MeasurementSession? = null
    private var wellnessCenterValidationJob: Job? = null
    private val dao = BioMatrixDatabase.getInstance(application).dao()
    private val appPreferences = AppPreferences(application)
    private val _cloudUiState = MutableStateFlow(
        CloudUiState(
            activation = appPreferences.getWellnessCenterActivation(System.currentTimeMillis()),
            modeEnabled = appPreferences.isWellnessCenterModeEnabled()
        )
    )
    private val _activationClock: MutableStateFlow<Long> = MutableStateFlow(System.currentTimeMillis())
    private val pendingUserDeletions = mutableSetOf<Long>()

    fun saveUser(user: UserEntity) {
        // Whitespace-only names are dropped; others are stored trimmed.
        val normalizedName = user.fullName.trim()
        if (normalizedName.isEmpty()) {
            return
        }
        viewModelScope.launch {
            dao.upsertUser(user.copy(fullName = normalizedName))
        }
    }

    fun deleteUser(user: UserEntity) {
        // Refuses a user whose measurement session is active, and a second delete while one is
        // still pending, because add returns false for an id already in the set.
        if (activeSession?.userId == user.id || !pendingUserDeletions.add(user.id)) return
        viewModelScope.launch {
            try {
                // A session may have started between the guard above and this coroutine running.
                if (activeSession?.userId == user.id) return@launch
                val measurements = dao.getMeasurementsForUser(user.id)
                val cloudMeasurements = measurements.filter { it.cloudId != null }
                if (cloudMeasurements.isNotEmpty()) {
                    // Cloud copies are removed first; the local user is kept if that fails.
                    if (!startCloudOperation(CloudOperation.Deleting)) return@launch
                    val deletion = runCatching {
                        withContext(Dispatchers.IO) {
                            deleteCloudMeasurements(cloudMeasurements)
                        }
                    }
                    deletion.exceptionOrNull()?.let { error ->
                        finishCloudFailure(error)
                        return@launch
                    }
                    finishCloudOperation()
                }
                // Checked again after the cloud calls suspend, since a session for this user may
                // have started meanwhile.
                if (activeSession?.userId == user.id) return@launch
                dao.deleteUser(user)
            } finally {
                // Runs on every early return and failure, so the id is always released and a later
                // delete can retry.
                pendingUserDeletions.remove(user.id)
            }
        }
    }

    fun setWellnessCenterMode(enabled: Boolean) {
        // Mode can be enabled only while an activation exists; disabling is always accepted.
        val effective = _cloudUiState.value.activation != null && enabled
        appPreferences.setWellnessCenterModeEnabled(effective)
        _cloudUiState.value = _cloudUiState.value.copy(modeEnabled = effective)
    }

    fun refreshActivations() {
        _activationClock.value = System.currentTimeMillis()
        refreshWellnessCenterActivation()
        refreshPersonalLicenseActivation()
    }

    fun refreshWellnessCenterActivation() {
        val state = _cloudUiState.value
        val activation = state.activation ?: return
        // Keeps at most one validation in flight and never overlaps a running cloud operation.
        if (state.operation != null || wellnessCenterValidationJob?.isActive == true) return
        wellnessCenterValidationJob = viewModelScope.launch {
            runCatching {
                withContext(Dispatchers.IO) {
                    CloudSyncManager.revalidateWellnessCenter(getApplication(), activation)
                }
            }.onSuccess { refreshed ->
                val latest = _cloudUiState.value
                // Apply the result only while the same activation is still installed.
                if (latest.activation?.deviceToken == activation.deviceToken) {
                    // Uses the current modeEnabled, not the value captured before the call, so a
                    // toggle made meanwhile is kept.
                    appPreferences.saveWellnessCenterActivation(refreshed, latest.modeEnabled)
                    _cloudUiState.value = latest.copy(activation = refreshed)
                }
            }.onFailure { error ->
                handleActivationValidationFailure(error, activation.deviceToken)
            }
        }
    }

}
