/*
 * Asks the cloud client to deactivate an activation, identified only by its device token.
 */
package com.nortatra.biomatrixscan

import com.nortatra.biomatrixscan.cloud.WellnessCenterActivation

internal suspend fun BioMatrixViewModel.deactivateWellnessCenterCall(
    activation: WellnessCenterActivation
) {
    cloudApiClient.deactivate(activation.deviceToken)
}
