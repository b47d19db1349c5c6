package com.nortatra.biomatrixscan

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.nortatra.biomatrixscan.cloud.CloudApiException
import com.nortatra.biomatrixscan.cloud.CloudErrorKind
import com.nortatra.biomatrixscan.cloud.CloudNotice
import com.nortatra.biomatrixscan.cloud.CloudOperation
import com.nortatra.biomatrixscan.cloud.CloudUiState
import com.nortatra.biomatrixscan.cloud.PersonalLicenseErrorKind
import com.nortatra.biomatrixscan.cloud.PersonalLicenseNotice
import com.nortatra.biomatrixscan.cloud.PersonalLicenseOperation
import com.nortatra.biomatrixscan.cloud.PersonalLicenseUiState
import com.nortatra.biomatrixscan.device.BleEcgClient
import com.nortatra.biomatrixscan.device.CoherenceState
import kotlinx.coroutines.flow.MutableStateFlow

class BioMatrixViewModel(application: Application) : AndroidViewModel(application) {

    companion object

    private val _liveScan = MutableStateFlow(LiveScanState())
    private val _cloudUiState = MutableStateFlow(CloudUiState())
    private val _personalLicenseUiState = MutableStateFlow(PersonalLicenseUiState())
    private lateinit var appPreferences: AppPreferences
    private lateinit var bleClient: BleEcgClient
    private var recordingStartedAt: Long = 0L
    private var notificationCount: Int = 0
    private var validPacketCount: Int = 0
    private var receivedByteCount: Long = 0L
    private var legacyStatusDetected: Boolean = false
    private var lastVisibleStateAtEpochMs: Long = 0L
    private var lastDataAtEpochMs: Long? = null

    /**
     * The counter rises for every packet, including those whose update is throttled, so the next
     * published state carries the full count.
     */
    private fun acceptUnavailableEcgPacket() {
        validPacketCount += 1
        val now = System.currentTimeMillis()
        val current = _liveScan.value
        // Throttle repeated updates while the source is already shown as unavailable.
        if (now - lastVisibleStateAtEpochMs < 80L &&
            current.ecgSourceAvailable == false
        ) return
        // Only published updates restart the 80 ms window: packets at 0, 50 and 90 ms publish at 0
        // and 90.
        lastVisibleStateAtEpochMs = now
        _liveScan.value = current.copy(
            elapsedMs = now - recordingStartedAt,
            notificationCount = notificationCount,
            receivedByteCount = receivedByteCount,
            validPacketCount = validPacketCount,
            lastDataAtEpochMs = lastDataAtEpochMs,
            legacyStatusDetected = legacyStatusDetected,
            coherenceState = CoherenceState.Initializing,
            ecgSourceAvailable = false
        )
    }

    private fun startCloudOperation(operation: CloudOperation): Boolean {
        val state = _cloudUiState.value
        // Cloud and personal-license operations exclude each other: returns false and changes
        // nothing while either is running. Starting clears the previous notice.
        if (state.operation == null && _personalLicenseUiState.value.operation == null) {
            _cloudUiState.value = state.copy(operation = operation, notice = null)
            return true
        }
        return false
    }

    private fun startPersonalLicenseOperation(operation: PersonalLicenseOperation): Boolean {
        val state = _personalLicenseUiState.value
        // Same mutual exclusion as startCloudOperation, checked from the personal-license side.
        if (state.operation == null && _cloudUiState.value.operation == null) {
            _personalLicenseUiState.value = state.copy(operation = operation, notice = null)
            return true
        }
        return false
    }

    /**
     * Leaves the notice untouched so a result set earlier stays visible.
     */
    private fun finishCloudOperation() {
        _cloudUiState.value = _cloudUiState.value.copy(operation = null)
    }

    private fun finishCloudFailure(error: Throwable) {
        // Branch order matters: the errorCode match wins over any status code, status 0 maps to
        // Network, and any other CloudApiException falls back to Server.
        val kind = when {
            error is CloudApiException && error.errorCode == "invalid_activation_code" ->
                CloudErrorKind.InvalidActivationCode
            error is CloudApiException && error.statusCode == 401 ->
                CloudErrorKind.Unauthorized
            error is CloudApiException && error.statusCode == 404 ->
                CloudErrorKind.NotFound
            error is CloudApiException && error.statusCode == 422 ->
                CloudErrorKind.InvalidData
            error is CloudApiException && error.statusCode == 0 ->
                CloudErrorKind.Network
            error is CloudApiException ->
                CloudErrorKind.Server
            error is IllegalArgumentException || error is IllegalStateException ->
                CloudErrorKind.InvalidData
            else -> CloudErrorKind.Server
        }
        // A 401 while activated drops the stored activation and resets the whole state to
        // defaults, so no activation or operation survives; the return skips the generic failure
        // notice.
        if (kind == CloudErrorKind.Unauthorized && _cloudUiState.value.activation != null) {
            appPreferences.clearWellnessCenterActivation()
            _cloudUiState.value = CloudUiState(notice = CloudNotice.Deactivated)
            return
        }
        _cloudUiState.value = _cloudUiState.value.copy(
            operation = null,
            notice = CloudNotice.Failure(kind)
        )
    }

    private fun finishPersonalLicenseFailure(error: Throwable) {
        _personalLicenseUiState.value = _personalLicenseUiState.value.copy(
            operation = null,
            notice = PersonalLicenseNotice.Failure(
                personalLicenseErrorKind(error)
            )
        )
    }

    private fun personalLicenseErrorKind(error: Throwable): PersonalLicenseErrorKind =
        when {
            // Error codes are checked before status codes, so a 403 carrying "license_expired"
            // yields Expired rather than Unauthorized.
            error is CloudApiException && error.errorCode == "invalid_activation_code" ->
                PersonalLicenseErrorKind.InvalidActivationCode
            error is CloudApiException && error.errorCode == "activation_code_used" ->
                PersonalLicenseErrorKind.ActivationCodeUsed
            error is CloudApiException && error.errorCode == "license_expired" ->
                PersonalLicenseErrorKind.Expired
            error is CloudApiException && error.statusCode in setOf(401, 403) ->
                PersonalLicenseErrorKind.Unauthorized
            error is CloudApiException && error.statusCode == 422 ->
                PersonalLicenseErrorKind.InvalidData
            error is CloudApiException && error.statusCode == 0 ->
                PersonalLicenseErrorKind.Network
            error is CloudApiException -> PersonalLicenseErrorKind.Server
            error is IllegalArgumentException || error is IllegalStateException ->
                PersonalLicenseErrorKind.InvalidData
            else -> PersonalLicenseErrorKind.Server
        }

    private fun handleActivationValidationFailure(
        error: Throwable,
        deviceToken: String
    ) {
        // Treats both 401 and 403 as revoked, unlike finishCloudFailure, which deactivates on 401
        // only.
        val unauthorized =
            error is CloudApiException && error.statusCode in setOf(401, 403)
        val current = _cloudUiState.value
        // Acts only if the failed token is still the current activation, so a late failure for a
        // replaced activation cannot wipe the newer one.
        if (unauthorized && current.activation?.deviceToken == deviceToken) {
            appPreferences.clearWellnessCenterActivation()
            _cloudUiState.value = CloudUiState(notice = CloudNotice.Deactivated)
        }
    }

    private fun handlePersonalLicenseValidationFailure(
        error: Throwable,
        deviceToken: String
    ) {
        val unauthorized =
            error is CloudApiException && error.statusCode in setOf(401, 403)
        val current = _personalLicenseUiState.value
        if (unauthorized && current.activation?.deviceToken == deviceToken) {
            appPreferences.clearPersonalLicenseActivation()
            // Resets to a default state but keeps the mapped failure as the notice instead of a
            // deactivation notice.
            _personalLicenseUiState.value = PersonalLicenseUiState(
                notice = PersonalLicenseNotice.Failure(
                    personalLicenseErrorKind(error)
                )
            )
        }
    }

    override fun onCleared() {
        bleClient.disconnect()
        super.onCleared()
    }
}
