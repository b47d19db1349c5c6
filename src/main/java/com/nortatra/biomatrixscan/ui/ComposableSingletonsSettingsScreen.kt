/*
 * Holds fixed composable lambdas that render localized labels, titles and warnings for the license
 * and wellness center activation and deactivation dialogs, plus a settings list intro and a forget
 * scanner label. Each value is built once when the object initializes and is then reused by
 * reference. Strings are resolved by stringResource when a lambda runs, not when the object is
 * built, so the text follows the current configuration.
 */
package com.nortatra.biomatrixscan.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.nortatra.biomatrixscan.R

// Shared, capture-free composable contents used by the settings screen dialogs and list.
object ComposableSingletonsSettingsScreen {

    /**
     * The RowScope receiver matches a Row-scoped content slot, so this can be passed straight in
     * as button content.
     */
    internal val activateLicenseButton: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.activate))
    }

    internal val activateLicenseCancelButton: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.cancel))
    }

    internal val licenseTitle: @Composable () -> Unit = {
        Text(stringResource(R.string.license))
    }

    /**
     * Shows the same string as centerActivationCodeLabel but is a separate instance, so editing
     * one leaves the other dialog unchanged.
     */
    internal val licenseActivationCodeLabel: @Composable () -> Unit = {
        Text(stringResource(R.string.activation_code))
    }

    internal val deactivateLicenseButton: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.deactivate))
    }

    internal val deactivateLicenseCancelButton: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.cancel))
    }

    internal val deactivateLicenseTitle: @Composable () -> Unit = {
        Text(stringResource(R.string.deactivate_license))
    }

    internal val deactivateLicenseWarning: @Composable () -> Unit = {
        Text(stringResource(R.string.deactivate_license_warning))
    }

    internal val activateCenterButton: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.activate))
    }

    internal val activateCenterCancelButton: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.cancel))
    }

    internal val wellnessCenterTitle: @Composable () -> Unit = {
        Text(stringResource(R.string.wellness_center))
    }

    internal val centerActivationCodeLabel: @Composable () -> Unit = {
        Text(stringResource(R.string.activation_code))
    }

    internal val deactivateCenterButton: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.deactivate))
    }

    internal val deactivateCenterCancelButton: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.cancel))
    }

    internal val deactivateCenterTitle: @Composable () -> Unit = {
        Text(stringResource(R.string.deactivate_wellness_center))
    }

    internal val deactivateCenterWarning: @Composable () -> Unit = {
        Text(stringResource(R.string.deactivate_wellness_center_warning))
    }

    /**
     * The LazyItemScope receiver lets this serve as a lazy list item's content. It passes the
     * title first and the subtitle second to WellnessPageIntro.
     */
    internal val settingsIntro: @Composable LazyItemScope.() -> Unit = {
        WellnessPageIntro(
            stringResource(R.string.settings),
            stringResource(R.string.wellness_settings_subtitle)
        )
    }

    /**
     * Like the dialog buttons, this holds only the label. The click action comes from wherever the
     * lambda is placed.
     */
    internal val forgetScannerButton: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.forget_scanner))
    }
}
