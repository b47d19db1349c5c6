/*
 * Bundles a cloud record's id and delete token with the local user and measurement entities built
 * from it.
 */
package com.nortatra.biomatrixscan.cloud

import com.nortatra.biomatrixscan.data.local.MeasurementEntity
import com.nortatra.biomatrixscan.data.local.UserEntity

data class ImportedCloudResult(
    val cloudId: String,
    val deleteToken: String,
    val user: UserEntity,
    val measurement: MeasurementEntity,
)
