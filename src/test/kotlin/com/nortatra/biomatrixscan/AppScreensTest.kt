package com.nortatra.biomatrixscan

import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import com.nortatra.biomatrixscan.standin.PdfDocumentStandIn
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h900dp", shadows = [PdfDocumentStandIn::class])
class AppScreensTest {
    @get:Rule(order = 0)
    val resetUiDispatcher = ResetUiDispatcherRule()

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    private fun waitForTag(tag: String) =
        rule.waitUntil(10_000) { rule.onAllNodesWithTag(tag).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun scanningWithoutActivationAsksForIt() {
        rule.mainClock.advanceTimeBy(2_000)
        rule.onNodeWithText("Start scanning").performClick()
        rule.onNodeWithText("Activation required").assertExists()
    }

    @Test
    fun savedResultOpensInChaptersAndExportsItsPdf() {
        rule.mainClock.advanceTimeBy(2_000)
        waitForTag("measurement--1")
        rule.onNodeWithTag("measurement--1").performClick()
        rule.onNodeWithText("See detail").performClick()
        waitForTag("results")
        rule.onNodeWithText("Standard HRV").assertExists()
        rule.onNodeWithTag("results").performScrollToNode(hasTestTag("export-pdf"))
        rule.onNodeWithTag("export-pdf").performClick()
        val reports = File(rule.activity.cacheDir, "reports")
        // The share sheet opens once the whole file is written.
        rule.waitUntil(30_000) {
            org.robolectric.Shadows.shadowOf(rule.activity.application).nextStartedActivity?.action == android.content.Intent.ACTION_CHOOSER
        }
        assertTrue(reports.listFiles()!!.single { it.name.endsWith(".pdf") }.length() > 10_000)
    }

    @Test
    fun exampleJournalOpensWithoutAScanner() {
        rule.mainClock.advanceTimeBy(2_000)
        rule.onNodeWithTag("overview").performScrollToNode(hasTestTag("explore-examples-card"))
        rule.onNodeWithTag("explore-examples").performClick()
        waitForTag("compare-examples")
        rule.onNodeWithTag("compare-examples").performClick()
        rule.waitForIdle()
        rule.onNodeWithTag("exit-examples").performClick()
        waitForTag("overview")
    }

    @Test
    fun deviceScreenFindsAndConnectsTheScanner() {
        org.robolectric.Shadows.shadowOf(rule.activity.application)
            .grantPermissions(android.Manifest.permission.BLUETOOTH_SCAN, android.Manifest.permission.BLUETOOTH_CONNECT)
        val scanner = com.nortatra.biomatrixscan.standin.EcgScannerStandIn(rrIntervalsMs = Synthetic.rr(count = 5))
        scanner.advertise()
        rule.mainClock.advanceTimeBy(2_000)
        rule.onNodeWithTag("nav-Device").performClick()
        rule.onNodeWithTag("scan").performClick()
        waitForTag("device-${scanner.address}")
        rule.onNodeWithText("Connect").performClick()
        rule.waitUntil(10_000) { rule.onAllNodesWithText("Start measurement").fetchSemanticsNodes().isNotEmpty() }
    }
}
