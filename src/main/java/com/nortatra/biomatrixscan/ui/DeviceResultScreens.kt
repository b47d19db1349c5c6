/*
 * Renders the scanner setup screen and the measurement results screen from state that a
 * BioMatrixViewModel or the caller supplies. DeviceScreen collects the view model's device,
 * scanning, connection and saved-scanner flows, and routes button taps back to it through the *Ref
 * callables. ResultsScreen shows one of three things: a live recording panel while a scan runs, an
 * unavailable panel with the reason a scan ended, or the chaptered report. The report's export
 * button passes a callback to onExport, and that callback hands the finished file to shareReport.
 */
package com.nortatra.biomatrixscan.ui

import android.content.Intent
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import android.content.Context
import com.nortatra.biomatrixscan.BioMatrixViewModel
import com.nortatra.biomatrixscan.LiveScanState
import com.nortatra.biomatrixscan.data.local.MeasurementSummary
import com.nortatra.biomatrixscan.data.local.UserEntity
import com.nortatra.biomatrixscan.R
import com.nortatra.biomatrixscan.device.BleConnectionState
import com.nortatra.biomatrixscan.device.BleDeviceInfo
import com.nortatra.biomatrixscan.report.MeasurementReportPresentation
import com.nortatra.biomatrixscan.report.ReportExportState
import com.nortatra.biomatrixscan.ui.theme.Ash
import com.nortatra.biomatrixscan.ui.theme.SignalRed
import com.nortatra.biomatrixscan.ui.theme.SignatureGold
import java.io.File
import kotlin.math.roundToInt

/** Bluetooth permission, scanning, the nearby scanners and the connection. */
@Composable
fun DeviceScreen(viewModel: BioMatrixViewModel, onStartMeasurement: () -> Unit) {
    val devices by viewModel.devices.collectAsState()
    val scanning by viewModel.scanning.collectAsState()
    val connection by viewModel.connection.collectAsState()
    val savedScanner by viewModel.savedScanner.collectAsState()
    // Each return from the permission launcher bumps this counter, which changes the remember key
    // below and runs hasBluetoothPermission again. The launcher's result map itself is ignored.
    var permissionChecks by remember { mutableIntStateOf(0) }
    val permitted = remember(permissionChecks) { viewModel.hasBluetoothPermission() }
    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { permissionChecks++ }
    // Scanning stops when the screen leaves.
    DisposableEffect(Unit) { DeviceScreenDisposableEffectResult(StopDeviceScanRef(viewModel)) }

    LazyColumn(contentPadding = PaddingValues(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp), modifier = Modifier.testTag("device")) {
        item { WellnessPageIntro(stringResource(R.string.device_setup), stringResource(R.string.wellness_scan_subtitle)) }
        // Without permission, this panel appears and the Scan button further down is disabled.
        // Once permission is granted, both update on the next check.
        if (!permitted) {
            item {
                WellnessPanel {
                    Text(stringResource(R.string.bluetooth_permission_required))
                    Button(onClick = { permissionLauncher.launch(BLUETOOTH_PERMISSIONS) }, content = ComposableSingletonsDeviceResultScreens.grantPermissionButton)
                }
            }
        }
        item {
            WellnessPanel {
                Text(connectionText(connection), style = MaterialTheme.typography.titleSmall, modifier = Modifier.testTag("connection"))
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The scanning flag swaps the two buttons, so at any time only one of Stop and
                    // Scan is shown.
                    if (scanning) {
                        OutlinedButton(onClick = StopDeviceScanRef(viewModel)) { Text(stringResource(R.string.stop_scanning)) }
                    } else {
                        Button(onClick = ScanDevicesRef(viewModel), enabled = permitted, modifier = Modifier.testTag("scan")) { Text(stringResource(R.string.scan_devices)) }
                    }
                    // Disconnect is offered while connecting as well as when ready. Start
                    // measurement appears only in the Ready state.
                    if (connection is BleConnectionState.Ready || connection is BleConnectionState.Connecting) {
                        OutlinedButton(onClick = DisconnectRef(viewModel)) { Text(stringResource(R.string.disconnect)) }
                    }
                }
                if (connection is BleConnectionState.Ready) {
                    Button(onClick = onStartMeasurement, modifier = Modifier.testTag("start-measurement")) { Text(stringResource(R.string.start_measurement)) }
                }
            }
        }
        // A null saved scanner adds no item, so the reconnect and forget actions disappear with
        // it.
        savedScanner?.let { scanner ->
            item {
                WellnessPanel {
                    Text("${stringResource(R.string.saved_scanner)}: ${scanner.name}", color = Ash)
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        OutlinedButton(onClick = ConnectSavedScannerRef(viewModel)) { Text(stringResource(R.string.reconnect)) }
                        TextButton(onClick = ForgetSavedScannerRef(viewModel)) { Text(stringResource(R.string.forget)) }
                    }
                }
            }
        }
        item(content = ComposableSingletonsDeviceResultScreens.nearbyDevicesTitle)
        // The key is built from a lambda that reads each device's address, together with the
        // current devices list, and each row connects through the view model.
        items(
            count = devices.size,
            key = DeviceScreenItemKey({ (it as BleDeviceInfo).address }, devices),
            contentType = DeviceScreenItemContentType(DeviceScreenNullContentType, devices),
        ) { index -> DeviceScreenItemContent(devices, ConnectRef(viewModel)).invoke(this, index) }
    }
}

/** What BleEcgClient checks: the Bluetooth permissions from Android 12, location before it. */
private val BLUETOOTH_PERMISSIONS =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        // From Android 12 (API 31), BLE scanning and connecting need these two runtime
        // permissions. Older versions need fine location to receive scan results.
        arrayOf(android.Manifest.permission.BLUETOOTH_SCAN, android.Manifest.permission.BLUETOOTH_CONNECT)
    } else {
        arrayOf(android.Manifest.permission.ACCESS_FINE_LOCATION)
    }

/**
 * A Ready state shows the device name, or the address when the name is null. An Error state shows
 * its own message text rather than a string resource.
 */
@Composable
private fun connectionText(state: BleConnectionState): String = when (state) {
    BleConnectionState.Disconnected -> stringResource(R.string.disconnected)
    is BleConnectionState.Connecting -> stringResource(R.string.connecting)
    is BleConnectionState.Ready -> stringResource(R.string.device_ready) + " · " + (state.name ?: state.address)
    is BleConnectionState.Error -> state.message
}

/** A nearby scanner with its signal and the connect action. */
@Composable
fun DeviceRow(device: BleDeviceInfo, onConnect: (BleDeviceInfo) -> Unit) {
    WellnessPanel(modifier = Modifier.testTag("device-${device.address}")) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // weight(1f) lets the name and address column take the width left over after the
            // connect button.
            Column(Modifier.weight(1f)) {
                Text(device.name ?: device.address, style = MaterialTheme.typography.titleSmall)
                Text("${device.address} · ${device.rssi} dBm", color = Ash, style = MaterialTheme.typography.bodySmall)
            }
            TextButton(onClick = { onConnect(device) }, content = ComposableSingletonsDeviceResultScreens.connectButton)
        }
    }
}

/** The measurement while it records, then its result in chapters, with the PDF export. */
@Composable
fun ResultsScreen(
    modifier: Modifier,
    live: LiveScanState,
    user: UserEntity?,
    history: List<MeasurementSummary>,
    onBack: () -> Unit,
    onExport: (Context, (File) -> Unit) -> Unit,
    exportState: ReportExportState,
    onNewMeasurement: () -> Unit = {},
) {
    val context = LocalContext.current
    // The presentation is rebuilt whenever live, user or history changes, and it is null without a
    // user. The chosen chapter is not keyed, so it survives those rebuilds.
    val presentation = remember(live, user, history) { user?.let { MeasurementReportPresentation.fromLive(it, live, history) } }
    var chapter by remember { mutableStateOf(WellnessChapter.entries.first()) }

    LazyColumn(modifier.testTag("results"), contentPadding = PaddingValues(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        item { TextButton(onClick = onBack, content = ComposableSingletonsDeviceResultScreens.backToOverviewButton) }
        // This branch is checked first, so a report that can already be built stays hidden while
        // recording or finalizing.
        if (live.isRecording || live.isFinalizing) {
            item {
                WellnessPanel {
                    // The label is chosen in priority order: calibrating first, then finalizing,
                    // then recording.
                    Text(
                        stringResource(if (live.isCalibrating) R.string.calibrating_signal else if (live.isFinalizing) R.string.scan_capture_finalizing else R.string.recording_ecg),
                        style = MaterialTheme.typography.titleMedium,
                    )
                    // During calibration, the bar shows calibrationProgress. Otherwise it shows
                    // the share of collected RR intervals; for example, if the target were 120,
                    // then 60 intervals would give 0.5.
                    LinearProgressIndicator(
                        progress = { if (live.isCalibrating) live.calibrationProgress else live.rrIntervalsMs.size / BioMatrixViewModel.TARGET_RR_COUNT.toFloat() },
                        modifier = Modifier.fillMaxWidth(),
                        color = SignatureGold,
                    )
                    Text(liveSignalText(live), color = Ash, modifier = Modifier.testTag("signal-status"))
                    Text(stringResource(R.string.measurement_progress, live.rrIntervalsMs.size, BioMatrixViewModel.TARGET_RR_COUNT), color = Ash)
                    // The "%.0f" format rounds the heart rate to a whole number, so 72.6 shows as
                    // 73.
                    live.heartRateBpm?.let { Text("${stringResource(R.string.heart_rate)}: %.0f".format(it)) }
                }
            }
            // This compares with false explicitly, so a null value, meaning not yet known, shows
            // no panel.
            if (live.ecgSourceAvailable == false) item { WellnessPanel(content = ComposableSingletonsDeviceResultScreens.ecgSourceUnavailablePanel) }
            item { LiveCoherenceTrend(live.coherenceDynamics, live.coherenceState) }
            item { LiveAuraAndChakraPanel(live.provisionalAura, live.provisionalChakras, user?.gender, live.provisionalIndices?.fsi) }
        } else if (presentation == null) {
            item(content = ComposableSingletonsDeviceResultScreens.resultsUnavailablePanel)
            // No reason text is shown when scanEndReason returns null, for example for a scan that
            // never started.
            scanEndReason(live)?.let { reason -> item { Text(stringResource(reason), color = SignalRed, modifier = Modifier.testTag("scan-end-reason")) } }
        } else {
            // A result the scanner has just recorded, rather than one opened from the history.
            if (live.savedMeasurementId != null && live.validPacketCount > 0) {
                item {
                    WellnessPanel {
                        Text(stringResource(R.string.measurement_saved), style = MaterialTheme.typography.titleSmall)
                        Button(onClick = onNewMeasurement, modifier = Modifier.testTag("new-measurement")) { Text(stringResource(R.string.new_measurement)) }
                    }
                }
            }
            item { WellnessReportHero(presentation) }
            item { WellnessChapterPicker(selected = chapter, onSelect = { chapter = it }) }
            // Each section of the selected chapter becomes its own list item, and switching
            // chapters replaces the whole set.
            chapter.sections.forEach { section -> item { MeasurementResultSectionContent(section, presentation) } }
            item { WellnessNextChapter(chapter) { chapter = it } }
            item {
                // The button is disabled while generating, so only one export runs from here at a
                // time. Success and Idle both leave it enabled.
                Button(
                    onClick = { onExport(context) { file -> shareReport(context, file) } },
                    enabled = exportState != ReportExportState.Generating,
                    modifier = Modifier.testTag("export-pdf"),
                ) { Text(stringResource(if (exportState == ReportExportState.Generating) R.string.generating_report else R.string.export_pdf)) }
            }
            // Only a Failure adds the error text. A later successful export clears it, because
            // exportState changes.
            if (exportState is ReportExportState.Failure) item(content = ComposableSingletonsDeviceResultScreens.reportFailedText)
        }
    }
}

/** Where the signal stands while a measurement records. */
@Composable
private fun liveSignalText(live: LiveScanState): String = when {
    // The checks run in order, so a scan with no valid packets shows waiting even while
    // calibrating.
    live.validPacketCount == 0 -> stringResource(R.string.waiting_for_signal)
    // Calibration progress becomes a whole percentage; for example, 0.456 becomes 45.6, which
    // rounds to 46.
    live.isCalibrating -> stringResource(R.string.calibration_progress, (live.calibrationProgress * 100).roundToInt().toString())
    live.heartbeatEventCount == 0 -> stringResource(R.string.stabilizing_signal)
    else -> stringResource(R.string.receiving_signal)
}

/**
 * Why a started scan ended without a result. A scan the user stopped early leaves no user behind
 * (BioMatrixViewModel.finishMeasurement), while one the view model aborted keeps it.
 */
private fun scanEndReason(live: LiveScanState): Int? = when {
    // The first matching case wins. A scan that never started, has no user or has completed gives
    // no reason, and the later cases assume a started scan that ended without a result.
    live.startedAtEpochMs == 0L || live.measurementUserId == null || live.completedResult != null -> null
    !live.startCommandSent -> R.string.stream_command_failed
    live.legacyStatusDetected -> R.string.legacy_stream_detected
    // Notifications that arrived but produced no valid packets count as incompatible data. If no
    // notifications arrived at all, the next case reports that no data came.
    live.validPacketCount == 0 && live.notificationCount > 0 -> R.string.incompatible_stream_data
    live.validPacketCount == 0 -> R.string.no_stream_data
    else -> R.string.device_not_connected
}

/** Shares a report written under cacheDir/reports through the app's FileProvider. */
internal fun shareReport(context: android.content.Context, file: File) {
    // The authority is the package name plus ".files", which has to match the FileProvider
    // declared in the manifest for the URI to resolve.
    val uri = FileProvider.getUriForFile(context, "${context.packageName}.files", file)
    // The read-permission flag lets the app the user picks open the content URI without holding
    // any storage permission.
    val intent = Intent(Intent.ACTION_SEND).setType("application/pdf").putExtra(Intent.EXTRA_STREAM, uri)
        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    // Any failure to start the chooser, such as no activity being found, is swallowed, and nothing
    // is shown to the user.
    runCatching { context.startActivity(Intent.createChooser(intent, context.getString(R.string.share_report))) }
}
