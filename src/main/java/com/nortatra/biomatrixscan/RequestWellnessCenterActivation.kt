/*
 * Sends the access code, the stored device id and a fixed literal to the cloud client's wellness
 * center activate call.
 */
package com.nortatra.biomatrixscan

import com.nortatra.biomatrixscan.cloud.WellnessCenterActivation

internal fun BioMatrixViewModel.requestWellnessCenterActivation(
    accessCode: String,
): WellnessCenterActivation =
    cloudApiClient.activate(
        accessCode,
        appPreferences.deviceId(),
        "3.1",
    )
