/*
 * Seeds a SQLite database with a fixed example user and two example measurements read from an
 * encoded asset stream. The stream is MIME Base64 text wrapping gzip-compressed JSON, which is
 * decoded, checked strictly against an expected shape, and then inserted as rows. The list of
 * measurement column names drives the key check, the order of the bound values and the generated
 * INSERT statement, so these three must stay in step.
 */
package com.nortatra.biomatrixscan.data.local

import androidx.sqlite.db.SupportSQLiteDatabase

import java.io.BufferedReader
import java.io.ByteArrayInputStream
import java.io.InputStream
import java.io.InputStreamReader
import java.util.Base64
import java.util.zip.GZIPInputStream

import org.json.JSONArray
import org.json.JSONObject

object FirstInstallExampleSeeder {
    /**
     * Serves as the example user's row id, as the userId of every seeded measurement, and as one
     * of the two measurement ids.
     */
    const val USER_ID = -1L
    const val ASSET = "example_journal.b64"

    /**
     * The MIME decoder accepts line breaks in the asset text. Every measurement row is built and
     * checked before the first execSQL, so a failed require or a bad JSON value throws before any
     * row is written.
     */
    fun seed(input: InputStream, database: SupportSQLiteDatabase) {
        val root = GZIPInputStream(ByteArrayInputStream(Base64.getMimeDecoder()
            .decode(input.bufferedReader().use {
                it.readText()
            }))).bufferedReader().use {
            JSONObject(it.readText())
        }
        // Only schema version 1 is accepted; any other value throws IllegalArgumentException.
        require(root.getInt("schemaVersion") == 1)
        val userJson = root.getJSONObject("user")
        // The user object must have exactly these five keys; email, telephone, notes and cloudUuid
        // are written as empty strings below.
        require(userJson.keys().asSequence()
            .toSet() == setOf("fullName", "birthYear", "birthMonth", "birthDay", "gender"))
        require(userJson.getString("fullName") == "Example User")
        // Exactly two measurements are accepted.
        val measurements = root.getJSONArray("measurements").also { require(it.length() == 2) }
        val fields = listOf(
            "id",
            "userId",
            "startedAtEpochMs",
            "durationMs",
            "sampleRateHz",
            "rawEcg",
            "physiologicalDynamics",
            "rrIntervals",
            "rrClassifications",
            "totalRr",
            "acceptedRr",
            "heartRateBpm",
            "meanRrMs",
            "minRrMs",
            "maxRrMs",
            "sdnnMs",
            "rmssdMs",
            "pnn50Percent",
            "modeMs",
            "amplitudeOfModePercent",
            "variationRangeMs",
            "vegetativeBalanceIndex",
            "vegetativeHeartRhythmIndex",
            "regulationAdequacyIndicator",
            "tensionIndex",
            "vlfPower",
            "lfPower",
            "hfPower",
            "totalPower",
            "lfHfRatio",
            "transportQualityPercent",
            "reliabilityPercent",
            "vri",
            "nri",
            "fsi",
            "psi",
            "api",
            "biologicalAge",
            "reportSnapshot",
            "dailyForecastValues",
        )
        // Gives the key set each measurement object must have: every column name except userId,
        // which comes from USER_ID instead.
        val expectedMeasurementKeys = fields.toSet() - setOf("userId") + setOf("id")
        val numericValues =
            measurements.mapObjects { json ->
                require(json.keys().asSequence().toSet() == expectedMeasurementKeys)
                // Both counts must be 299, which ties them to the blob size checks below.
                require(json.getInt("totalRr") == 299 && json.getInt("acceptedRr") == 299)
                // Values are placed in the same order as the fields list because the INSERT binds
                // them by position.
                arrayOf<Any?>(
                    json.getLong("id"),
                    USER_ID,
                    json.getLong("startedAtEpochMs"),
                    json.getLong("durationMs"),
                    json.getLong("sampleRateHz"),
                    json.blob("rawEcg"),
                    json.blob("physiologicalDynamics"),
                    json.blob("rrIntervals").also { require(it.size == 598) },
                    json.blob("rrClassifications").also { require(it.size == 299) },
                    json.getLong("totalRr"),
                    json.getLong("acceptedRr"),
                    json.getDouble("heartRateBpm"),
                    json.getDouble("meanRrMs"),
                    json.getDouble("minRrMs"),
                    json.getDouble("maxRrMs"),
                    json.getDouble("sdnnMs"),
                    json.getDouble("rmssdMs"),
                    json.getDouble("pnn50Percent"),
                    json.getDouble("modeMs"),
                    json.getDouble("amplitudeOfModePercent"),
                    json.getDouble("variationRangeMs"),
                    json.getDouble("vegetativeBalanceIndex"),
                    json.getDouble("vegetativeHeartRhythmIndex"),
                    json.getDouble("regulationAdequacyIndicator"),
                    json.getDouble("tensionIndex"),
                    json.getDouble("vlfPower"),
                    json.getDouble("lfPower"),
                    json.getDouble("hfPower"),
                    json.getDouble("totalPower"),
                    json.getDouble("lfHfRatio"),
                    json.getDouble("transportQualityPercent"),
                    json.getDouble("reliabilityPercent"),
                    json.optionalDouble("vri"),
                    json.optionalDouble("nri"),
                    json.optionalDouble("fsi"),
                    json.optionalDouble("psi"),
                    json.optionalDouble("api"),
                    json.optionalLong("biologicalAge"),
                    json.blob("reportSnapshot").also { require(it.isNotEmpty()) },
                    json.blob("dailyForecastValues"),
                ).also { require(it.size == fields.size) }
            }
        // Measurement ids must be exactly -1 and -2, which also means the two measurements cannot
        // share an id.
        require(numericValues.map { it[0] as Long }.toSet() == setOf(USER_ID, -2L))
        // The user's creation time is the earliest measurement start. For starts of 5000 and 3000
        // ms, it is 3000.
        val createdAt = numericValues.minOf { it[2] as Long }
        // The user row goes in first, before the measurements that refer to it.
        database.execSQL(
            "INSERT INTO users (id,fullName,birthYear,birthMonth,birthDay,gender,email,telephone,notes,createdAtEpochMs,cloudUuid) VALUES (?,?,?,?,?,?,?,?,?,?,?)",
            arrayOf(
                USER_ID,
                "Example User",
                userJson.getLong("birthYear"),
                userJson.getLong("birthMonth"),
                userJson.getLong("birthDay"),
                userJson.getString("gender"),
                "",
                "",
                "",
                createdAt,
                "",
            ))
        // Builds one placeholder for each column name, so with 40 names the VALUES clause holds 40
        // question marks.
        val insertSql =
            "INSERT INTO measurements (${fields.joinToString(",")}) VALUES (${
                fields.joinToString(
                    ","
                ) { "?" }
            })"
        numericValues.forEach { database.execSQL(insertSql, it) }
    }

    /**
     * Keeps the array order and throws if any element is not a JSON object.
     */
    private fun JSONArray.mapObjects(transform: (JSONObject) -> Array<Any?>) =
        List(length()) { transform(getJSONObject(it)) }

    /**
     * Uses the standard Base64 decoder, so line breaks or invalid characters in the value throw
     * IllegalArgumentException.
     */
    private fun JSONObject.blob(name: String): ByteArray =
        Base64.getDecoder().decode(getString(name))

    /**
     * isNull is true for a missing key as well as a JSON null, so both cases bind SQL NULL.
     */
    private fun JSONObject.optionalDouble(name: String): Double? =
        if (isNull(name)) null else getDouble(name)

    private fun JSONObject.optionalLong(name: String): Long? =
        if (isNull(name)) null else getLong(name)
}
