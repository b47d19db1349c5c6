package com.nortatra.biomatrixscan.ui

import android.content.Intent
import android.media.MediaPlayer
import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.CompareArrows
import androidx.compose.material.icons.outlined.Assessment
import androidx.compose.material.icons.outlined.Bluetooth
import androidx.compose.material.icons.outlined.Home
import androidx.compose.material.icons.outlined.People
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.nortatra.biomatrixscan.BioMatrixViewModel
import com.nortatra.biomatrixscan.R
import com.nortatra.biomatrixscan.cloud.CloudErrorKind
import com.nortatra.biomatrixscan.cloud.CloudNotice
import com.nortatra.biomatrixscan.cloud.PersonalLicenseErrorKind
import com.nortatra.biomatrixscan.cloud.PersonalLicenseNotice
import com.nortatra.biomatrixscan.ui.theme.Ash
import com.nortatra.biomatrixscan.ui.theme.SignatureGold
import com.nortatra.biomatrixscan.update.AppUpdate
import com.nortatra.biomatrixscan.update.AppUpdateService
import kotlinx.coroutines.delay

/** The version the app states, as the update check and the cloud calls send it. */
internal const val APP_VERSION = "3.1"
private const val SPLASH_MS = 1_200L

@Composable
fun BioMatrixApp(viewModel: BioMatrixViewModel) {
    var showSplash by rememberSaveable { mutableStateOf(true) }
    LaunchedEffect(Unit) {
        delay(SPLASH_MS)
        showSplash = false
    }
    if (showSplash) {
        WellnessBackdrop(
            modifier = Modifier.fillMaxSize().testTag("splash"),
            contentAlignment = Alignment.Center,
            content = ComposableSingletonsBioMatrixApp.splashContent,
        )
        return
    }
    var screen by rememberSaveable { mutableStateOf(AppScreen.Overview) }
    // Non-null while the example journal is open, with the page it shows.
    var exampleScreen by rememberSaveable { mutableStateOf<AppScreen?>(null) }
    var activationRequired by remember { mutableStateOf(false) }
    var update by remember { mutableStateOf<AppUpdate?>(null) }
    val authorized by viewModel.measurementAuthorized.collectAsState()
    val liveScan by viewModel.liveScan.collectAsState()
    val users by viewModel.users.collectAsState()
    val selectedUserId by viewModel.selectedUserId.collectAsState()
    val selectedUser = users.firstOrNull { it.id == selectedUserId }
    val history by viewModel.measurementUserHistory.collectAsState()
    val exportState by viewModel.reportExportState.collectAsState()
    val comparisonExportState by viewModel.comparisonExportState.collectAsState()
    val comparisonMeasurements by viewModel.comparisonMeasurements.collectAsState()
    val comparisonReports by viewModel.comparisonReports.collectAsState()
    val context = LocalContext.current
    val view = LocalView.current
    val scope = rememberCoroutineScope()

    LaunchedEffect(Unit) { update = runCatching { checkAppUpdate() }.getOrNull() }
    val player = remember { MediaPlayer.create(context, R.raw.scan_complete) }
    DisposableEffect(player) { ReleasePlayerDisposable(player) }
    val announcement = stringResource(R.string.measurement_complete)
    LaunchedEffect(viewModel) {
        viewModel.automaticScanCompletions.collect(CompletionAnnouncer(view, announcement, player, scope))
    }
    // The screen stays on while a measurement records.
    if (liveScan.isRecording) {
        DisposableEffect(view) {
            val previous = view.keepScreenOn
            view.keepScreenOn = true
            KeepScreenOnDisposable(view, previous)
        }
    }
    // Activations are checked again whenever the app returns to the foreground.
    val lifecycleOwner = LocalLifecycleOwner.current
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) viewModel.refreshActivations()
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        LifecycleObserverDisposable(lifecycleOwner, observer)
    }
    val requestMeasurement = { next: AppScreen -> if (authorized) screen = next else activationRequired = true }

    WellnessBackdrop(Modifier.fillMaxSize()) {
        Scaffold(
            topBar = ComposableSingletonsBioMatrixApp.brandHeaderTopBar,
            bottomBar = { BottomNavigation(selected = screen, onSelected = { screen = it; exampleScreen = null }) },
            containerColor = Color.Transparent,
        ) { padding ->
            Box(Modifier.padding(padding).fillMaxSize()) {
                val example = exampleScreen
                if (example != null) {
                    ExampleJournalContent(example, { exampleScreen = it }, { exampleScreen = null })
                    return@Box
                }
                when (screen) {
                    AppScreen.Overview -> OverviewScreen(
                        viewModel = viewModel,
                        onAddUser = { screen = AppScreen.Users },
                        onStartScanning = { requestMeasurement(AppScreen.Device) },
                        onOpenResult = { screen = AppScreen.Results },
                        onExploreExamples = { exampleScreen = AppScreen.Overview },
                    )
                    AppScreen.Users -> UsersScreen(viewModel)
                    AppScreen.Settings -> SettingsScreen(viewModel)
                    AppScreen.Device -> DeviceScreen(viewModel, onStartMeasurement = {
                        if (authorized) {
                            StartMeasurementRef(viewModel)()
                            screen = AppScreen.Results
                        } else {
                            activationRequired = true
                        }
                    })
                    AppScreen.Results -> Column {
                        if (liveScan.isRecording) {
                            Button(onClick = StopMeasurementRef(viewModel), modifier = Modifier.padding(horizontal = 20.dp)) {
                                Text(stringResource(R.string.stop_measurement))
                            }
                        }
                        ResultsScreen(
                            Modifier,
                            liveScan,
                            users.firstOrNull { it.id == liveScan.measurementUserId },
                            history,
                            { screen = AppScreen.Overview },
                            CreateReportRef(viewModel),
                            exportState,
                            onNewMeasurement = {
                                viewModel.clearCompletedMeasurement()
                                screen = AppScreen.Device
                            },
                        )
                    }
                    AppScreen.Compare -> CompareScreen(
                        Modifier,
                        selectedUser,
                        comparisonMeasurements,
                        comparisonReports,
                        { viewModel.prepareComparison(selectedUser?.id) },
                        LoadComparisonReportsRef(viewModel),
                        comparisonExportState,
                        { beforeId, afterId, onReady ->
                            selectedUser?.let { viewModel.createComparisonReport(context, it.id, beforeId, afterId, onReady) }
                        },
                    )
                }
            }
        }
    }

    if (activationRequired) {
        AlertDialog(
            onDismissRequest = { activationRequired = false },
            title = ComposableSingletonsBioMatrixApp.activationRequiredTitle,
            text = ComposableSingletonsBioMatrixApp.activationRequiredMessage,
            confirmButton = {
                TextButton(onClick = { activationRequired = false }, content = ComposableSingletonsBioMatrixApp.activationRequiredDoneButton)
            },
        )
    }
    NoticeDialogs(viewModel, onSeeDetail = { measurementId ->
        viewModel.loadMeasurement(measurementId) { screen = AppScreen.Results }
    })
    update?.let { available ->
        AlertDialog(
            onDismissRequest = { update = null },
            title = ComposableSingletonsBioMatrixApp.updateAvailableTitle,
            text = { Text(stringResource(R.string.update_available_message, available.availableVersion)) },
            confirmButton = {
                TextButton(
                    onClick = {
                        update = null
                        runCatching {
                            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(AppUpdateService.APK_DOWNLOAD_URL)))
                        }.onFailure { Toast.makeText(context, R.string.update_download_error, Toast.LENGTH_LONG).show() }
                    },
                    content = ComposableSingletonsBioMatrixApp.downloadUpdateButton,
                )
            },
            dismissButton = {
                TextButton(onClick = { update = null }, content = ComposableSingletonsBioMatrixApp.updateLaterButton)
            },
        )
    }
}

/** The cloud and licence outcomes, each shown once and then consumed. */
@Composable
private fun NoticeDialogs(viewModel: BioMatrixViewModel, onSeeDetail: (Long) -> Unit) {
    val cloud by viewModel.cloudUiState.collectAsState()
    val license by viewModel.personalLicenseUiState.collectAsState()
    cloud.notice?.let { notice ->
        val restored = notice as? CloudNotice.Restored
        AlertDialog(
            onDismissRequest = viewModel::consumeCloudNotice,
            title = { Text(stringResource(cloudNoticeTitle(notice))) },
            text = { Text(cloudNoticeText(notice)) },
            confirmButton = {
                TextButton(onClick = viewModel::consumeCloudNotice, content = ComposableSingletonsBioMatrixApp.cloudNoticeDoneButton)
            },
            dismissButton = restored?.let {
                {
                    TextButton(
                        onClick = {
                            viewModel.consumeCloudNotice()
                            onSeeDetail(it.measurementId)
                        },
                        content = ComposableSingletonsBioMatrixApp.seeDetailButton,
                    )
                }
            },
        )
    }
    license.notice?.let { notice ->
        AlertDialog(
            onDismissRequest = viewModel::consumePersonalLicenseNotice,
            title = { Text(stringResource(licenseNoticeTitle(notice))) },
            text = { Text(licenseNoticeText(notice, license.activation?.isLifetime == true)) },
            confirmButton = {
                TextButton(onClick = viewModel::consumePersonalLicenseNotice, content = ComposableSingletonsBioMatrixApp.licenseNoticeDoneButton)
            },
        )
    }
}

private fun cloudNoticeTitle(notice: CloudNotice): Int = when (notice) {
    is CloudNotice.Activated -> R.string.wellness_center_activated
    CloudNotice.Deactivated -> R.string.wellness_center_deactivated
    is CloudNotice.Uploaded -> R.string.cloud_upload_complete
    is CloudNotice.Restored -> R.string.cloud_result_restored
    is CloudNotice.Failure -> R.string.cloud_operation_failed
}

@Composable
private fun cloudNoticeText(notice: CloudNotice): String = when (notice) {
    is CloudNotice.Activated -> stringResource(R.string.wellness_center_activated_message) + "\n" + notice.centerName
    CloudNotice.Deactivated -> stringResource(R.string.wellness_center_deactivated_message)
    is CloudNotice.Uploaded ->
        stringResource(R.string.cloud_upload_complete_message) + "\n" + stringResource(R.string.cloud_id_value, notice.cloudId)
    is CloudNotice.Restored ->
        stringResource(R.string.cloud_result_restored_message) + "\n" + stringResource(R.string.cloud_id_value, notice.cloudId)
    is CloudNotice.Failure -> stringResource(
        when (notice.kind) {
            CloudErrorKind.InvalidActivationCode -> R.string.cloud_error_invalid_activation
            CloudErrorKind.Unauthorized -> R.string.cloud_error_unauthorized
            CloudErrorKind.NotFound -> R.string.cloud_error_not_found
            CloudErrorKind.InvalidData -> R.string.cloud_error_invalid_data
            CloudErrorKind.Network -> R.string.cloud_error_network
            CloudErrorKind.Server -> R.string.cloud_error_server
        }
    )
}

private fun licenseNoticeTitle(notice: PersonalLicenseNotice): Int = when (notice) {
    is PersonalLicenseNotice.Activated -> R.string.license_activated
    PersonalLicenseNotice.Deactivated -> R.string.license_deactivated
    is PersonalLicenseNotice.Failure -> R.string.activation_failed
}

@Composable
private fun licenseNoticeText(notice: PersonalLicenseNotice, lifetime: Boolean): String = when (notice) {
    is PersonalLicenseNotice.Activated -> stringResource(R.string.license_activated_message) + "\n" + notice.fullName + "\n" +
        licenseExpiryText(notice.expiresAtEpochMs, lifetime)
    PersonalLicenseNotice.Deactivated -> stringResource(R.string.license_deactivated_message)
    is PersonalLicenseNotice.Failure -> stringResource(
        when (notice.kind) {
            PersonalLicenseErrorKind.InvalidActivationCode -> R.string.license_error_invalid_activation
            PersonalLicenseErrorKind.ActivationCodeUsed -> R.string.license_error_code_used
            PersonalLicenseErrorKind.Expired -> R.string.license_error_expired
            PersonalLicenseErrorKind.Unauthorized -> R.string.license_error_unauthorized
            PersonalLicenseErrorKind.InvalidData -> R.string.license_error_invalid_data
            PersonalLicenseErrorKind.Network -> R.string.cloud_error_network
            PersonalLicenseErrorKind.Server -> R.string.cloud_error_server
        }
    )
}

@Composable
fun BrandHeader() = ComposableSingletonsBioMatrixApp.brandHeaderContent()

@Composable
fun VersionLabel(modifier: Modifier = Modifier) {
    Text(
        stringResource(R.string.app_version_format, APP_VERSION),
        modifier = modifier,
        color = Ash,
        style = MaterialTheme.typography.labelSmall,
    )
}

@Composable
fun BottomNavigation(selected: AppScreen, onSelected: (AppScreen) -> Unit) {
    NavigationBar(containerColor = MaterialTheme.colorScheme.surface) {
        AppScreen.entries.forEach { entry ->
            NavigationBarItem(
                selected = entry == selected,
                onClick = { onSelected(entry) },
                icon = { Icon(entry.icon, contentDescription = null) },
                // The label may reach past its item's padding, so that a whole word shows on a phone.
                label = {
                    Text(
                        stringResource(entry.titleRes),
                        maxLines = 1,
                        softWrap = false,
                        style = MaterialTheme.typography.labelSmall.copy(letterSpacing = 0.sp),
                        modifier = Modifier.wrapContentWidth(unbounded = true),
                    )
                },
                modifier = Modifier.testTag("nav-${entry.name}"),
            )
        }
    }
}

private val AppScreen.icon: ImageVector
    get() = when (this) {
        AppScreen.Overview -> Icons.Outlined.Home
        AppScreen.Users -> Icons.Outlined.People
        AppScreen.Compare -> Icons.AutoMirrored.Outlined.CompareArrows
        AppScreen.Device -> Icons.Outlined.Bluetooth
        AppScreen.Settings -> Icons.Outlined.Settings
        AppScreen.Results -> Icons.Outlined.Assessment
    }

private val AppScreen.titleRes: Int
    get() = when (this) {
        AppScreen.Overview -> R.string.overview
        AppScreen.Users -> R.string.users
        AppScreen.Compare -> R.string.compare
        AppScreen.Device -> R.string.device
        AppScreen.Settings -> R.string.settings
        AppScreen.Results -> R.string.results
    }

@Composable
fun SectionTitle(text: String, modifier: Modifier = Modifier) {
    Text(text, modifier = modifier.padding(vertical = 8.dp), color = SignatureGold, style = MaterialTheme.typography.titleMedium)
}

@Composable
fun EmptyPanel(text: String, modifier: Modifier = Modifier) {
    WellnessPanel(modifier = modifier.fillMaxWidth()) {
        Text(text, color = Ash, style = MaterialTheme.typography.bodyMedium)
    }
}
