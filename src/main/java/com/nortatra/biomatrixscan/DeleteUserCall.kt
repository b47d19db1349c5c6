/*
 * Deletes the cloud copies of several measurements in one batch call. The active device token, or
 * null, is sent once for the whole batch, and each reference carries its own delete token.
 */
package com.nortatra.biomatrixscan

import com.nortatra.biomatrixscan.cloud.CloudDeleteReference
import com.nortatra.biomatrixscan.data.local.MeasurementEntity

internal suspend fun BioMatrixViewModel.deleteUserCall(
    cloudCandidates: List<MeasurementEntity>
) {
    val activeActivation = _cloudUiState.value.activation
    // Every candidate is checked before anything is sent, so one candidate without authority makes
    // the whole call throw.
    cloudCandidates.forEach { measurement ->
        val hasUsableAuthority =
            activeActivation?.id == measurement.cloudCenterId ||
                !measurement.cloudDeleteToken.isNullOrBlank()

        require(hasUsableAuthority)
    }

    // An empty list passes the checks and still reaches deleteBatch, with no references.
    cloudApiClient.deleteBatch(
        deviceToken = activeActivation?.deviceToken,
        references = cloudCandidates.map { measurement ->
            CloudDeleteReference(
                cloudId = requireNotNull(measurement.cloudId),
                deleteToken = measurement.cloudDeleteToken
            )
        }
    )
}
