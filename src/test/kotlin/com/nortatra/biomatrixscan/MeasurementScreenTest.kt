package com.nortatra.biomatrixscan

import android.Manifest
import android.app.Application
import android.content.Context
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.nortatra.biomatrixscan.standin.AndroidKeyStoreStandIn
import com.nortatra.biomatrixscan.standin.EcgScannerStandIn
import com.nortatra.biomatrixscan.standin.HostsStandIn
import kotlinx.coroutines.flow.StateFlow
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h900dp")
class MeasurementScreenTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    private val hosts: HostsStandIn

    init {
        AndroidKeyStoreStandIn.install()
        // Stored before the app starts.
        hosts = activatedTestCenter(app)
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        // The view model factory keeps the first test's Application, with its stored activation.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
    }

    @get:Rule(order = 0)
    val resetUiDispatcher = ResetUiDispatcherRule()

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    /** The stored activation and scanner would otherwise reach the next test's app. */
    @After
    fun stopHostsAndForgetSettings() {
        hosts.close()
        app.getSharedPreferences("bio_matrix_settings", Context.MODE_PRIVATE).edit().clear().commit()
    }

    private fun waitForTag(tag: String) =
        rule.waitUntil(10_000) { rule.onAllNodesWithTag(tag).fetchSemanticsNodes().isNotEmpty() }

    /** Connects the advertised scanner from the Device screen and starts a measurement there. */
    private fun startFromDeviceScreen(scanner: EcgScannerStandIn): StateFlow<LiveScanState> {
        scanner.advertise()
        rule.mainClock.advanceTimeBy(2_000)
        rule.onNodeWithTag("nav-Device").performClick()
        rule.onNodeWithTag("scan").performClick()
        waitForTag("device-${scanner.address}")
        rule.onNode(hasText("Connect") and hasAnyAncestor(hasTestTag("device-${scanner.address}"))).performClick()
        waitForTag("start-measurement")
        rule.onNodeWithTag("start-measurement").performClick()
        return ViewModelProvider(rule.activity)[BioMatrixViewModel::class.java].liveScan
    }

    @Test
    fun deviceScreenConnectsTheScannerAndAMeasurementEndsInItsResult() {
        val live = startFromDeviceScreen(EcgScannerStandIn(rrIntervalsMs = Synthetic.rr(count = 330, seed = 21)))
        settle { live.value.heartRateBpm != null }
        rule.onNodeWithText("Recording ECG").assertExists()
        rule.onNodeWithTag("signal-status").assertTextEquals("Receiving signal")
        rule.onNodeWithText("Heart rate: %.0f".format(live.value.heartRateBpm)).assertExists()
        settle { live.value.savedMeasurementId != null }
        rule.waitUntil(10_000) { rule.onAllNodesWithText("Standard HRV").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("Measurement saved").assertExists()
        rule.onNodeWithTag("new-measurement").performClick()
        waitForTag("device")
        assertEquals(0L, live.value.startedAtEpochMs)
    }

    @Test
    fun scansThatEndWithoutAResultSayWhy() {
        val silent = EcgScannerStandIn(rrIntervalsMs = Synthetic.rr(count = 10), answersStart = false)
        var live = startFromDeviceScreen(silent)
        settle { !live.value.isRecording }
        rule.onNodeWithTag("scan-end-reason").assertTextEquals("No data from the scanner")

        val lost = EcgScannerStandIn(rrIntervalsMs = Synthetic.rr(count = 330), address = "00:11:22:33:44:66")
        live = startFromDeviceScreen(lost)
        settle { live.value.rrIntervalsMs.size > 5 }
        lost.dropConnection()
        settle { !live.value.isRecording }
        rule.onNodeWithTag("scan-end-reason").assertTextEquals("Device not connected")
    }
}
