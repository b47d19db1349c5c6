package com.nortatra.biomatrixscan.cloud

data class PersonalLicenseActivation(
    val id: String,
    val fullName: String,
    val activatedAtEpochMs: Long,
    val expiresAtEpochMs: Long,
    val deviceToken: String,
) {
    // A lifetime license expires at the last millisecond of year 9999 (UTC).
    val isLifetime: Boolean
        get() = expiresAtEpochMs == 253_402_300_799_999L

    /**
     * The comparison is strict, so expiry 1000 is valid at 999 but already invalid at 1000.
     */
    fun isValidAt(epochMs: Long): Boolean =
        expiresAtEpochMs > epochMs
}
