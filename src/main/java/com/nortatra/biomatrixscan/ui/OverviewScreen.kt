/*
 * Lists the selected user's saved measurements and routes every action on them through
 * confirmation dialogs. Each dialog is driven by its own piece of screen state: the tapped result,
 * the upload candidate, the delete candidate and a retrieving flag. The result dialog's buttons
 * clear the tapped result before they set a candidate or load the result, so that dialog closes as
 * the next one opens. Cloud actions appear only when a wellness-center activation exists and its
 * mode is on. Confirmed actions call the view model with the measurement's local id or the typed
 * cloud id.
 */
package com.nortatra.biomatrixscan.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.nortatra.biomatrixscan.BioMatrixViewModel
import com.nortatra.biomatrixscan.R
import com.nortatra.biomatrixscan.data.local.MeasurementSummary
import com.nortatra.biomatrixscan.ui.theme.Ash

/** The selected user's history, with the way to a new scan, a new user and the cloud. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun OverviewScreen(
    viewModel: BioMatrixViewModel,
    onAddUser: () -> Unit,
    onStartScanning: () -> Unit,
    onOpenResult: () -> Unit,
    onExploreExamples: () -> Unit,
) {
    // Each value is collected from a view-model flow, so the screen recomposes whenever any of
    // them changes.
    val history by viewModel.recentMeasurements.collectAsState()
    val cloud by viewModel.cloudUiState.collectAsState()
    val users by viewModel.users.collectAsState()
    val selectedUserId by viewModel.selectedUserId.collectAsState()
    // If the stored id matches no user in the list, this is null and the selected-person heading
    // is left out.
    val selectedUser = users.firstOrNull { it.id == selectedUserId }
    // This is kept as a State holder instead of a delegated var because the holder itself is
    // passed to ItemContent along with the history.
    val selectedMeasurement = remember { mutableStateOf<MeasurementSummary?>(null) }
    var uploadCandidate by remember { mutableStateOf<MeasurementSummary?>(null) }
    var deleteCandidate by remember { mutableStateOf<MeasurementSummary?>(null) }
    var retrieving by remember { mutableStateOf(false) }
    // Both conditions are required. An activation with the mode switched off hides the retrieve
    // button and the upload choice.
    val cloudReady = cloud.activation != null && cloud.modeEnabled

    LazyColumn(
        modifier = Modifier.testTag("overview"),
        contentPadding = PaddingValues(20.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        item(content = ComposableSingletons.wellnessWelcomeIntro)
        item {
            FlowRow(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                Button(onClick = onStartScanning, content = ComposableSingletons.startScanningButton)
                OutlinedButton(onClick = onAddUser, content = ComposableSingletons.addUserButton)
                if (cloudReady) OutlinedButton(onClick = { retrieving = true }, content = ComposableSingletons.cloudOutlinedButton)
            }
        }
        item { ExploreExamplesCard(onExplore = onExploreExamples) }
        selectedUser?.let { user -> item { SectionTitle("${stringResource(R.string.selected_person)}: ${user.fullName}") } }
        if (history.isEmpty()) {
            item(content = ComposableSingletons.noMeasurementsPanel)
        } else {
            // The key reads each entry's id, so a row keeps its identity when the history changes
            // order or size. All rows share one content type.
            items(
                count = history.size,
                key = ItemKey({ (it as MeasurementSummary).id }, history),
                contentType = ItemContentType({ "measurement" }, history),
                itemContent = { index -> ItemContent(history, selectedMeasurement).invoke(this, index) },
            )
        }
    }

    // Clearing the selection first closes this dialog at once. onOpenResult is handed to
    // loadMeasurement instead of being called here.
    selectedMeasurement.value?.let { measurement ->
        AlertDialog(
            onDismissRequest = { selectedMeasurement.value = null },
            title = { Text(measurement.fullName) },
            text = { Text(formatAnalyzePickerDate(measurement.startedAtEpochMs)) },
            confirmButton = {
                TextButton(
                    onClick = {
                        selectedMeasurement.value = null
                        viewModel.loadMeasurement(measurement.id, onOpenResult)
                    },
                    content = ComposableSingletons.seeDetailButton,
                )
            },
            // Each button stands on its own in the dialog's button row, which wraps where they do not fit.
            dismissButton = {
                TextButton(onClick = { selectedMeasurement.value = null; deleteCandidate = measurement }, content = ComposableSingletons.deleteOutlinedButton)
                if (cloudReady && measurement.cloudId == null && measurement.id > 0) {
                    // Upload is also limited to results with no cloud id yet and a positive local
                    // id.
                    TextButton(onClick = { selectedMeasurement.value = null; uploadCandidate = measurement }, content = ComposableSingletons.uploadToCloudButton)
                }
                TextButton(onClick = { selectedMeasurement.value = null }, content = ComposableSingletons.cancelTextButton)
            },
        )
    }
    // Confirming clears the candidate so the dialog closes, then asks the view model to upload by
    // local id.
    uploadCandidate?.let { measurement ->
        AlertDialog(
            onDismissRequest = { uploadCandidate = null },
            title = ComposableSingletons.uploadToCloudText,
            text = ComposableSingletons.confirmCloudUploadMessage,
            confirmButton = {
                TextButton(onClick = { uploadCandidate = null; UploadMeasurementToCloudRef(viewModel)(measurement.id) }, content = ComposableSingletons.uploadToCloudButton)
            },
            dismissButton = { TextButton(onClick = { uploadCandidate = null }, content = ComposableSingletons.cancelTextButton1) },
        )
    }
    // When the result already has a cloud id, a second warning is added after a line break.
    deleteCandidate?.let { measurement ->
        AlertDialog(
            onDismissRequest = { deleteCandidate = null },
            title = ComposableSingletons.deleteResultTitle,
            text = {
                Text(stringResource(R.string.delete_result_warning) + if (measurement.cloudId != null) "\n" + stringResource(R.string.delete_cloud_result_warning) else "")
            },
            confirmButton = {
                TextButton(onClick = { deleteCandidate = null; DeleteMeasurementRef(viewModel)(measurement.id) }, content = ComposableSingletons.deleteButton)
            },
            dismissButton = { TextButton(onClick = { deleteCandidate = null }, content = ComposableSingletons.cancelTextButton2) },
        )
    }
    // The field's text is remembered inside this branch, so it starts empty each time the dialog
    // opens. It is forgotten once retrieving turns false.
    if (retrieving) {
        var cloudId by remember { mutableStateOf("") }
        AlertDialog(
            onDismissRequest = { retrieving = false },
            title = ComposableSingletons.retrieveCloudResult,
            text = { OutlinedTextField(value = cloudId, onValueChange = { cloudId = it }, label = ComposableSingletons.cloudId, singleLine = true) },
            confirmButton = {
                TextButton(onClick = { retrieving = false; RestoreMeasurementFromCloudRef(viewModel)(cloudId) }, content = ComposableSingletons.retrieveButton)
            },
            dismissButton = { TextButton(onClick = { retrieving = false }, content = ComposableSingletons.cancelTextButton3) },
        )
    }
}

/** One saved result in the history: when, heart rate and functional state. */
@Composable
fun HistoryRecordCard(measurement: MeasurementSummary, onClick: (Long) -> Unit) {
    // The test tag carries the measurement id, and a click reports only that id to the caller.
    WellnessPanel(modifier = Modifier.testTag("measurement-${measurement.id}").clickable { onClick(measurement.id) }) {
        Column(verticalArrangement = Arrangement.spacedBy(4.dp), modifier = Modifier.fillMaxWidth()) {
            Text(formatAnalyzePickerDate(measurement.startedAtEpochMs), style = MaterialTheme.typography.titleSmall)
            // Heart rate is rounded to a whole number, and a missing fsi prints a dash. For
            // example, 71.6 with a null fsi shows 72 and -.
            Text(
                "${stringResource(R.string.heart_rate)} %.0f · ${stringResource(R.string.fsi)} %s".format(
                    measurement.heartRateBpm,
                    measurement.fsi?.let { "%.0f".format(it) } ?: "-",
                ),
                color = Ash,
                style = MaterialTheme.typography.bodySmall,
            )
            // This line appears only for results that already have a cloud id.
            measurement.cloudId?.let { Text(stringResource(R.string.cloud_id_value, it), color = Ash, style = MaterialTheme.typography.bodySmall) }
        }
    }
}
