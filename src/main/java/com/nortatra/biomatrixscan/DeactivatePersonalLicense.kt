/*
 * Asks the cloud client to deactivate a personal license by the activation's device token.
 */
package com.nortatra.biomatrixscan

import com.nortatra.biomatrixscan.cloud.PersonalLicenseActivation

internal fun BioMatrixViewModel.deactivatePersonalLicense(
    activation: PersonalLicenseActivation,
) {
    cloudApiClient.deactivatePersonalLicense(activation.deviceToken)
}
