/*
 * Immutable cloud state; null fields mean no activation, operation or notice yet.
 */
package com.nortatra.biomatrixscan.cloud

data class CloudUiState(
    val activation: WellnessCenterActivation? = null,
    val modeEnabled: Boolean = false,
    val operation: CloudOperation? = null,
    val notice: CloudNotice? = null,
)
