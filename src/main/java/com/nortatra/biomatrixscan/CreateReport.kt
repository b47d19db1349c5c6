/*
 * Builds a PDF report for one measurement, along with a daily forecast history. That history holds
 * one FSI point per comparison record of the measurement's owner.
 */
package com.nortatra.biomatrixscan

import android.content.Context

import com.nortatra.biomatrixscan.data.local.ageAt
import com.nortatra.biomatrixscan.data.local.persistedCoreOrAnalyze
import com.nortatra.biomatrixscan.report.ReportPdfExporter
import com.nortatra.biomatrixscan.ui.DailyForecastObservation

import java.io.File

internal suspend fun BioMatrixViewModel.createReport(measurementId: Long, context: Context): File {
    // A missing measurement or user throws IllegalStateException before any PDF work starts.
    val measurement = dao.getMeasurement(measurementId) ?: error("Measurement not found")
    val user = dao.getUser(measurement.userId) ?: error("User not found")
    val dailyForecastHistory = dao.getMeasurementComparisonsForUser(user.id).map { comparison ->
        val subjectAge = user.ageAt(comparison.startedAtEpochMs)
        DailyForecastObservation(
            comparison.startedAtEpochMs,
            comparison.persistedCoreOrAnalyze(subjectAge).fsi.toDouble(),
        )
    }
    return ReportPdfExporter.create(
        context,
        user,
        measurement,
        dailyForecastHistory,
    )
}
