/*
 * Requests personal license activation from the cloud client, sending the access code, the stored
 * device id and a fixed literal.
 */
package com.nortatra.biomatrixscan

import com.nortatra.biomatrixscan.cloud.PersonalLicenseActivation

internal fun BioMatrixViewModel.requestPersonalLicenseActivation(
    accessCode: String,
): PersonalLicenseActivation =
    cloudApiClient.activatePersonalLicense(
        accessCode,
        appPreferences.deviceId(),
        "3.1",
    )
