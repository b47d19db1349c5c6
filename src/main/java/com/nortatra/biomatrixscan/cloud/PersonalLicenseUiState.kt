/*
 * Combines the current license activation, the running operation and the latest notice; each
 * defaults to null.
 */
package com.nortatra.biomatrixscan.cloud

data class PersonalLicenseUiState(
    val activation: PersonalLicenseActivation? = null,
    val operation: PersonalLicenseOperation? = null,
    val notice: PersonalLicenseNotice? = null,
)
