/*
 * Builds PDF names for single and comparison reports around a sanitized client name.
 */
package com.nortatra.biomatrixscan.report

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

import kotlin.text.Regex

/**
 * The US locale keeps the yyyyMMdd-HHmmss stamp in ASCII digits whatever the device locale.
 */
private val reportTimestampFormatter: DateTimeFormatter =
    DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss", Locale.US)
private val invalidFileNameCharacters = Regex("""[<>:"/\\|?*\p{Cntrl}]""")
private val repeatedWhitespace = Regex("""\s+""")

fun singleReportFileName(
    clientName: String,
    measuredAtEpochMs: Long,
    zoneId: ZoneId = ZoneId.systemDefault(),
): String {
    val timestamp = Instant.ofEpochMilli(measuredAtEpochMs)
        .atZone(zoneId)
        .format(reportTimestampFormatter)
    return "BMS-${safeReportClientName(clientName)}-$timestamp.pdf"
}

fun comparisonReportFileName(clientName: String): String =
    "BMS-${safeReportClientName(clientName)}-ResultComparison.pdf"

/**
 * Barred and control characters become underscores and whitespace runs become one space. Leading
 * and trailing spaces and dots are then removed, so "..." ends up empty and falls back to Client.
 */
private fun safeReportClientName(value: String): String =
    invalidFileNameCharacters
        .replace(value, "_")
        .replace(repeatedWhitespace, " ")
        .trim(' ', '.')
        .ifEmpty { "Client" }
