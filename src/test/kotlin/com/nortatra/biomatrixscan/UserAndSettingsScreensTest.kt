/*
 * Drives MainActivity through Compose UI tests under Robolectric on three paths: a user is added,
 * selected, edited and deleted; activation codes of both kinds reach HostsStandIn and are refused;
 * and choosing a language recreates the activity. Every test first lets 2 s of Compose clock time
 * pass, then finds controls by test tag. Where a result only appears after background work, such
 * as a saved user or a server answer, the test polls the node tree with waitUntil instead of
 * asserting at once.
 */
package com.nortatra.biomatrixscan

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.nortatra.biomatrixscan.standin.HostsStandIn
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * The screens whose dialogs hold text fields. They run at Robolectric's default width: wider, a
 * text field in a dialog keeps Compose from going idle (robolectric/robolectric#8460).
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h900dp")
class UserAndSettingsScreensTest {
    /**
     * Order 0 makes this rule wrap the Compose rule, so its setup runs before MainActivity is
     * launched and its teardown after the activity is closed.
     */
    @get:Rule(order = 0)
    val resetUiDispatcher = ResetUiDispatcherRule()

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Polls for up to 10 s until at least one node in the merged tree shows the text, and fails
     * the test with a timeout otherwise.
     */
    private fun waitForText(text: String) =
        rule.waitUntil(10_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Matches nodes nested anywhere under a clickable node that also contains the given name, that
     * is, inside that user's card; combined with another matcher it picks one card's badge or
     * button when several cards are shown.
     */
    private fun onCardOf(name: String) = hasAnyAncestor(hasClickAction() and hasAnyDescendant(hasText(name)))

    @Test
    fun aUserIsAddedSelectedEditedAndDeleted() {
        rule.mainClock.advanceTimeBy(2_000)
        rule.onNodeWithTag("nav-Users").performClick()
        rule.onNodeWithTag("add-user").performClick()
        // With an empty name, Save starts disabled and the required-field message is already
        // shown, so validation is checked before anything is typed.
        rule.onNodeWithTag("save-user").assertIsNotEnabled()
        rule.onNodeWithText("This field is required").assertExists()
        rule.onNodeWithTag("full-name").performTextInput("Ada Lovelace")
        rule.onNodeWithTag("save-user").performClick()
        waitForText("Ada Lovelace")
        // Saving also makes the new user the selected one. The unmerged tree is needed because the
        // clickable card merges its children's text into one node.
        rule.onNode(hasText("Selected user") and onCardOf("Ada Lovelace"), useUnmergedTree = true).assertExists()
        // The new user has no results: Overview shows its empty panel.
        rule.onNodeWithTag("nav-Overview").performClick()
        // Scrolls the overview list until the empty panel is reached; the call fails if no such
        // node exists.
        rule.onNodeWithTag("overview").performScrollToNode(hasText("No measurements yet"))
        rule.onNodeWithTag("nav-Users").performClick()
        rule.onNode(hasContentDescription("Edit") and onCardOf("Ada Lovelace"), useUnmergedTree = true).performClick()
        rule.onNodeWithTag("full-name").performTextReplacement("Ada King")
        rule.onNodeWithTag("save-user").performClick()
        waitForText("Ada King")
        rule.onNode(hasContentDescription("Delete") and onCardOf("Ada King"), useUnmergedTree = true).performClick()
        // This click lands on the confirmation dialog: the card's delete icon has only a content
        // description, so a text matcher finds only the dialog's button.
        rule.onNodeWithText("Delete").performClick()
        // Deletion finishes in the background, so the test waits until no node shows the name.
        rule.waitUntil(10_000) { rule.onAllNodesWithText("Ada King").fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun anActivationCodeReachesTheRefusingLicenceServerAndAnEmptyOneDoesNothing() {
        // The server is started before any activation is tried and closed in finally, so it also
        // stops when an assertion fails.
        val hosts = HostsStandIn(availableVersion = "3.1")
        try {
            rule.mainClock.advanceTimeBy(2_000)
            rule.onNodeWithTag("nav-Settings").performClick()
            // Both activation kinds share one dialog flow; each pair gives the tag that opens the
            // dialog and the title of the error dialog expected for that kind.
            listOf("activate-license" to "Activation failed", "activate-center" to "Cloud operation failed").forEach { (kind, title) ->
                rule.onNodeWithTag(kind).performClick()
                // An empty code keeps the confirm button disabled, which is the empty-code half of
                // the test name.
                rule.onNodeWithTag("confirm-activation").assertIsNotEnabled()
                rule.onNodeWithTag("activation-code").performTextInput("ABCD-1234")
                rule.onNodeWithTag("confirm-activation").performClick()
                waitForText("The activation code is not valid.")
                rule.onNodeWithText(title).assertExists()
                // Closing the error dialog leaves the screen as it was, ready for the next
                // activation kind.
                rule.onNodeWithText("Done").performClick()
            }
        } finally {
            hosts.close()
        }
    }

    @Test
    fun choosingALanguageRecreatesTheActivityInIt() {
        rule.mainClock.advanceTimeBy(2_000)
        // Keeps the current instance so that recreation can be detected by identity.
        val before = rule.activity
        rule.onNodeWithTag("nav-Settings").performClick()
        // The last of the six languages, which the narrow window wraps onto a second line.
        rule.onNodeWithTag("language-ru").assertIsDisplayed().performClick()
        // Identity comparison: recreation produces a new activity object, even though its class is
        // the same.
        rule.waitUntil(10_000) { rule.activity !== before }
        // The first entry of the locale list is the primary locale of the recreated activity's
        // configuration.
        assertEquals("ru", rule.activity.resources.configuration.locales[0].language)
    }
}
