/*
 * Tests the Room DAO from BioMatrixDatabase and the codecs behind its blob columns: the example
 * journal seeded into a new database, user order, round trips of RR, ECG and dynamics blobs, the
 * cascade delete with a user, oldest-first comparison rows, the seeder's input checks, and the
 * report snapshot codec. The measurement helper builds rows from Synthetic RR series analyzed by
 * PrimaryReportAnalyzer. The seeder test swaps in a Proxy database that only records execSQL
 * statements, so it can count writes.
 */
package com.nortatra.biomatrixscan.data.local

import android.content.Context
import androidx.sqlite.db.SupportSQLiteDatabase
import androidx.test.core.app.ApplicationProvider
import com.nortatra.biomatrixscan.CoherenceDynamicsPoint
import com.nortatra.biomatrixscan.PhysiologicalDynamicsPoint
import com.nortatra.biomatrixscan.ProvisionalIndices
import com.nortatra.biomatrixscan.Synthetic
import com.nortatra.biomatrixscan.device.CoherenceState
import com.nortatra.biomatrixscan.signal.PrimaryReportAnalyzer
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.ByteArrayOutputStream
import java.util.Base64
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream

@RunWith(RobolectricTestRunner::class)
class DataLayerTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val dao = BioMatrixDatabase.get(context).dao()

    /**
     * Builds an unsaved row whose HRV columns come from analyzing the given RR series; the raw ECG
     * is a fixed three-sample blob, which the round-trip test checks.
     */
    private fun measurement(userId: Long, startedAt: Long, rr: List<Int> = Synthetic.rr()): MeasurementEntity {
        val hrv = PrimaryReportAnalyzer.analyze(rr, 95.0, 40).hrv
        return MeasurementEntity(
            userId = userId, startedAtEpochMs = startedAt, durationMs = rr.sum().toLong(), sampleRateHz = 250,
            rawEcg = MeasurementCodec.encodeSamples(listOf(512, 812, 512).map { it.toShort() }),
            rrIntervals = MeasurementCodec.encodeRr(rr), totalRr = hrv.totalRr, acceptedRr = hrv.acceptedRr,
            heartRateBpm = hrv.heartRateBpm, meanRrMs = hrv.meanRrMs, minRrMs = hrv.minRrMs, maxRrMs = hrv.maxRrMs,
            sdnnMs = hrv.sdnnMs, rmssdMs = hrv.rmssdMs, pnn50Percent = hrv.pnn50Percent, modeMs = hrv.modeMs,
            amplitudeOfModePercent = hrv.amplitudeOfModePercent, variationRangeMs = hrv.variationRangeMs,
            vegetativeBalanceIndex = hrv.vegetativeBalanceIndex, vegetativeHeartRhythmIndex = hrv.vegetativeHeartRhythmIndex,
            regulationAdequacyIndicator = hrv.regulationAdequacyIndicator, tensionIndex = hrv.tensionIndex,
            vlfPower = hrv.vlfPower, lfPower = hrv.lfPower, hfPower = hrv.hfPower, totalPower = hrv.totalPower,
            lfHfRatio = hrv.lfHfRatio, reliabilityPercent = hrv.reliabilityPercent,
        )
    }

    @Test
    fun newDatabaseHoldsTheSeededExampleJournal() = runBlocking {
        val user = dao.getUser(FirstInstallExampleSeeder.USER_ID)!!
        assertEquals("Example User", user.fullName)
        val rows = dao.getMeasurementsForUser(-1)
        // The seeded rows come back as -1 then -2, and each holds 299 intervals, a decodable
        // analysis and a forecast of 25 values.
        assertEquals(listOf(-1L, -2L), rows.map { it.id })
        rows.forEach { row ->
            assertEquals(299, MeasurementCodec.decodeRr(row.rrIntervals).size)
            assertNotNull(ReportSnapshotCodec.decodeAnalysis(row.reportSnapshot)?.nortaTraModel)
            assertEquals(25, ReportSnapshotCodec.decodeForecast(row.dailyForecastValues)?.size)
        }
    }

    @Test
    fun usersComeBackSortedByNameIgnoringCase() = runBlocking {
        dao.insertUser(UserEntity(fullName = "zoe", birthYear = 1990))
        dao.insertUser(UserEntity(fullName = "Adam", birthYear = 1980))
        val names = dao.observeUsers().first().map { it.fullName }
        // containsAll is used because other users may exist besides the two inserted here and the
        // seeded one; the whole list must already be in case-insensitive order.
        assertTrue(names.containsAll(listOf("Adam", "Example User", "zoe")))
        assertEquals(names.sortedWith(String.CASE_INSENSITIVE_ORDER), names)
    }

    @Test
    fun measurementReadsBackWithItsBlobsAndCascadesWithItsUser() = runBlocking {
        val userId = dao.insertUser(UserEntity(fullName = "Mia", birthYear = 1990))
        val rr = Synthetic.rr(seed = 5)
        val dynamics = MeasurementCodec.encodeDynamics(
            listOf(PhysiologicalDynamicsPoint(57, ProvisionalIndices(40, 50, 60, 70, 80))),
            listOf(CoherenceDynamicsPoint(57, CoherenceState.Balance)),
        )
        val id = dao.insertMeasurement(measurement(userId, 1_000L, rr).copy(physiologicalDynamics = dynamics))
        val stored = dao.getMeasurement(id)!!
        assertEquals(rr, MeasurementCodec.decodeRr(stored.rrIntervals).toList())
        assertArrayEquals(shortArrayOf(512, 812, 512), MeasurementCodec.decodeSamples(stored.rawEcg))
        val decoded = MeasurementCodec.decodeDynamics(stored.physiologicalDynamics)
        assertEquals(ProvisionalIndices(40, 50, 60, 70, 80), decoded.physiological.single().indices)
        assertEquals(CoherenceState.Balance, decoded.coherence.single().state)
        // Rows observed for a user carry that user's full name alongside the measurement.
        assertEquals("Mia", dao.observeMeasurementsForUser(userId).first().single().fullName)

        dao.deleteUser(dao.getUser(userId)!!)
        // Deleting the user also removes the measurement.
        assertNull(dao.getMeasurement(id))
    }

    @Test
    fun comparisonsAreTheUsersRowsOldestFirst() = runBlocking {
        val userId = dao.insertUser(UserEntity(fullName = "Noah", birthYear = 1975))
        dao.insertMeasurement(measurement(userId, 2_000L))
        dao.insertMeasurement(measurement(userId, 1_000L, Synthetic.rr(seed = 9)))
        val rows = dao.getMeasurementComparisonsForUser(userId)
        // The rows are inserted newest first but come back ordered by start time, 1 000 before 2
        // 000.
        assertEquals(listOf(1_000L, 2_000L), rows.map { it.startedAtEpochMs })
        assertEquals(Synthetic.rr(seed = 9), rows.first().decodeRrIntervals())
        assertTrue(rows.all { it.userId == userId })
    }

    /**
     * The asset is MIME Base64 of gzip-compressed JSON. It is decoded, decompressed, changed, and
     * compressed and encoded again; use closes the gzip stream, which writes its trailer, before
     * the bytes are read.
     */
    private fun reencode(asset: ByteArray, change: (JSONObject) -> Unit): ByteArray {
        val json = JSONObject(GZIPInputStream(Base64.getMimeDecoder().decode(asset).inputStream()).bufferedReader().readText())
        change(json)
        val out = ByteArrayOutputStream().also { o -> GZIPOutputStream(o).use { it.write(json.toString().toByteArray()) } }
        return Base64.getMimeEncoder().encode(out.toByteArray())
    }

    @Test
    fun seederRefusesAnotherSchemaOrKeySetBeforeWritingAnyRow() {
        val asset = context.assets.open(FirstInstallExampleSeeder.ASSET).readBytes()
        val writes = mutableListOf<String>()
        // Records the SQL of each execSQL call and returns null for every method, so no database
        // is touched.
        val database = java.lang.reflect.Proxy.newProxyInstance(javaClass.classLoader, arrayOf(SupportSQLiteDatabase::class.java)) { _, method, args ->
            if (method.name == "execSQL") writes += args[0] as String
            null
        } as SupportSQLiteDatabase
        val badVersion = reencode(asset) { it.put("schemaVersion", 2) }
        // The two broken variants are an unknown schema version and an extra cloudId key on the
        // second measurement; each must raise IllegalArgumentException.
        val extraKey = reencode(asset) { it.getJSONArray("measurements").getJSONObject(1).put("cloudId", "123456") }
        listOf(badVersion, extraKey).forEach { bytes ->
            assertThrows(IllegalArgumentException::class.java) { FirstInstallExampleSeeder.seed(bytes.inputStream(), database) }
        }
        // Both refusals happen before the first statement is issued, so a rejected asset writes
        // nothing at all.
        assertTrue(writes.isEmpty())
        FirstInstallExampleSeeder.seed(asset.inputStream(), database)
        // The unchanged asset is accepted and issues exactly three statements.
        assertEquals(3, writes.size)
    }

    @Test
    fun snapshotCodecRoundTripsAndRefusesDamagedBytes() {
        val report = PrimaryReportAnalyzer.analyze(Synthetic.rr(), 95.0, 40).report
        val bytes = ReportSnapshotCodec.encodeAnalysis(report)
        assertEquals(report, ReportSnapshotCodec.decodeAnalysis(bytes))
        // Both a bytes array shortened by one byte and one with an extra zero byte appended decode
        // to null instead of a report.
        assertNull(ReportSnapshotCodec.decodeAnalysis(bytes.copyOf(bytes.size - 1)))
        assertNull(ReportSnapshotCodec.decodeAnalysis(bytes + 0))
        assertEquals(listOf(1.0, 2.5), ReportSnapshotCodec.decodeForecast(ReportSnapshotCodec.encodeForecast(listOf(1.0, 2.5))))
    }
}
