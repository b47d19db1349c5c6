package com.nortatra.biomatrixscan.cloud

/**
 * The licence check of measurement: a wellness center activation, or a personal licence still
 * valid at now.
 */
fun isMeasurementAuthorized(
    center: WellnessCenterActivation?,
    license: PersonalLicenseActivation?,
    now: Long,
): Boolean = center != null || license?.isValidAt(now) == true
