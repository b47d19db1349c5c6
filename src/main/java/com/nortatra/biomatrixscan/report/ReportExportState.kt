/*
 * Export progress states, where Failure may carry the thrown cause or null.
 */
package com.nortatra.biomatrixscan.report

sealed interface ReportExportState {
    data object Idle : ReportExportState
    data object Generating : ReportExportState
    data object Success : ReportExportState
    data class Failure(val cause: Throwable? = null) : ReportExportState
}
