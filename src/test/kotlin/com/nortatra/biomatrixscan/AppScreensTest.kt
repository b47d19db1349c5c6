package com.nortatra.biomatrixscan

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToKey
import androidx.compose.ui.test.performScrollToNode
import androidx.core.content.FileProvider
import com.nortatra.biomatrixscan.standin.PdfDocumentStandIn
import org.junit.Assert.assertTrue
import org.junit.Before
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

    /** FileProvider keeps its roots in a static map, while Robolectric gives each test a new data directory. */
    @Before
    fun forgetFileProviderRoots() {
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
    }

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
        rule.onNodeWithTag("splash").assertDoesNotExist()
        // A new install holds the Example User's two results.
        waitForTag("measurement--1")
        rule.onNodeWithTag("overview").performScrollToNode(hasTestTag("measurement--2"))
        rule.onNodeWithTag("overview").performScrollToNode(hasTestTag("measurement--1"))
        rule.onNodeWithTag("measurement--1").performClick()
        rule.onNodeWithText("See detail").performClick()
        waitForTag("results")
        rule.onNodeWithText("Standard HRV").assertExists()
        rule.onNodeWithTag("results").performScrollToNode(hasTestTag("export-pdf"))
        rule.onNodeWithTag("export-pdf").performClick()
        waitForShareSheet()
        assertTrue(reports().single { it.name.endsWith(".pdf") }.length() > 10_000)
    }

    /** The share sheet opens once the whole file is written. */
    private fun waitForShareSheet() = rule.waitUntil(30_000) {
        org.robolectric.Shadows.shadowOf(rule.activity.application).nextStartedActivity?.action == android.content.Intent.ACTION_CHOOSER
    }

    private fun reports() = File(rule.activity.cacheDir, "reports").listFiles()!!.toList()

    /** Picks a row of the open result picker, which lists the newest result first. */
    private fun pickResult(index: Int) = rule.onAllNodes(hasClickAction() and hasAnyAncestor(isDialog()))[index].performClick()

    private fun exportComparison() {
        // The paired reports are the list that scrolls down; the chapter picker scrolls sideways.
        val pairedReports = hasScrollToNodeAction() and SemanticsMatcher.keyIsDefined(SemanticsProperties.VerticalScrollAxisRange)
        rule.waitUntil(10_000) { rule.onAllNodes(pairedReports).fetchSemanticsNodes().isNotEmpty() }
        rule.onNode(pairedReports).performScrollToKey("comparison-export")
        rule.onNodeWithTag("comparison-export").performClick()
        waitForShareSheet()
    }

    @Test
    fun compareShowsTheExampleUsersTwoResultsSideBySideAndExports() {
        rule.mainClock.advanceTimeBy(2_000)
        rule.onNodeWithTag("nav-Compare").performClick()
        rule.onNodeWithText("Choose two results to compare.").assertExists()
        // The slots open once the user's results have loaded.
        rule.waitUntil(10_000) { rule.onAllNodes(hasTestTag("comparison-slot-before") and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithTag("comparison-slot-before").performClick()
        pickResult(1)
        rule.onNodeWithTag("comparison-slot-after").performClick()
        pickResult(0)
        exportComparison()
        assertTrue(reports().single { it.name.endsWith("-ResultComparison.pdf") }.length() > 10_000)
    }

    @Test
    fun exampleJournalOpensWithoutAScannerAndExportsItsComparison() {
        rule.mainClock.advanceTimeBy(2_000)
        rule.onNodeWithTag("overview").performScrollToNode(hasTestTag("explore-examples-card"))
        rule.onNodeWithTag("explore-examples").performClick()
        waitForTag("compare-examples")
        rule.onNodeWithTag("compare-examples").performClick()
        exportComparison()
        rule.onNodeWithTag("exit-examples").performClick()
        waitForTag("overview")
    }
}
