/*
 * Holds the installed version string alongside the version reported as available.
 */
package com.nortatra.biomatrixscan.update

data class AppUpdate(
    val installedVersion: String,
    val availableVersion: String
)
