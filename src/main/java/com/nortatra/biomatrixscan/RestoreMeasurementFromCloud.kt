/*
 * Restores a cloud measurement locally and returns its local row id, reusing an existing
 * measurement or user row instead of inserting a duplicate.
 */
package com.nortatra.biomatrixscan

import com.nortatra.biomatrixscan.cloud.WellnessCenterActivation

internal suspend fun BioMatrixViewModel.restoreMeasurementFromCloud(
    activation: WellnessCenterActivation,
    normalizedId: String,
): Long {
    // Already restored: return the local id without calling the cloud.
    dao.getMeasurementByCloudId(activation.id, normalizedId)?.let { return it.id }
    val result = cloudApiClient.retrieve(activation.deviceToken, activation.id, normalizedId)
    // Reuse the local user with this cloud UUID, else insert the downloaded one.
    val userId = dao.getUserByCloudUuid(result.user.cloudUuid)?.id ?: dao.insertUser(result.user)
    // Link the restored measurement to the local user
    val measurement = result.measurement.copy(
        userId = userId,
    )
    return dao.insertMeasurement(measurement)
}
