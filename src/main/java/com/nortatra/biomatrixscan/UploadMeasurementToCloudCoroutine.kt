/*
 * Uploads a stored measurement to a wellness center and returns its cloud id together with the
 * upload receipt. Before uploading it fills in any missing stored data (user cloud uuid, report
 * snapshot, forecast, core indices, record uuid) and saves the row, so the payload matches what is
 * kept locally. After the upload it stores the receipt fields on the row. Lookups that fail throw
 * through error(), and the caller reports those as failures.
 */
package com.nortatra.biomatrixscan

import com.nortatra.biomatrixscan.cloud.CloudPayloadCodec
import com.nortatra.biomatrixscan.cloud.CloudUploadReceipt
import com.nortatra.biomatrixscan.cloud.WellnessCenterActivation
import com.nortatra.biomatrixscan.data.local.MeasurementEntity
import com.nortatra.biomatrixscan.data.local.ReportSnapshotCodec
import com.nortatra.biomatrixscan.data.local.ageAt
import com.nortatra.biomatrixscan.data.local.persistedCoreOrAnalyze
import com.nortatra.biomatrixscan.data.local.toHrvResult
import com.nortatra.biomatrixscan.signal.ReportAnalyzer
import com.nortatra.biomatrixscan.ui.DailyForecastAnalyzer
import com.nortatra.biomatrixscan.ui.DailyForecastObservation

import java.util.UUID

suspend fun BioMatrixViewModel.uploadMeasurementToCloudCoroutine(
    measurementId: Long,
    activation: WellnessCenterActivation,
): Pair<String?, CloudUploadReceipt?> {
    var measurement: MeasurementEntity = dao.getMeasurement(measurementId)
        ?: error("Measurement not found")
    // Already uploaded: the stored cloud id is returned with no receipt, and no network call is
    // made.
    if (measurement.cloudId != null) return measurement.cloudId to null

    // Backfill the user's cloud identity when it is missing.
    var user = dao.getUser(measurement.userId) ?: error("User not found")
    if (user.cloudUuid.isBlank()) {
        user = user.copy(cloudUuid = java.util.UUID.randomUUID().toString())
        dao.updateUser(user)
    }

    val age = user.ageAt(measurement.startedAtEpochMs)
    val currentAnalysis = ReportAnalyzer.analyze(measurement.toHrvResult(), age)
    // A stored snapshot is preferred. Otherwise a fresh analysis is used, with persisted core
    // indices and biological age kept where they exist.
    val snapshot = ReportSnapshotCodec.decodeAnalysis(measurement.reportSnapshot)
        ?: currentAnalysis.copy(
            core = measurement.persistedCoreOrAnalyze(
                age,
                currentAnalysis,
            ),
            biologicalAge = measurement.biologicalAge ?: currentAnalysis.biologicalAge,
        )
    // Existing snapshot bytes are uploaded as stored. They are re-encoded only when empty.
    val reportBytes = measurement.reportSnapshot.takeIf { it.isNotEmpty() }
        ?: ReportSnapshotCodec.encodeAnalysis(snapshot)
    val forecast = ReportSnapshotCodec.decodeForecast(measurement.dailyForecastValues)
        ?: DailyForecastAnalyzer.calculate(
            snapshot.core.fsi.toDouble(),
            measurement.startedAtEpochMs,
            dao.getMeasurementComparisonsForUser(user.id).map { earlier ->
                val earlierUser = user
                DailyForecastObservation(
                    earlier.startedAtEpochMs,
                    earlier.persistedCoreOrAnalyze(earlierUser.ageAt(earlier.startedAtEpochMs)).fsi.toDouble(),
                )
            },
        )
    val forecastBytes = measurement.dailyForecastValues.takeIf { it.isNotEmpty() }
        ?: ReportSnapshotCodec.encodeForecast(forecast)

    val cloudRecordUuid = measurement.cloudRecordUuid.ifBlank {
        java.util.UUID.randomUUID().toString()
    }
    // Only null indices and biological age are filled in. Values that were already stored stay
    // unchanged.
    measurement = measurement.copy(
        vri = measurement.vri ?: snapshot.core.vri.toDouble(),
        nri = measurement.nri ?: snapshot.core.nri.toDouble(),
        fsi = measurement.fsi ?: snapshot.core.fsi.toDouble(),
        psi = measurement.psi ?: snapshot.core.psi.toDouble(),
        api = measurement.api ?: snapshot.core.api.toDouble(),
        biologicalAge = measurement.biologicalAge ?: snapshot.biologicalAge,
        cloudRecordUuid = cloudRecordUuid,
        reportSnapshot = reportBytes,
        dailyForecastValues = forecastBytes,
    )
    // Saved before uploading, so the filled-in data survives even if the upload throws.
    dao.updateMeasurement(measurement)

    val payload = CloudPayloadCodec.encode(
        user,
        measurement,
        reportBytes,
        forecastBytes,
        "3.1",
        6,
    )
    val receipt = cloudApiClient.upload(activation.deviceToken, payload)
    measurement = measurement.copy(
        cloudId = receipt.cloudId,
        cloudDeleteToken = receipt.deleteToken,
        cloudCenterId = activation.id,
        cloudUploadedAtEpochMs = receipt.uploadedAtEpochMs,
    )
    // A second update records the receipt, so a later upload request returns early through the
    // cloud id check.
    dao.updateMeasurement(measurement)
    return receipt.cloudId to receipt
}
