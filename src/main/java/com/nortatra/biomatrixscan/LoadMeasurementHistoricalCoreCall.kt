/*
 * Returns a measurement's core indices by delegating to persistedCoreOrAnalyze, passing the
 * calendar age through unchanged.
 */
package com.nortatra.biomatrixscan

import com.nortatra.biomatrixscan.data.local.MeasurementEntity
import com.nortatra.biomatrixscan.data.local.persistedCoreOrAnalyze
import com.nortatra.biomatrixscan.signal.CoreIndices

internal suspend fun loadMeasurementHistoricalCoreCall(
    measurement: MeasurementEntity,
    calendarAge: Int
): CoreIndices = measurement.persistedCoreOrAnalyze(calendarAge)
