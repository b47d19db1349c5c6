/*
 * Decides whether a measurement is authorized by passing the wellness-center activation, the
 * personal-license activation and the current time to isMeasurementAuthorized.
 */
package com.nortatra.biomatrixscan

import com.nortatra.biomatrixscan.cloud.CloudUiState
import com.nortatra.biomatrixscan.cloud.PersonalLicenseUiState
import com.nortatra.biomatrixscan.cloud.isMeasurementAuthorized

internal suspend fun BioMatrixViewModel.measurementAuthorized(
    cloudState: CloudUiState,
    personalLicenseState: PersonalLicenseUiState,
    now: Long,
): Boolean =
    isMeasurementAuthorized(
        cloudState.activation,
        personalLicenseState.activation,
        now,
    )
