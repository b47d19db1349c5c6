/*
 * Tests BioMatrixViewModel end to end against EcgScannerStandIn over Robolectric Bluetooth and
 * HostsStandIn for the licence checks, using the app's Room DAO to inspect what was stored.
 * connectedModel brings a model to a Ready connection with a freshly saved and selected user, and
 * settle advances simulated main-looper time until a condition holds. activatedTestCenter stores a
 * wellness center activation, which authorizes measurements. Tests that open a server keep it in
 * hosts so that the @After method closes it.
 */
package com.nortatra.biomatrixscan

import android.Manifest
import android.app.Application
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.nortatra.biomatrixscan.cloud.PersonalLicenseActivation
import com.nortatra.biomatrixscan.cloud.WellnessCenterActivation
import com.nortatra.biomatrixscan.data.local.BioMatrixDatabase
import com.nortatra.biomatrixscan.data.local.MeasurementCodec
import com.nortatra.biomatrixscan.data.local.UserEntity
import com.nortatra.biomatrixscan.device.BleConnectionState
import com.nortatra.biomatrixscan.signal.EcgCalibration
import com.nortatra.biomatrixscan.standin.AndroidKeyStoreStandIn
import com.nortatra.biomatrixscan.standin.EcgScannerStandIn
import com.nortatra.biomatrixscan.standin.HostsStandIn
import java.time.Duration
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ViewModelTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val dao = BioMatrixDatabase.get(app).dao()
    /**
     * Whichever server a test opened, or null when it opened none; stopHosts closes it after every
     * test.
     */
    private var hosts: HostsStandIn? = null

    /**
     * Runs for every test instance, before any test body. The key store has to be installed before
     * activatedTestCenter is used, and without the two Bluetooth permissions BleEcgClient neither
     * scans nor writes, as ScannerTest shows.
     */
    init {
        AndroidKeyStoreStandIn.install()
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
    }

    @After
    fun stopHosts() {
        hosts?.close()
    }

    /**
     * A random suffix lets single { fullName == name } find only this test's user, even when other
     * rows such as the seeded example user exist.
     */
    private val name = "Ada " + java.util.UUID.randomUUID()

    /**
     * The steps run in a fixed order. The scanner advertises before scanDevices so that exactly
     * one device is found. The user is saved before being selected. The name is passed with
     * surrounding spaces, and the wait succeeds only once the stored name equals the trimmed one;
     * for example "  Ada x " is stored as "Ada x".
     */
    private fun connectedModel(scanner: EcgScannerStandIn): BioMatrixViewModel {
        scanner.advertise()
        val model = BioMatrixViewModel(app)
        model.saveUser(UserEntity(fullName = "  $name ", birthYear = 1985))
        settle { model.users.value.any { it.fullName == name } }
        model.selectUser(model.users.value.single { it.fullName == name }.id)
        model.scanDevices()
        // The device list is read right after scanDevices, with no wait, so the scan results are
        // already there when it returns.
        model.connect(model.devices.value.single())
        settle { model.connection.value is BleConnectionState.Ready }
        return model
    }

    @OptIn(DelicateCoroutinesApi::class)
    @Test
    fun measurementFromStreamedBeatsIsAnalysedSavedAndAnnounced() {
        // The center activation makes measurementAuthorized true, which the assertion below
        // checks.
        hosts = activatedTestCenter(app)
        val beats = Synthetic.rr(count = 330, seed = 21)
        val model = connectedModel(EcgScannerStandIn(rrIntervalsMs = beats))
        assertTrue(model.measurementAuthorized.value)
        val completions = mutableListOf<Long>()
        // Unconfined and UNDISPATCHED start the collector synchronously, so it is already
        // subscribed before startMeasurement and records each completion as it is emitted.
        GlobalScope.launch(Dispatchers.Unconfined, CoroutineStart.UNDISPATCHED) { model.automaticScanCompletions.collect { completions += it } }

        model.startMeasurement()
        assertTrue(model.liveScan.value.isRecording)
        settle { !model.liveScan.value.isCalibrating }
        // Once calibrated, the live trace starts at the analysis start, without the calibration's samples.
        settle { model.liveScan.value.visibleSamples.isNotEmpty() }
        // Fewer visible samples than calibration requires at 250 Hz shows that the calibration
        // samples are not part of the live trace.
        assertTrue(model.liveScan.value.visibleSamples.size < EcgCalibration.requiredSamples(250))
        settle { model.liveScan.value.provisionalIndices != null }
        // Synthetic beats average 850 ms, so the rate is about 60000 / 850 ≈ 70.6 bpm, inside 60
        // to 80.
        assertTrue(model.liveScan.value.heartRateBpm!! in 60.0..80.0)
        settle { model.liveScan.value.savedMeasurementId != null }

        val id = model.liveScan.value.savedMeasurementId!!
        // Exactly one automatic completion is announced, and it carries the saved row's id.
        assertEquals(listOf(id), completions)
        val row = runBlocking { dao.getMeasurement(id)!! }
        // 330 beats were streamed, but the saved row holds 299 intervals.
        assertEquals(299, row.totalRr)
        val stored = MeasurementCodec.decodeRr(row.rrIntervals).toList()
        // The stored intervals are streamed beats in their order, each found to the sample (4 ms at
        // 250 Hz); a beat the capture window set aside may be missing between them. The first one
        // is left out: it starts where calibration ended, which may fall inside an R wave.
        var next = 0
        // Greedy in-order matching: each stored interval must equal, within 4 ms, a streamed beat
        // later than the previous match. For example, a stored 852 skips a beat of 870 and matches
        // 849. Running off the end of beats fails the test.
        stored.drop(1).forEach { interval ->
            while (next < beats.size && kotlin.math.abs(beats[next] - interval) > 4) next++
            assertTrue("interval $interval is not a streamed beat", next < beats.size)
            next++
        }
        assertNotNull(row.fsi)
        assertFalse(model.liveScan.value.isRecording)

        // Id -1 is the example measurement seeded on first install; once loaded, its 299 intervals
        // fill the live scan state.
        model.loadMeasurement(-1)
        settle { model.liveScan.value.savedMeasurementId == -1L }
        assertEquals(299, model.liveScan.value.rrIntervalsMs.size)
    }

    @Test
    fun lostConnectionMidScanSavesNothing() {
        hosts = activatedTestCenter(app)
        val scanner = EcgScannerStandIn(rrIntervalsMs = Synthetic.rr(count = 330))
        val model = connectedModel(scanner)
        val before = runBlocking { dao.getMeasurementsForUser(model.selectedUserId.value!!).size }
        model.startMeasurement()
        // Waits until more than 20 intervals have arrived, so the connection drops while recording
        // is well under way.
        settle { model.liveScan.value.rrIntervalsMs.size > 20 }
        scanner.dropConnection()
        settle { !model.liveScan.value.isRecording }
        // Five more simulated seconds give any late save a chance to run before the test asserts
        // that nothing was saved.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        assertNull(model.liveScan.value.savedMeasurementId)
        assertEquals(before, runBlocking { dao.getMeasurementsForUser(model.selectedUserId.value!!).size })
    }

    @Test
    fun startWithoutDataAbortsAfterEightSecondsAndUnlicensedStartDoesNothing() {
        // This scanner never answers the start command. The first model has no activation, so its
        // start does nothing and recording never begins.
        val silent = EcgScannerStandIn(rrIntervalsMs = Synthetic.rr(count = 10), answersStart = false)
        val unlicensed = connectedModel(silent)
        unlicensed.startMeasurement()
        assertFalse(unlicensed.liveScan.value.isRecording)

        hosts = activatedTestCenter(app)
        val model = BioMatrixViewModel(app)
        // A second model is created after the activation. It relies on the user saved by
        // connectedModel earlier in this test and connects to the device that the first model
        // found.
        settle { model.users.value.isNotEmpty() }
        model.selectUser(model.users.value.single { it.fullName == name }.id)
        model.connect(unlicensed.devices.value.single())
        settle { model.connection.value is BleConnectionState.Ready }
        model.startMeasurement()
        assertTrue(model.liveScan.value.isRecording)
        // At 7.5 s, just under the 8 s in the test name, the model is still recording; the abort
        // comes only after that.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(7_500))
        assertTrue(model.liveScan.value.isRecording)
        settle { !model.liveScan.value.isRecording }
        // By the time of the abort, at least four commands have reached the scanner, and the
        // connection ends up Disconnected.
        assertTrue(silent.commands.size >= 4)
        assertTrue(model.connection.value is BleConnectionState.Disconnected)
    }

    @Test
    fun usersMeasurementsAndTheSavedScannerAreManaged() {
        val scanner = EcgScannerStandIn(rrIntervalsMs = Synthetic.rr(count = 10))
        val model = connectedModel(scanner)
        // Connecting remembers the scanner; forgetSavedScanner then clears it both in the model
        // and in AppPreferences.
        assertEquals(scanner.address, model.savedScanner.value?.address)
        val ada = model.users.value.single { it.fullName == name }
        model.disconnect()
        assertTrue(model.connection.value is BleConnectionState.Disconnected)
        model.connectSavedScanner()
        settle { model.connection.value is BleConnectionState.Ready }
        model.forgetSavedScanner()
        assertNull(model.savedScanner.value)
        assertNull(AppPreferences(app).savedScanner())

        val (first, second) = runBlocking {
            // The seeded example row is copied with id 0 and Ada's userId, and inserted twice; the
            // two returned ids are used below.
            val example = dao.getMeasurement(-1)!!.copy(id = 0, userId = ada.id)
            dao.insertMeasurement(example) to dao.insertMeasurement(example.copy(startedAtEpochMs = 5L))
        }
        model.deleteMeasurement(first)
        settle { runBlocking { dao.getMeasurement(first) } == null }
        // A name of only spaces is saved just before the delete; the user is then still removed by
        // its id.
        model.saveUser(ada.copy(fullName = "   "))
        model.deleteUser(ada)
        settle { model.users.value.none { it.id == ada.id } }
        // The second copy was never deleted directly; it goes away with its user, through the
        // cascade that DataLayerTest also checks.
        assertNull(runBlocking { dao.getMeasurement(second) })
    }

    @Test
    fun refusedLicenceRevalidationLeavesMeasurementUnauthorised() {
        hosts = HostsStandIn(availableVersion = "3.1")
        // A personal licence valid until almost Long.MAX_VALUE, with a token that the server never
        // issued.
        AppPreferences(app).savePersonalLicenseActivation(PersonalLicenseActivation("l1", "Ada", 1L, Long.MAX_VALUE - 1, "never-issued"))
        val model = BioMatrixViewModel(app)
        // Right after construction the model is authorized from the stored activation alone; only
        // revalidation, refused by the server, clears it from the UI state and from
        // AppPreferences.
        assertTrue(model.measurementAuthorized.value)
        settle { model.personalLicenseUiState.value.activation == null }
        assertFalse(model.measurementAuthorized.value)
        assertNull(AppPreferences(app).personalLicenseActivation())
    }

    @Test
    fun comparisonOfTwoSavedResultsLoadsInTimeOrder() {
        val model = BioMatrixViewModel(app)
        // The seeded example user -1 has two rows, -1 and -2, which become the comparison
        // candidates.
        model.prepareComparison(-1)
        settle { model.comparisonMeasurements.value.size == 2 }
        model.loadComparisonReports(-1, -2, -1)
        settle { model.comparisonReports.value !is ComparisonReportsState.Loading }
        val ready = model.comparisonReports.value as ComparisonReportsState.Ready
        // Although -1 is passed before -2, the earlier report is -2: the reports are ordered by
        // time, not by argument order.
        assertEquals(-2L, ready.before.measurementId)
        model.loadComparisonReports(-1, -1, -1)
        // When the same id is given twice, the state returns to Idle at once, with no wait.
        assertEquals(ComparisonReportsState.Idle, model.comparisonReports.value)
    }
}

/** Runs the main looper on simulated time until the condition holds, letting background work finish too. */
internal fun settle(stepMs: Long = 50, limitMs: Long = 600_000, condition: () -> Boolean) {
    // Counts simulated milliseconds, not real time: with the defaults the loop gives up after 600
    // 000 / 50 = 12 000 steps.
    var waited = 0L
    while (!condition()) {
        check(waited < limitMs) { "condition not met after $waited ms" }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(stepMs))
        // The real 1 ms sleep lets background threads, which simulated looper time does not drive,
        // make progress between checks.
        Thread.sleep(1)
        waited += stepMs
    }
}

/**
 * The test's own wellness center activation, with the hosts stand-in that issued its token: it
 * stands behind the licence check. The AndroidKeyStore stand-in must be installed first.
 */
internal fun activatedTestCenter(app: Application): HostsStandIn {
    // The token mapped to "Test Center" here is the same one stored in the activation below, so
    // the server accepts that activation; the caller must close the returned server.
    val hosts = HostsStandIn(availableVersion = "3.1", centerTokens = mapOf("test-token" to "Test Center"))
    AppPreferences(app).saveWellnessCenterActivation(WellnessCenterActivation("center-0", "Test Center", "", "", "", "test-token"))
    return hosts
}
