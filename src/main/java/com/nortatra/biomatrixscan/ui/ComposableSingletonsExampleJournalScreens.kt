/*
 * Supplies ready-made Compose content for button slots (RowScope) and list items (LazyItemScope),
 * each showing localized text. Strings are resolved with stringResource during composition, so
 * they follow the current locale.
 */
package com.nortatra.biomatrixscan.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.nortatra.biomatrixscan.R
import com.nortatra.biomatrixscan.ui.theme.Ash as ash

// Shared content lambdas used by the example journal screens' buttons and list items.
object ComposableSingletonsExampleJournalScreens {
    /**
     * Each lambda is built once and reused on every composition.
     */
    val exploreActionLambda: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.example_explore_action))
    }

    val exitButtonLambda: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.example_exit))
    }

    /**
     * Renders the same exit string as exitButtonLambda, but is a separate value, so either label
     * can change without affecting the other.
     */
    val exitTextButtonLambda: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.example_exit))
    }

    /**
     * Passes the user string first and the intro string second, so keep that argument order.
     */
    val userIntroLambda: @Composable LazyItemScope.() -> Unit = {
        WellnessPageIntro(
            stringResource(R.string.example_user),
            stringResource(R.string.example_journal_intro)
        )
    }

    val compareActionLambda: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.example_compare_action))
    }

    /**
     * Uses the fixed ash color, but takes bodySmall from the active MaterialTheme.
     */
    val readOnlyLambda: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = stringResource(R.string.example_read_only),
            color = ash,
            style = MaterialTheme.typography.bodySmall
        )
    }
}
