/*
 * Enumerates the failure causes carried by a personal license failure notice.
 */
package com.nortatra.biomatrixscan.cloud

enum class PersonalLicenseErrorKind {
    InvalidActivationCode,
    ActivationCodeUsed,
    Expired,
    Unauthorized,
    InvalidData,
    Network,
    Server,
}
