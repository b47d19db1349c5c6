/*
 * Re-validates a personal license activation through the cloud API client and returns the
 * activation the client gives back.
 */
package com.nortatra.biomatrixscan

import com.nortatra.biomatrixscan.cloud.PersonalLicenseActivation

internal suspend fun BioMatrixViewModel.refreshPersonalLicenseActivation(activation: PersonalLicenseActivation): PersonalLicenseActivation =
    cloudApiClient.validatePersonalLicense(activation)
