package com.nortatra.biomatrixscan

import android.Manifest
import android.app.Application
import android.content.Context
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
import org.junit.After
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

    @Test
    fun deviceScreenConnectsTheScannerAndAMeasurementEndsInItsResult() {
        val scanner = EcgScannerStandIn(rrIntervalsMs = Synthetic.rr(count = 330, seed = 21))
        scanner.advertise()
        rule.mainClock.advanceTimeBy(2_000)
        rule.onNodeWithTag("nav-Device").performClick()
        rule.onNodeWithTag("scan").performClick()
        waitForTag("device-${scanner.address}")
        rule.onNodeWithText("Connect").performClick()
        waitForTag("start-measurement")
        rule.onNodeWithTag("start-measurement").performClick()

        val live = ViewModelProvider(rule.activity)[BioMatrixViewModel::class.java].liveScan
        settle { live.value.heartRateBpm != null }
        rule.onNodeWithText("Recording ECG").assertExists()
        rule.onNodeWithText("Heart rate: %.0f".format(live.value.heartRateBpm)).assertExists()
        settle { live.value.savedMeasurementId != null }
        rule.waitUntil(10_000) { rule.onAllNodesWithText("Standard HRV").fetchSemanticsNodes().isNotEmpty() }
    }
}
