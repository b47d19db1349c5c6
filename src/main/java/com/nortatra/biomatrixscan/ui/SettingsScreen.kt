/*
 * Builds the settings list (language, personal licence, wellness center and saved scanner) and the
 * dialogs those panels open. A single nullable SettingsDialog value decides which dialog shows:
 * buttons set it, and every dialog clears it on dismiss, cancel or confirm, before any view-model
 * call. The licence and center panels read their own UI states. While either has an operation
 * running, all activate and deactivate buttons are disabled and a status line says whether it is
 * activating or deactivating. A language choice is written to AppPreferences and the activity is
 * recreated.
 */
package com.nortatra.biomatrixscan.ui

import android.app.Activity
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.nortatra.biomatrixscan.AppPreferences
import com.nortatra.biomatrixscan.BioMatrixViewModel
import com.nortatra.biomatrixscan.R
import com.nortatra.biomatrixscan.cloud.CloudOperation
import com.nortatra.biomatrixscan.cloud.PersonalLicenseOperation
import com.nortatra.biomatrixscan.ui.theme.Ash
import java.text.DateFormat
import java.util.Date

/**
 * Each entry pairs a locale tag, stored as is in preferences, with its label's string resource.
 * Tags are compared exactly, so a stored tag not in this list leaves every chip unselected.
 */
private val LANGUAGES = listOf(
    "en" to R.string.english, "th" to R.string.thai, "zh-CN" to R.string.chinese,
    "ja" to R.string.japanese, "ar-EG" to R.string.arabic, "ru" to R.string.russian,
)

/**
 * There is one value per dialog the screen can show. A null in the screen's state means no dialog.
 */
private enum class SettingsDialog { ActivateLicense, DeactivateLicense, ActivateCenter, DeactivateCenter }

/** Language, the personal licence, the wellness center and the saved scanner. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun SettingsScreen(viewModel: BioMatrixViewModel) {
    val context = LocalContext.current
    // The preferences are created once per composition and reused for reading and writing the
    // language tag.
    val preferences = remember { AppPreferences(context) }
    val license by viewModel.personalLicenseUiState.collectAsState()
    val cloud by viewModel.cloudUiState.collectAsState()
    val savedScanner by viewModel.savedScanner.collectAsState()
    var dialog by remember { mutableStateOf<SettingsDialog?>(null) }
    // busy disables the activate and deactivate buttons in both panels. It does not disable the
    // mode switch or the forget-scanner button.
    val busy = license.operation != null || cloud.operation != null

    LazyColumn(contentPadding = PaddingValues(20.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
        item(content = ComposableSingletonsSettingsScreen.settingsIntro)
        item {
            WellnessPanel {
                WellnessSectionHeading(stringResource(R.string.language))
                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    LANGUAGES.forEach { (tag, label) ->
                        FilterChip(
                            selected = preferences.languageTag == tag,
                            onClick = {
                                // The new locale applies when the activity is created again.
                                preferences.languageTag = tag
                                (context as? Activity)?.recreate()
                            },
                            label = { Text(stringResource(label)) },
                            modifier = Modifier.testTag("language-$tag"),
                        )
                    }
                }
            }
        }
        item {
            WellnessPanel {
                WellnessSectionHeading(stringResource(R.string.license))
                val activation = license.activation
                if (activation != null) {
                    Text(activation.fullName, style = MaterialTheme.typography.titleSmall)
                    Text("${stringResource(R.string.activation_date)}: ${formatDay(activation.activatedAtEpochMs)}", color = Ash)
                    Text(licenseExpiryText(activation.expiresAtEpochMs, activation.isLifetime), color = Ash)
                    OutlinedButton(onClick = { dialog = SettingsDialog.DeactivateLicense }, enabled = !busy, content = ComposableSingletonsSettingsScreen.deactivateLicenseButton)
                } else {
                    Button(onClick = { dialog = SettingsDialog.ActivateLicense }, enabled = !busy, modifier = Modifier.testTag("activate-license"), content = ComposableSingletonsSettingsScreen.activateLicenseButton)
                }
                // Any operation other than Deactivating is reported with the activating text.
                license.operation?.let { Text(stringResource(if (it == PersonalLicenseOperation.Deactivating) R.string.deactivating else R.string.activating), color = Ash) }
            }
        }
        item {
            WellnessPanel {
                WellnessSectionHeading(stringResource(R.string.wellness_center))
                val activation = cloud.activation
                if (activation != null) {
                    Text(activation.name, style = MaterialTheme.typography.titleSmall)
                    Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
                        Text(stringResource(R.string.wellness_center_mode), modifier = Modifier.weight(1f))
                        // The switch changes the center mode straight away, with no confirmation
                        // dialog, and stays enabled while busy.
                        Switch(checked = cloud.modeEnabled, onCheckedChange = { SetWellnessCenterModeRef(viewModel)(it) })
                    }
                    OutlinedButton(onClick = { dialog = SettingsDialog.DeactivateCenter }, enabled = !busy, content = ComposableSingletonsSettingsScreen.deactivateCenterButton)
                } else {
                    Button(onClick = { dialog = SettingsDialog.ActivateCenter }, enabled = !busy, modifier = Modifier.testTag("activate-center"), content = ComposableSingletonsSettingsScreen.activateCenterButton)
                }
                // As in the licence panel, any operation other than Deactivating shows the
                // activating text.
                cloud.operation?.let { Text(stringResource(if (it == CloudOperation.Deactivating) R.string.deactivating else R.string.activating), color = Ash) }
            }
        }
        item {
            WellnessPanel {
                WellnessSectionHeading(stringResource(R.string.saved_scanner))
                // The forget button below appears only when a scanner is saved. Without one, only
                // the fallback text shows.
                Text(savedScanner?.name ?: stringResource(R.string.no_saved_device), color = Ash)
                if (savedScanner != null) {
                    OutlinedButton(onClick = { ForgetSavedScannerRef(viewModel)() }, content = ComposableSingletonsSettingsScreen.forgetScannerButton)
                }
                VersionLabel()
            }
        }
    }

    // Because a single nullable value selects the dialog, at most one is composed, and null
    // composes nothing.
    when (dialog) {
        // Both activation dialogs reuse CodeDialog and differ only in their texts and in which
        // view-model action receives the code.
        SettingsDialog.ActivateLicense -> CodeDialog(
            title = ComposableSingletonsSettingsScreen.licenseTitle,
            label = ComposableSingletonsSettingsScreen.licenseActivationCodeLabel,
            confirm = ComposableSingletonsSettingsScreen.activateLicenseButton,
            dismiss = ComposableSingletonsSettingsScreen.activateLicenseCancelButton,
            onCode = { ActivatePersonalLicenseRef(viewModel)(it) },
            onClose = { dialog = null },
        )
        SettingsDialog.ActivateCenter -> CodeDialog(
            title = ComposableSingletonsSettingsScreen.wellnessCenterTitle,
            label = ComposableSingletonsSettingsScreen.centerActivationCodeLabel,
            confirm = ComposableSingletonsSettingsScreen.activateCenterButton,
            dismiss = ComposableSingletonsSettingsScreen.activateCenterCancelButton,
            onCode = { ActivateWellnessCenterRef(viewModel)(it) },
            onClose = { dialog = null },
        )
        // Deactivation needs a confirming tap. The dialog state is cleared before the view model
        // is called.
        SettingsDialog.DeactivateLicense -> AlertDialog(
            onDismissRequest = { dialog = null },
            title = ComposableSingletonsSettingsScreen.deactivateLicenseTitle,
            text = ComposableSingletonsSettingsScreen.deactivateLicenseWarning,
            confirmButton = { TextButton(onClick = { dialog = null; DeactivatePersonalLicenseRef(viewModel)() }, content = ComposableSingletonsSettingsScreen.deactivateLicenseButton) },
            dismissButton = { TextButton(onClick = { dialog = null }, content = ComposableSingletonsSettingsScreen.deactivateLicenseCancelButton) },
        )
        SettingsDialog.DeactivateCenter -> AlertDialog(
            onDismissRequest = { dialog = null },
            title = ComposableSingletonsSettingsScreen.deactivateCenterTitle,
            text = ComposableSingletonsSettingsScreen.deactivateCenterWarning,
            confirmButton = { TextButton(onClick = { dialog = null; DeactivateWellnessCenterRef(viewModel)() }, content = ComposableSingletonsSettingsScreen.deactivateCenterButton) },
            dismissButton = { TextButton(onClick = { dialog = null }, content = ComposableSingletonsSettingsScreen.deactivateCenterCancelButton) },
        )
        null -> Unit
    }
}

@Composable
private fun CodeDialog(
    title: @Composable () -> Unit,
    label: @Composable () -> Unit,
    confirm: @Composable androidx.compose.foundation.layout.RowScope.() -> Unit,
    dismiss: @Composable androidx.compose.foundation.layout.RowScope.() -> Unit,
    onCode: (String) -> Unit,
    onClose: () -> Unit,
) {
    // The typed code is remembered inside the dialog, so it is empty each time the dialog enters
    // composition.
    var code by remember { mutableStateOf("") }
    // Confirm is enabled only for non-blank text. It closes the dialog first, then passes the code
    // on exactly as typed, so " AB12 " arrives with its spaces.
    AlertDialog(
        onDismissRequest = onClose,
        title = title,
        text = { OutlinedTextField(code, { code = it }, label = label, singleLine = true, modifier = Modifier.testTag("activation-code")) },
        confirmButton = { TextButton(onClick = { onClose(); onCode(code) }, enabled = code.isNotBlank(), modifier = Modifier.testTag("confirm-activation"), content = confirm) },
        dismissButton = { TextButton(onClick = onClose, content = dismiss) },
    )
}

/** A personal licence's expiry, as Settings and the activation notice show it. */
@Composable
internal fun licenseExpiryText(expiresAtEpochMs: Long, lifetime: Boolean): String =
    "${stringResource(R.string.expiry_date)}: " +
        if (lifetime) stringResource(R.string.personal_license_lifetime) else formatDay(expiresAtEpochMs)

/**
 * Uses the default locale and time zone in medium date style, so the same epoch can show a
 * different day in another time zone.
 */
private fun formatDay(epochMs: Long): String = DateFormat.getDateInstance(DateFormat.MEDIUM).format(Date(epochMs))
