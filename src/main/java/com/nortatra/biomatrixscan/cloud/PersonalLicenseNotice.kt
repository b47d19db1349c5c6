/*
 * Closed set of license outcomes: an activation with the holder's name and expiry, a deactivation,
 * or a failure of a given kind.
 */
package com.nortatra.biomatrixscan.cloud

sealed interface PersonalLicenseNotice {
    data class Activated(
        val fullName: String,
        val expiresAtEpochMs: Long,
    ) : PersonalLicenseNotice

    data object Deactivated : PersonalLicenseNotice

    data class Failure(
        val kind: PersonalLicenseErrorKind,
    ) : PersonalLicenseNotice
}
