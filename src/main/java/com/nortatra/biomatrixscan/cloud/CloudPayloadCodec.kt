/*
 * Converts between the local user and measurement entities and the JSON exchanged with the cloud.
 * encode turns a user, a measurement and two binary blobs into a schema-versioned JSON string,
 * with every byte array carried as standard Base64 text. decode reads a server response that wraps
 * that same payload with a cloud id and a delete token, and rebuilds both entities from it. The
 * two directions share every key name, so renaming a key on one side means renaming it on the
 * other. Every check is a require or a strict JSON getter, so bad input ends in an exception and
 * never in a partly filled result.
 */
package com.nortatra.biomatrixscan.cloud

import com.nortatra.biomatrixscan.data.local.MeasurementEntity
import com.nortatra.biomatrixscan.data.local.UserEntity
import java.util.Base64
import org.json.JSONObject

object CloudPayloadCodec {
    /**
     * Written into every payload and compared for exact equality on decode, so decode rejects a
     * payload carrying any other number.
     */
    const val SCHEMA_VERSION = 1
    /**
     * Exact decoded byte length decode demands of the RR interval blob; encode does not check it.
     */
    private const val EXPECTED_RECORD_RR_COUNT = 598
    /**
     * Decoded byte length the classification blob must have whenever it is not empty.
     */
    private const val EXPECTED_CLASSIFICATION_COUNT = 299

    /**
     * Returns the payload as JSON text. It throws IllegalArgumentException when a precondition
     * fails or when measurementJson meets a null derived index, and org.json throws JSONException
     * for a NaN or infinite double.
     */
    fun encode(
        user: UserEntity,
        measurement: MeasurementEntity,
        reportSnapshot: ByteArray,
        forecastValues: ByteArray,
        versionName: String,
        versionCode: Int
    ): String {
        // Both UUIDs come back on decode as cloudUuid and cloudRecordUuid and identify the record
        // across uploads, so blank ones are refused before anything is built.
        require(user.cloudUuid.isNotBlank())
        require(measurement.cloudRecordUuid.isNotBlank())
        // Empty blobs would encode to empty strings, so they are refused here instead of being
        // sent.
        require(reportSnapshot.isNotEmpty())
        require(forecastValues.isNotEmpty())
        // The user and the measurement are nested objects, while the UUIDs and the two report
        // blobs sit at the top level of the payload, which is where decode looks for them.
        return JSONObject()
            .put("schema_version", SCHEMA_VERSION)
            .put("client_result_uuid", measurement.cloudRecordUuid)
            .put("client_user_uuid", user.cloudUuid)
            .put("app", JSONObject().put("version_name", versionName).put("version_code", versionCode))
            .put("user", JSONObject()
                .put("full_name", user.fullName)
                .put("birth_year", user.birthYear)
                .put("birth_month", user.birthMonth)
                .put("birth_day", user.birthDay)
                .put("gender", user.gender)
                .put("email", user.email)
                .put("telephone", user.telephone)
                .put("notes", user.notes)
                .put("created_at_epoch_ms", user.createdAtEpochMs))
            .put("measurement", measurementJson(measurement))
            .put("report_snapshot_base64", reportSnapshot.toBase64())
            .put("daily_forecast_values_base64", forecastValues.toBase64())
            .toString()
    }

    /**
     * Expects cloud_id, delete_token and payload at the top level of the response. centerId does
     * not come from the response and is stored on the measurement as given.
     */
    fun decode(response: JSONObject, centerId: String): ImportedCloudResult {
        val cloudId = response.getString("cloud_id")
        // The id must be exactly six ASCII digits and stays text. For example, "004217" passes
        // with its leading zeros kept, while "4217" or "0042170" throw.
        require(Regex("""\d{6}""").matches(cloudId))
        val deleteToken = response.getString("delete_token")
        val payload = response.getJSONObject("payload")
        // A payload written under any other schema number is rejected before any user or
        // measurement field is read.
        require(payload.getInt("schema_version") == SCHEMA_VERSION)
        val userJson = payload.getJSONObject("user")
        val m = payload.getJSONObject("measurement")
        val user = UserEntity(
            fullName = userJson.getString("full_name"),
            birthYear = userJson.getInt("birth_year"),
            birthMonth = userJson.getInt("birth_month"),
            birthDay = userJson.getInt("birth_day"),
            gender = userJson.getString("gender"),
            email = userJson.getString("email"),
            telephone = userJson.getString("telephone"),
            notes = userJson.getString("notes"),
            createdAtEpochMs = userJson.getLong("created_at_epoch_ms"),
            cloudUuid = payload.getString("client_user_uuid")
        )
        // fromBase64 throws IllegalArgumentException on text that is not standard Base64, so a
        // malformed blob fails here just as a failed require would.
        val rr = m.getString("rr_intervals_base64").fromBase64()
        val classifications = m.getString("rr_classifications_base64").fromBase64()
        // The lengths are decoded bytes, not characters. For example, 598 bytes arrive as 800
        // Base64 characters. An empty classification blob is accepted, and encode sends one when
        // the measurement's array is empty.
        require(rr.size == EXPECTED_RECORD_RR_COUNT)
        require(classifications.isEmpty() || classifications.size == EXPECTED_CLASSIFICATION_COUNT)
        // Fields not carried in the payload are passed positionally as zero / empty values.
        val measurement = MeasurementEntity(
            0L,
            0L,
            startedAtEpochMs = m.getLong("started_at_epoch_ms"),
            durationMs = m.getLong("duration_ms"),
            sampleRateHz = m.getInt("sample_rate_hz"),
            rawEcg = m.getString("raw_ecg_base64").fromBase64(),
            0,
            ByteArray(0),
            physiologicalDynamics = m.getString("physiological_dynamics_base64").fromBase64(),
            rrIntervals = rr,
            rrClassifications = classifications,
            totalRr = m.getInt("total_rr"),
            acceptedRr = m.getInt("accepted_rr"),
            heartRateBpm = m.getDouble("heart_rate_bpm"),
            meanRrMs = m.getDouble("mean_rr_ms"),
            minRrMs = m.getDouble("min_rr_ms"),
            maxRrMs = m.getDouble("max_rr_ms"),
            sdnnMs = m.getDouble("sdnn_ms"),
            rmssdMs = m.getDouble("rmssd_ms"),
            pnn50Percent = m.getDouble("pnn50_percent"),
            modeMs = m.getDouble("mode_ms"),
            amplitudeOfModePercent = m.getDouble("amplitude_of_mode_percent"),
            variationRangeMs = m.getDouble("variation_range_ms"),
            vegetativeBalanceIndex = m.getDouble("vegetative_balance_index"),
            vegetativeHeartRhythmIndex = m.getDouble("vegetative_heart_rhythm_index"),
            regulationAdequacyIndicator = m.getDouble("regulation_adequacy_indicator"),
            tensionIndex = m.getDouble("tension_index"),
            vlfPower = m.getDouble("vlf_power"),
            lfPower = m.getDouble("lf_power"),
            hfPower = m.getDouble("hf_power"),
            totalPower = m.getDouble("total_power"),
            lfHfRatio = m.getDouble("lf_hf_ratio"),
            transportQualityPercent = m.getDouble("transport_quality_percent"),
            reliabilityPercent = m.getDouble("reliability_percent"),
            vri = m.getDouble("vri"),
            nri = m.getDouble("nri"),
            fsi = m.getDouble("fsi"),
            psi = m.getDouble("psi"),
            api = m.getDouble("api"),
            biologicalAge = m.getInt("biological_age"),
            cloudRecordUuid = payload.getString("client_result_uuid"),
            cloudId = cloudId,
            cloudDeleteToken = deleteToken,
            cloudCenterId = centerId,
            cloudUploadedAtEpochMs = System.currentTimeMillis(),
            reportSnapshot = payload.getString("report_snapshot_base64").fromBase64(),
            dailyForecastValues = payload.getString("daily_forecast_values_base64").fromBase64()
        )
        // The raw ECG is checked on the built entity. It must be non-empty with an even byte
        // count, so 4 bytes pass and 3 bytes throw.
        require(measurement.rawEcg.isNotEmpty() && measurement.rawEcg.size % 2 == 0)
        // cloudId and deleteToken are returned on their own and also inside the measurement. The
        // upload timestamp stored there is this device's clock at decode time, not a value from
        // the response.
        return ImportedCloudResult(cloudId, deleteToken, user, measurement)
    }

    /**
     * Writes each metric under the snake_case key that decode reads back by the same name. The
     * indices vri, nri, fsi, psi and api, and also biologicalAge, go through requireNotNull, so a
     * measurement lacking any of them cannot be encoded.
     */
    private fun measurementJson(measurement: MeasurementEntity): JSONObject {
        return JSONObject()
            .put("started_at_epoch_ms", measurement.startedAtEpochMs)
            .put("duration_ms", measurement.durationMs)
            .put("sample_rate_hz", measurement.sampleRateHz)
            .put("raw_ecg_base64", measurement.rawEcg.toBase64())
            .put("physiological_dynamics_base64", measurement.physiologicalDynamics.toBase64())
            .put("rr_intervals_base64", measurement.rrIntervals.toBase64())
            .put("rr_classifications_base64", measurement.rrClassifications.toBase64())
            .put("total_rr", measurement.totalRr)
            .put("accepted_rr", measurement.acceptedRr)
            .put("heart_rate_bpm", measurement.heartRateBpm)
            .put("mean_rr_ms", measurement.meanRrMs)
            .put("min_rr_ms", measurement.minRrMs)
            .put("max_rr_ms", measurement.maxRrMs)
            .put("sdnn_ms", measurement.sdnnMs)
            .put("rmssd_ms", measurement.rmssdMs)
            .put("pnn50_percent", measurement.pnn50Percent)
            .put("mode_ms", measurement.modeMs)
            .put("amplitude_of_mode_percent", measurement.amplitudeOfModePercent)
            .put("variation_range_ms", measurement.variationRangeMs)
            .put("vegetative_balance_index", measurement.vegetativeBalanceIndex)
            .put("vegetative_heart_rhythm_index", measurement.vegetativeHeartRhythmIndex)
            .put("regulation_adequacy_indicator", measurement.regulationAdequacyIndicator)
            .put("tension_index", measurement.tensionIndex)
            .put("vlf_power", measurement.vlfPower)
            .put("lf_power", measurement.lfPower)
            .put("hf_power", measurement.hfPower)
            .put("total_power", measurement.totalPower)
            .put("lf_hf_ratio", measurement.lfHfRatio)
            .put("transport_quality_percent", measurement.transportQualityPercent)
            .put("reliability_percent", measurement.reliabilityPercent)
            .put("vri", requireNotNull(measurement.vri))
            .put("nri", requireNotNull(measurement.nri))
            .put("fsi", requireNotNull(measurement.fsi))
            .put("psi", requireNotNull(measurement.psi))
            .put("api", requireNotNull(measurement.api))
            .put("biological_age", requireNotNull(measurement.biologicalAge))
    }

    /**
     * Uses the standard alphabet with padding and no line breaks, which is the form fromBase64
     * accepts.
     */
    private fun ByteArray.toBase64(): String {
        return Base64.getEncoder().encodeToString(this)
    }

    /**
     * Uses the basic decoder, which rejects URL-safe characters and embedded line breaks with
     * IllegalArgumentException.
     */
    private fun String.fromBase64(): ByteArray {
        return Base64.getDecoder().decode(this)
    }
}
