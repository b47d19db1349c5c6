/*
 * Builds a side-by-side PDF comparing two measurements for one user, after loading the user and
 * both measurements from the DAO.
 */
package com.nortatra.biomatrixscan

import android.content.Context

import com.nortatra.biomatrixscan.report.SideBySideComparisonPdfExporter

import java.io.File

internal suspend fun BioMatrixViewModel.createComparisonReport(
    beforeId: Long,
    afterId: Long,
    userId: Long,
    context: Context,
): File {
    // Passing the same id twice throws IllegalArgumentException. Any missing row below throws
    // IllegalStateException through error().
    require(beforeId != afterId) { "Comparison measurements must be distinct" }
    val user = dao.getUser(userId) ?: error("User not found")
    val before = dao.getMeasurement(beforeId) ?: error("Before measurement not found")
    val after = dao.getMeasurement(afterId) ?: error("After measurement not found")
    return SideBySideComparisonPdfExporter.create(context, user, before, after)
}
