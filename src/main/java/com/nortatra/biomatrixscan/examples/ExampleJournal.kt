/*
 * Loads a bundled sample journal and turns it into the read models the screens consume. load reads
 * a Base64 text stream, decompresses it with GZIP, parses the JSON and builds one anonymous user
 * with USER_ID plus two measurements sorted by start time. The constructor then checks that exact
 * shape and throws if anything differs. From those two measurements the class derives, at
 * construction and in declaration order, the history summaries, forecast observations, comparison
 * projections and a per-id report map that itself reads forecastHistory. measurement, report and
 * liveState are lookups by id that throw for ids other than -1 and -2.
 */
package com.nortatra.biomatrixscan.examples

import com.nortatra.biomatrixscan.LiveScanState
import com.nortatra.biomatrixscan.ProvisionalIndices
import com.nortatra.biomatrixscan.data.local.MeasurementComparisonProjection
import com.nortatra.biomatrixscan.data.local.MeasurementEntity
import com.nortatra.biomatrixscan.data.local.MeasurementSummary
import com.nortatra.biomatrixscan.data.local.UserEntity
import com.nortatra.biomatrixscan.data.local.ageAt
import com.nortatra.biomatrixscan.data.local.persistedCoreOrAnalyze
import com.nortatra.biomatrixscan.report.MeasurementReportPresentation
import com.nortatra.biomatrixscan.ui.DailyForecastObservation

import java.io.ByteArrayInputStream
import java.io.InputStream
import java.util.Base64
import java.util.zip.GZIPInputStream

import org.json.JSONObject

class ExampleJournal(
    val user: UserEntity,
    val measurements: List<MeasurementEntity>,
) {
    // The example journal must describe an anonymous, local-only user with exactly two fixed measurements.
    init {
        // Each require throws IllegalArgumentException, so a journal that fails any check cannot
        // be constructed at all.
        require(user.id == USER_ID && user.email.isEmpty() && user.telephone.isEmpty() && user.notes.isEmpty())
        require(user.cloudUuid.isEmpty())
        // With the size fixed at 2, matching the set {-1, -2} also rules out duplicate ids.
        require(measurements.size == 2 && measurements.map { it.id }.toSet() == setOf(-1L, -2L))
        require(
            measurements.all {
                // The rrIntervals byte array length of 598 is twice the 299 interval count, and
                // every interval must be accepted; cloud fields must be unset and rawPpg empty.
                it.userId == USER_ID &&
                    it.totalRr == 299 &&
                    it.acceptedRr == 299 &&
                    it.rrIntervals.size == 598 &&
                    it.cloudRecordUuid.isEmpty() &&
                    it.cloudId == null &&
                    it.cloudDeleteToken == null &&
                    it.cloudCenterId == null &&
                    it.cloudUploadedAtEpochMs == null &&
                    it.rawPpg.isEmpty()
            }
        )
    }

    /**
     * Follows the order of measurements, which load sorts oldest first; fullName comes from the
     * user, not from the measurement.
     */
    val history: List<MeasurementSummary> = measurements.map {
        MeasurementSummary(
            id = it.id,
            userId = user.id,
            fullName = user.fullName,
            startedAtEpochMs = it.startedAtEpochMs,
            durationMs = it.durationMs,
            heartRateBpm = it.heartRateBpm,
            reliabilityPercent = it.reliabilityPercent,
            fsi = it.fsi,
        )
    }

    /**
     * Index values are obtained through persistedCoreOrAnalyze with the user's age at each
     * measurement's start, rather than read from the fsi column.
     */
    val forecastHistory: List<DailyForecastObservation> = measurements.map {
        DailyForecastObservation(
            measuredAtEpochMs = it.startedAtEpochMs,
            functionalCondition = it.persistedCoreOrAnalyze(user.ageAt(it.startedAtEpochMs)).fsi.toDouble(),
        )
    }

    /**
     * Field-for-field copy of each measurement, in the same order as history.
     */
    val comparisons: List<MeasurementComparisonProjection> = measurements.map {
        MeasurementComparisonProjection(
            id = it.id,
            userId = it.userId,
            startedAtEpochMs = it.startedAtEpochMs,
            durationMs = it.durationMs,
            rrIntervals = it.rrIntervals,
            totalRr = it.totalRr,
            acceptedRr = it.acceptedRr,
            heartRateBpm = it.heartRateBpm,
            meanRrMs = it.meanRrMs,
            minRrMs = it.minRrMs,
            maxRrMs = it.maxRrMs,
            sdnnMs = it.sdnnMs,
            rmssdMs = it.rmssdMs,
            pnn50Percent = it.pnn50Percent,
            modeMs = it.modeMs,
            amplitudeOfModePercent = it.amplitudeOfModePercent,
            variationRangeMs = it.variationRangeMs,
            vegetativeBalanceIndex = it.vegetativeBalanceIndex,
            vegetativeHeartRhythmIndex = it.vegetativeHeartRhythmIndex,
            regulationAdequacyIndicator = it.regulationAdequacyIndicator,
            tensionIndex = it.tensionIndex,
            vlfPower = it.vlfPower,
            lfPower = it.lfPower,
            hfPower = it.hfPower,
            totalPower = it.totalPower,
            lfHfRatio = it.lfHfRatio,
            reliabilityPercent = it.reliabilityPercent,
            vri = it.vri,
            nri = it.nri,
            fsi = it.fsi,
            psi = it.psi,
            api = it.api,
            biologicalAge = it.biologicalAge,
            reportSnapshot = it.reportSnapshot,
        )
    }

    /**
     * Must stay declared after forecastHistory: Kotlin initialises properties top to bottom, so
     * moving it up would pass an uninitialised list. Every report receives the full two-entry
     * forecastHistory, and all reports are built once, in the constructor.
     */
    private val reports: Map<Long, MeasurementReportPresentation> = measurements.associate { measurement ->
        measurement.id to MeasurementReportPresentation.fromSaved(
            user = user,
            measurement = measurement,
            forecastHistory = forecastHistory,
        )
    }

    /**
     * single throws NoSuchElementException when no measurement has this id.
     */
    fun measurement(id: Long): MeasurementEntity = measurements.single { it.id == id }

    /**
     * getValue throws NoSuchElementException for an id without a prebuilt report.
     */
    fun report(id: Long): MeasurementReportPresentation = reports.getValue(id)

    /**
     * Rebuilds a scan state as if the saved measurement had just finished: elapsedMs is the full
     * duration, and heart rate and reliability come from the entity. RR data, samples, dynamics
     * and indices come from the prebuilt report.
     */
    fun liveState(id: Long): LiveScanState {
        val measurement = measurement(id)
        val report = report(id)
        val core = report.analysis.core
        return LiveScanState(
            measurementUserId = user.id,
            startedAtEpochMs = measurement.startedAtEpochMs,
            elapsedMs = measurement.durationMs,
            sampleRateHz = measurement.sampleRateHz,
            savedMeasurementId = measurement.id,
            savedBiologicalAge = report.analysis.biologicalAge,
            rrIntervalsMs = report.rrIntervalsMs,
            rrClassifications = report.rrClassifications,
            heartRateBpm = measurement.heartRateBpm,
            reliabilityPercent = measurement.reliabilityPercent,
            provisionalIndices = ProvisionalIndices(core.vri, core.nri, core.fsi, core.psi, core.api),
            coherenceDynamics = report.coherenceDynamics,
            physiologicalDynamics = report.physiologicalDynamics,
            visibleSamples = report.ecgSamples,
            completedResult = report.result,
            savedReportSnapshot = report.analysis,
            savedDailyForecastValues = report.dailyForecastValues,
        )
    }

    companion object {
        /**
         * File name string for the encoded journal; USER_ID is the fixed id the constructor
         * requires on the user and on every measurement.
         */
        const val ASSET = "example_journal.b64"
        const val USER_ID = -1L

        fun load(input: InputStream, displayName: String): ExampleJournal {
            // The whole stream is read as text and closed by use.
            val compressedText = input.bufferedReader().use { it.readText() }
            // The MIME decoder skips line breaks and other non-alphabet characters, so wrapped
            // Base64 text still decodes.
            val compressedBytes = Base64.getMimeDecoder().decode(compressedText)
            // The decoded bytes are a GZIP stream whose content is the JSON document.
            val json = ByteArrayInputStream(compressedBytes).use { bytes ->
                GZIPInputStream(bytes).bufferedReader().use { it.readText() }
            }
            val root = JSONObject(json)
            // Only schema version 1 is accepted; a missing key or any other value fails with an
            // exception before any entity is built.
            require(root.getInt("schemaVersion") == 1)
            val userJson = root.getJSONObject("user")
            val entries = root.getJSONArray("measurements")
            // Exactly two entries, checked again by the constructor.
            require(entries.length() == 2)

            // The display name is supplied by the caller rather than stored in the data.
            // Parameters not passed here take UserEntity's defaults, which the constructor then
            // requires to be empty.
            val user = UserEntity(
                id = USER_ID,
                fullName = displayName,
                birthYear = userJson.getInt("birthYear"),
                birthMonth = userJson.getInt("birthMonth"),
                birthDay = userJson.getInt("birthDay"),
                gender = userJson.getString("gender"),
                createdAtEpochMs = 0L,
            )
            // Ids come from the JSON and must be -1 and -2. Sorting by startedAtEpochMs fixes the
            // oldest-first order that history, comparisons and forecastHistory inherit.
            val measurements = (0 until entries.length()).map { index ->
                val item = entries.getJSONObject(index)
                MeasurementEntity(
                    id = item.getLong("id"),
                    userId = USER_ID,
                    startedAtEpochMs = item.getLong("startedAtEpochMs"),
                    durationMs = item.getLong("durationMs"),
                    sampleRateHz = item.getInt("sampleRateHz"),
                    rawEcg = item.blob("rawEcg"),
                    physiologicalDynamics = item.blob("physiologicalDynamics"),
                    rrIntervals = item.blob("rrIntervals"),
                    rrClassifications = item.blob("rrClassifications"),
                    totalRr = item.getInt("totalRr"),
                    acceptedRr = item.getInt("acceptedRr"),
                    heartRateBpm = item.getDouble("heartRateBpm"),
                    meanRrMs = item.getDouble("meanRrMs"),
                    minRrMs = item.getDouble("minRrMs"),
                    maxRrMs = item.getDouble("maxRrMs"),
                    sdnnMs = item.getDouble("sdnnMs"),
                    rmssdMs = item.getDouble("rmssdMs"),
                    pnn50Percent = item.getDouble("pnn50Percent"),
                    modeMs = item.getDouble("modeMs"),
                    amplitudeOfModePercent = item.getDouble("amplitudeOfModePercent"),
                    variationRangeMs = item.getDouble("variationRangeMs"),
                    vegetativeBalanceIndex = item.getDouble("vegetativeBalanceIndex"),
                    vegetativeHeartRhythmIndex = item.getDouble("vegetativeHeartRhythmIndex"),
                    regulationAdequacyIndicator = item.getDouble("regulationAdequacyIndicator"),
                    tensionIndex = item.getDouble("tensionIndex"),
                    vlfPower = item.getDouble("vlfPower"),
                    lfPower = item.getDouble("lfPower"),
                    hfPower = item.getDouble("hfPower"),
                    totalPower = item.getDouble("totalPower"),
                    lfHfRatio = item.getDouble("lfHfRatio"),
                    transportQualityPercent = item.getDouble("transportQualityPercent"),
                    reliabilityPercent = item.getDouble("reliabilityPercent"),
                    vri = item.optionalDouble("vri"),
                    nri = item.optionalDouble("nri"),
                    fsi = item.optionalDouble("fsi"),
                    psi = item.optionalDouble("psi"),
                    api = item.optionalDouble("api"),
                    biologicalAge = if (item.isNull("biologicalAge")) null else item.getInt("biologicalAge"),
                    reportSnapshot = item.blob("reportSnapshot"),
                    dailyForecastValues = item.blob("dailyForecastValues"),
                )
            }.sortedBy { it.startedAtEpochMs }
            // Construction runs the init checks and builds all derived lists and reports, so a
            // malformed asset fails here rather than later.
            return ExampleJournal(user, measurements)
        }

        /**
         * The basic decoder, unlike the MIME one in load, rejects line breaks or any other
         * non-Base64 character inside a field.
         */
        private fun JSONObject.blob(name: String): ByteArray = Base64.getDecoder().decode(getString(name))

        /**
         * The isNull method of org.json is true for both a missing key and an explicit null, so
         * either case yields null.
         */
        private fun JSONObject.optionalDouble(name: String): Double? =
            if (isNull(name)) null else getDouble(name)
    }
}
