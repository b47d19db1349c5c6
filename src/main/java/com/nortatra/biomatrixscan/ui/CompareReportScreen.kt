/*
 * Lets the user pick a before and an after measurement, requests reports for that pair, and shows
 * them side by side with a PDF export that is shared through a chooser. CompareScreen holds both
 * picks and the open picker slot in state that resets when the user id changes. Its effects call
 * onLoad and then onLoadReports each time the user or a pick changes. A Ready, Loading or Failure
 * report state counts only when its ids match the current picks. PairedMeasurementReports lays out
 * headers, sections and export rows through PairedReportRow, so every row shares one fixed width.
 */
package com.nortatra.biomatrixscan.ui

import android.content.Intent
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import com.nortatra.biomatrixscan.ComparisonReportsState
import com.nortatra.biomatrixscan.R
import com.nortatra.biomatrixscan.data.local.MeasurementComparisonProjection
import com.nortatra.biomatrixscan.data.local.UserEntity
import com.nortatra.biomatrixscan.report.MeasurementReportPresentation
import com.nortatra.biomatrixscan.report.ReportExportState
import com.nortatra.biomatrixscan.report.ReportLocalePolicy
import com.nortatra.biomatrixscan.ui.theme.Ash as ash
import com.nortatra.biomatrixscan.ui.theme.FrequencyBlue as frequencyBlue
import com.nortatra.biomatrixscan.ui.theme.Graphite as graphite
import com.nortatra.biomatrixscan.ui.theme.SignalRed as signalRed
import com.nortatra.biomatrixscan.ui.theme.SignatureGold as signatureGold
import com.nortatra.biomatrixscan.ui.theme.WellnessInk as wellnessInk
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The screen only requests data. Measurements and report state come back in as parameters, so what
 * it shows depends on the caller feeding results of onLoad and onLoadReports back into
 * measurements and reportsState.
 */
@Composable
fun CompareScreen(
    modifier: Modifier,
    user: UserEntity?,
    measurements: List<MeasurementComparisonProjection>,
    reportsState: ComparisonReportsState,
    onLoad: () -> Unit,
    onLoadReports: (Long?, Long?, Long?) -> Unit,
    exportState: ReportExportState,
    onExportComparison: (Long, Long, (File) -> Unit) -> Unit,
    initialBeforeId: Long? = null,
    initialAfterId: Long? = null
) {
    val userId = user?.id
    // Runs on first composition and again whenever the user id changes, including a change to or
    // from no user.
    LaunchedEffect(userId) {
        onLoad()
    }
    val sortedMeasurements = remember(measurements) {
        // Oldest first by start time, with ties broken by id so that order stays stable. Example:
        // two measurements started at the same millisecond with ids 4 and 9 are listed 4 then 9.
        measurements.sortedWith(compareBy({ it.startedAtEpochMs }, { it.id }))
    }
    val measurementIds = remember(sortedMeasurements) {
        // A set is compared by its members, so a fresh list with the same ids gives an equal key.
        // The list is rebuilt only when the sorted list instance changes.
        sortedMeasurements.mapTo(linkedSetOf()) { it.id }
    }
    // Keyed on the user id, so switching user restores the initial ids given by the caller, not
    // null. The same initial ids apply to every user.
    var beforeId by remember(userId) { mutableStateOf(initialBeforeId) }
    var afterId by remember(userId) { mutableStateOf(initialAfterId) }
    // Null means no picker dialog is open.
    var openSlot by remember(userId) { mutableStateOf<ComparisonSlot?>(null) }

    // Keyed on the id set, which changes only when ids are added or removed, not on reordering. A
    // pick whose measurement has gone is cleared here, and the effect below then requests reports
    // for the new pair. An empty id set leaves the picks as they are, since the list may not have
    // loaded yet.
    LaunchedEffect(measurementIds) {
        if (measurementIds.isEmpty()) return@LaunchedEffect
        if (beforeId != null && beforeId !in measurementIds) {
            beforeId = null
        }
        if (afterId != null && afterId !in measurementIds) {
            afterId = null
        }
    }

    // Runs on first composition and after any pick changes, including when a pick is cleared to
    // null. Null ids are passed through as they are, so the receiver must accept a missing user or
    // a half-chosen pair.
    LaunchedEffect(userId, beforeId, afterId) {
        onLoadReports(userId, beforeId, afterId)
    }

    // Null when the pick is null or its id is not in the current list. The button then shows no
    // date.
    val beforeMeasurement = sortedMeasurements.firstOrNull { it.id == beforeId }
    val afterMeasurement = sortedMeasurements.firstOrNull { it.id == afterId }
    // A Ready result for an earlier pair is ignored. Example: the state is Ready for ids 1 and 2
    // but the picks are 1 and 3, so this is null. The screen then shows the empty panel until a
    // state for 1 and 3 arrives.
    val pairedReports = (reportsState as? ComparisonReportsState.Ready)
        ?.takeIf { it.beforeId == beforeId && it.afterId == afterId }
    // The comparison with true turns the null from a non-Loading state into false. pairedFailed
    // below works the same way.
    val pairedLoading = (reportsState as? ComparisonReportsState.Loading)?.let {
        it.beforeId == beforeId && it.afterId == afterId
    } == true
    val pairedFailed = (reportsState as? ComparisonReportsState.Failure)?.let {
        it.beforeId == beforeId && it.afterId == afterId
    } == true

    Column(
        modifier = modifier
            .fillMaxSize()
            .padding(horizontal = 20.dp, vertical = 16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        WellnessPageIntro(
            title = stringResource(R.string.analyze),
            subtitle = stringResource(R.string.wellness_analyze_subtitle)
        )
        Spacer(Modifier.height(12.dp))
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Both slot buttons are disabled until there is a user and at least one measurement.
            ResultPickerButton(
                label = stringResource(R.string.before_recording),
                date = beforeMeasurement?.let { formatAnalyzePickerDate(it.startedAtEpochMs) },
                accent = frequencyBlue,
                enabled = user != null && sortedMeasurements.isNotEmpty(),
                modifier = Modifier
                    .weight(1f)
                    .testTag("comparison-slot-before"),
                onClick = { openSlot = ComparisonSlot.Before }
            )
            ResultPickerButton(
                label = stringResource(R.string.after_recording),
                date = afterMeasurement?.let { formatAnalyzePickerDate(it.startedAtEpochMs) },
                accent = signatureGold,
                enabled = user != null && sortedMeasurements.isNotEmpty(),
                modifier = Modifier
                    .weight(1f)
                    .testTag("comparison-slot-after"),
                onClick = { openSlot = ComparisonSlot.After }
            )
        }
        when {
            // The when branches are checked in order. The final else covers no picks, a half pick,
            // a state for another pair, and any other state.
            pairedLoading -> Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.Center
            ) {
                CircularProgressIndicator(color = signatureGold)
            }
            pairedReports != null -> {
                Spacer(Modifier.height(14.dp))
                PairedMeasurementReports(
                    before = pairedReports.before,
                    after = pairedReports.after,
                    exportState = exportState,
                    onExportComparison = onExportComparison,
                    modifier = Modifier.fillMaxSize()
                )
            }
            pairedFailed -> Text(
                text = stringResource(R.string.report_generation_failed),
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 20.dp),
                color = signalRed,
                textAlign = TextAlign.Center
            )
            else -> {
                Spacer(Modifier.height(24.dp))
                WellnessPanel {
                    Text(
                        text = stringResource(R.string.wellness_compare_empty),
                        modifier = Modifier.fillMaxWidth(),
                        style = MaterialTheme.typography.bodyLarge,
                        color = wellnessInk,
                        textAlign = TextAlign.Center
                    )
                    Text(
                        text = stringResource(R.string.select_comparison_target),
                        modifier = Modifier
                            .padding(top = 8.dp)
                            .fillMaxWidth(),
                        color = ash,
                        textAlign = TextAlign.Center
                    )
                }
            }
        }
    }

    // While a slot is open the dialog shows. Selecting writes that slot and closes the dialog, and
    // the new pick then triggers the report effect above. The other slot's id is passed as
    // unavailable, so one measurement cannot fill both slots.
    openSlot?.let { slot ->
        MeasurementPickerDialog(
            slot = slot,
            measurements = sortedMeasurements,
            selectedId = if (slot == ComparisonSlot.Before) beforeId else afterId,
            unavailableId = if (slot == ComparisonSlot.Before) afterId else beforeId,
            onDismiss = { openSlot = null },
            onSelect = { selectedId ->
                if (slot == ComparisonSlot.Before) {
                    beforeId = selectedId
                } else {
                    afterId = selectedId
                }
                openSlot = null
            }
        )
    }
}


/**
 * Shows a slot label over the picked measurement's date. The date is null while nothing is picked.
 */
@Composable
private fun ResultPickerButton(
    label: String,
    date: String?,
    accent: Color,
    enabled: Boolean,
    modifier: Modifier,
    onClick: () -> Unit
) {
    // With no pick, the border is a faded grey and the text uses the ink colour. Once a date is
    // present, both switch to the slot's accent.
    val buttonAccent = if (date == null) ash.copy(alpha = 0.45f) else accent
    OutlinedButton(
        onClick = onClick,
        modifier = modifier.heightIn(min = 72.dp),
        enabled = enabled,
        shape = RoundedCornerShape(20.dp),
        colors = ButtonDefaults.outlinedButtonColors(
            contentColor = if (date == null) wellnessInk else accent,
            disabledContentColor = ash.copy(alpha = 0.55f)
        ),
        border = BorderStroke(1.5.dp, buttonAccent),
        contentPadding = PaddingValues(horizontal = 8.dp, vertical = 6.dp)
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Text(text = label, fontWeight = FontWeight.Bold)
            Text(
                text = date ?: "",
                style = MaterialTheme.typography.labelSmall,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }
    }
}

/**
 * Lists measurements newest first and reports the tapped id through onSelect. It never changes
 * picks itself.
 */
@Composable
private fun MeasurementPickerDialog(
    slot: ComparisonSlot,
    measurements: List<MeasurementComparisonProjection>,
    selectedId: Long?,
    unavailableId: Long?,
    onDismiss: () -> Unit,
    onSelect: (Long) -> Unit
) {
    // Uses the same strings as the slot buttons, so the title names the slot being filled.
    val title = stringResource(
        if (slot == ComparisonSlot.Before) R.string.before_recording
        else R.string.after_recording
    )
    val latestFirstMeasurements = remember(measurements) {
        // The input arrives oldest first from CompareScreen, so a reversed view puts the newest on
        // top.
        measurements.asReversed()
    }
    // False when the list is empty or when its only measurement is already held by the other slot.
    // Example: the single measurement with id 5 is the before pick, so opening the after slot
    // shows the need-two-measurements text instead of a list.
    val anySelectableMeasurement = latestFirstMeasurements.any { measurement ->
        measurement.id != unavailableId
    }
    // The confirm button is empty because tapping a row is the confirmation. Cancel and outside
    // taps both call onDismiss.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {},
        dismissButton = {
            TextButton(onClick = onDismiss) {
                Text(stringResource(R.string.cancel))
            }
        },
        title = {
            Text(
                text = title,
                color = wellnessInk,
                fontWeight = FontWeight.Bold
            )
        },
        text = {
            if (!anySelectableMeasurement) {
                Text(
                    text = stringResource(R.string.need_two_measurements),
                    color = ash
                )
            } else {
                LazyColumn(
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(max = 460.dp)
                ) {
                    // Rows are keyed by measurement id. The other slot's measurement stays visible
                    // but is disabled, so keys remain unique.
                    items(latestFirstMeasurements, key = { it.id }) { measurement ->
                        TextButton(
                            onClick = { onSelect(measurement.id) },
                            enabled = measurement.id != unavailableId
                        ) {
                            Text(formatAnalyzePickerDate(measurement.startedAtEpochMs))
                        }
                    }
                }
            }
        },
        shape = RoundedCornerShape(8.dp)
    )
}

/**
 * Takes up the rest of the screen below the picks. The chapter picker chooses which report
 * sections appear as before and after rows.
 */
@Composable
private fun PairedMeasurementReports(
    before: MeasurementReportPresentation,
    after: MeasurementReportPresentation,
    exportState: ReportExportState,
    onExportComparison: (Long, Long, (File) -> Unit) -> Unit,
    modifier: Modifier = Modifier
) {
    val context = LocalContext.current
    val exportChooserTitle = stringResource(R.string.share_report)
    val horizontalScrollState = rememberScrollState()
    // The chapter lives only while this composable stays in composition. It returns to Summary
    // when, for example, a new pair shows the loading spinner in its place.
    var selectedChapter by remember { mutableStateOf(WellnessChapter.Summary) }
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        WellnessChapterPicker(
            selected = selectedChapter,
            onSelect = { selectedChapter = it }
        )
        Spacer(Modifier.height(12.dp))
        // The weight gives the report list all height left under the chapter picker, and the
        // constraints give the width the layout is chosen from.
        BoxWithConstraints(modifier = Modifier.weight(1f)) {
            val gap = 14.dp
            // Example: at 800dp wide the layout is wide, so each card is (800 - 14) / 2 = 393dp
            // and the content is exactly 800dp. At 360dp each card is 336dp and the content is
            // 686dp. The first view then shows the before card plus 10dp of the after card.
            val wideLayout = maxWidth >= 720.dp
            val pairCardWidth: Dp = if (wideLayout) {
                (maxWidth - gap) / 2
            } else {
                maxWidth - 24.dp
            }
            val pairContentWidth: Dp = pairCardWidth * 2 + gap
            // Narrow screens scroll sideways to show both reports
            val horizontalModifier = if (wideLayout) {
                Modifier
            } else {
                Modifier.horizontalScroll(horizontalScrollState)
            }
            // Every item sets an explicit width from pairCardWidth or pairContentWidth. Rows
            // therefore line up under one sideways scroll instead of each filling the measured
            // width.
            LazyColumn(
                modifier = Modifier
                    .fillMaxSize()
                    .then(horizontalModifier),
                contentPadding = PaddingValues(bottom = 20.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp)
            ) {
                // Item keys are fixed strings or built from section names, so they must stay
                // unique across the whole list.
                item(key = "comparison-headers") {
                    PairedReportRow(
                        contentWidth = pairContentWidth,
                        paneWidth = pairCardWidth,
                        gap = gap,
                        beforeContent = {
                            ComparisonReportHeader(
                                label = stringResource(R.string.before_recording),
                                presentation = before,
                                accent = frequencyBlue
                            )
                        },
                        afterContent = {
                            ComparisonReportHeader(
                                label = stringResource(R.string.after_recording),
                                presentation = after,
                                accent = signatureGold
                            )
                        }
                    )
                }
                // A null method on one side and a present one on the other also count as
                // different. When both are null, no warning is shown.
                if (before.analysis.hrvMethod?.version != after.analysis.hrvMethod?.version) {
                    item(key = "comparison-method-warning") {
                        Text(
                            text = stringResource(R.string.hrv_mixed_methods),
                            modifier = Modifier.width(pairCardWidth),
                            color = signatureGold,
                            style = MaterialTheme.typography.bodyMedium
                        )
                    }
                }
                // One row per section of the selected chapter, keyed by section name. A chapter
                // listing the same section twice would repeat a key.
                selectedChapter.sections.forEach { section ->
                    item(key = "comparison-${section.name}") {
                        PairedReportRow(
                            contentWidth = pairContentWidth,
                            paneWidth = pairCardWidth,
                            gap = gap,
                            beforeContent = { MeasurementResultSectionContent(section, before) },
                            afterContent = { MeasurementResultSectionContent(section, after) }
                        )
                    }
                }
                // Copied into locals so the null checks below smart-cast them to Long inside the
                // click lambda.
                val beforeMeasurementId = before.measurementId
                val afterMeasurementId = after.measurementId
                // With either id missing, no export button is shown.
                if (beforeMeasurementId != null && afterMeasurementId != null) {
                    item(key = "comparison-export") {
                        Box(
                            modifier = Modifier.width(pairContentWidth),
                            contentAlignment = Alignment.Center
                        ) {
                            // The caller generates the PDF and invokes the callback with the file.
                            // The file is then shared as a content URI built by FileProvider under
                            // the package name plus ".files", which must match a registered
                            // provider authority or getUriForFile throws.
                            Button(
                                onClick = {
                                    onExportComparison(
                                        beforeMeasurementId,
                                        afterMeasurementId
                                    ) { file ->
                                        val uri = FileProvider.getUriForFile(
                                            context,
                                            "${context.packageName}.files",
                                            file
                                        )
                                        val sendIntent = Intent(Intent.ACTION_SEND).apply {
                                            type = "application/pdf"
                                            putExtra(Intent.EXTRA_STREAM, uri)
                                            // Without this flag, the app chosen in the chooser
                                            // could not read the content URI.
                                            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                                        }
                                        context.startActivity(
                                            Intent.createChooser(sendIntent, exportChooserTitle)
                                        )
                                    }
                                },
                                modifier = Modifier
                                    .width(pairCardWidth)
                                    .height(52.dp)
                                    .testTag("comparison-export"),
                                enabled = exportState !is ReportExportState.Generating,
                                shape = RoundedCornerShape(8.dp),
                                colors = ButtonDefaults.buttonColors(
                                    containerColor = signatureGold,
                                    contentColor = Color.White
                                )
                            ) {
                                // The spinner and the generating text both follow the same export
                                // state, so the label and indicator change together.
                                if (exportState is ReportExportState.Generating) {
                                    CircularProgressIndicator(
                                        modifier = Modifier.size(20.dp),
                                        color = graphite,
                                        strokeWidth = 2.dp
                                    )
                                    Spacer(Modifier.width(10.dp))
                                }
                                Text(
                                    text = stringResource(
                                        if (exportState is ReportExportState.Generating) {
                                            R.string.generating_report
                                        } else {
                                            R.string.export_comparison_pdf
                                        }
                                    ),
                                    fontWeight = FontWeight.Bold
                                )
                            }
                        }
                    }
                }
                // The success and failure notes depend only on exportState, and each sits below
                // the export row when present.
                if (exportState is ReportExportState.Success) {
                    item(key = "comparison-export-success") {
                        Text(
                            text = stringResource(R.string.comparison_report_ready),
                            modifier = Modifier.width(pairContentWidth),
                            color = signatureGold,
                            textAlign = TextAlign.Center
                        )
                    }
                }
                if (exportState is ReportExportState.Failure) {
                    item(key = "comparison-export-failure") {
                        Text(
                            text = stringResource(R.string.report_generation_failed),
                            modifier = Modifier.width(pairContentWidth),
                            color = signalRed,
                            textAlign = TextAlign.Center
                        )
                    }
                }
            }
        }
    }
}

/**
 * Places two panes of paneWidth separated by gap inside a row of contentWidth. Callers pass
 * contentWidth as twice the pane width plus the gap, so every row has the same column edges.
 */
@Composable
private fun PairedReportRow(
    contentWidth: Dp,
    paneWidth: Dp,
    gap: Dp,
    beforeContent: @Composable () -> Unit,
    afterContent: @Composable () -> Unit
) {
    Row(
        modifier = Modifier.width(contentWidth),
        horizontalArrangement = Arrangement.spacedBy(gap),
        verticalAlignment = Alignment.Top
    ) {
        Box(
            modifier = Modifier.width(paneWidth),
            contentAlignment = Alignment.TopStart
        ) {
            beforeContent()
        }
        Box(
            modifier = Modifier.width(paneWidth),
            contentAlignment = Alignment.TopStart
        ) {
            afterContent()
        }
    }
}

/**
 * Header for one pane: the slot label in its accent colour, then the client name cut to one line,
 * then the measurement time.
 */
@Composable
private fun ComparisonReportHeader(
    label: String,
    presentation: MeasurementReportPresentation,
    accent: Color
) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(3.dp)
    ) {
        Text(
            text = label,
            color = accent,
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.titleMedium
        )
        Text(
            text = presentation.clientName,
            color = wellnessInk,
            fontWeight = FontWeight.Medium,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            style = MaterialTheme.typography.bodyMedium
        )
        Text(
            text = formatAnalyzePickerDate(presentation.measuredAtEpochMs),
            color = ash,
            style = MaterialTheme.typography.labelSmall
        )
    }
}

/**
 * Formats day, short month, year, two spaces and 24-hour time in the device's default locale and
 * time zone. The text then passes through ReportLocalePolicy.westernizeDigits. A new formatter is
 * built per call, so no formatter instance is shared between callers.
 */
internal fun formatAnalyzePickerDate(epochMs: Long): String =
    ReportLocalePolicy.westernizeDigits(
        SimpleDateFormat("d MMM yyyy  HH:mm", Locale.getDefault()).format(Date(epochMs))
    )
