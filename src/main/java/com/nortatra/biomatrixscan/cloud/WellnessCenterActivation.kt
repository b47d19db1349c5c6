package com.nortatra.biomatrixscan.cloud

/** A wellness center account this device is activated for, with the device token the server issued. */
data class WellnessCenterActivation(
    val id: String,
    val name: String,
    val address: String,
    val telephone: String,
    val email: String,
    val deviceToken: String,
)
