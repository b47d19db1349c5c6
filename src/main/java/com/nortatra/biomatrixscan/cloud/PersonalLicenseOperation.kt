/*
 * License action in progress; PersonalLicenseUiState stores null when none is running.
 */
package com.nortatra.biomatrixscan.cloud

enum class PersonalLicenseOperation {
    Activating,
    Deactivating,
}
