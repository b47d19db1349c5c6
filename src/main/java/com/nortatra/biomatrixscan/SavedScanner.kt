package com.nortatra.biomatrixscan

/** The scanner the app reconnects to, as AppPreferences stores it. */
data class SavedScanner(
    val name: String,
    val address: String,
)
