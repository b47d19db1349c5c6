/*
 * Re-validates a wellness center activation through the cloud API client, returning the client's
 * result unchanged.
 */
package com.nortatra.biomatrixscan

import com.nortatra.biomatrixscan.cloud.WellnessCenterActivation

internal suspend fun BioMatrixViewModel.refreshWellnessCenterActivation(activation: WellnessCenterActivation): WellnessCenterActivation =
    cloudApiClient.validateActivation(activation)
