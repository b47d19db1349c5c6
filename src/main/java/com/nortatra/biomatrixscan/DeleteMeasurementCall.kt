/*
 * Deletes one measurement's cloud copy. It sends the active device token only when the active
 * activation's id matches the measurement's cloud center id, together with any stored delete
 * token.
 */
package com.nortatra.biomatrixscan

import com.nortatra.biomatrixscan.cloud.CloudDeleteReference
import com.nortatra.biomatrixscan.data.local.MeasurementEntity

internal suspend fun BioMatrixViewModel.deleteMeasurementCall(
    cloudId: String,
    measurement: MeasurementEntity
) {
    val activeToken = _cloudUiState.value.activation
        ?.takeIf { it.id == measurement.cloudCenterId }
        ?.deviceToken

    // Throws IllegalArgumentException before any network call when neither a matching token nor a
    // non-blank delete token exists.
    require(
        activeToken != null ||
            !measurement.cloudDeleteToken.isNullOrBlank()
    )

    cloudApiClient.delete(
        deviceToken = activeToken,
        reference = CloudDeleteReference(
            cloudId = cloudId,
            deleteToken = measurement.cloudDeleteToken
        )
    )
}
