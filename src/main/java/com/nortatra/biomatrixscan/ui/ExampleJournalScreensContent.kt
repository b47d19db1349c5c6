/*
 * Shows a read-only example journal and the card that opens it. ExampleJournalContent loads the
 * journal from a bundled asset on the IO dispatcher, then shows a spinner, a failure message with
 * an exit button, or the journal pages. ExampleJournalPages picks what to draw from the screen the
 * caller passes in: a list of measurements, the results for the chosen one, or a comparison view.
 * Navigation belongs to the caller through onScreenChange. Both PDF exports go through one local
 * export helper and share one exportState, so only one report is built at a time.
 */
package com.nortatra.biomatrixscan.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.nortatra.biomatrixscan.ComparisonReportsState
import com.nortatra.biomatrixscan.R
import com.nortatra.biomatrixscan.examples.ExampleJournal
import com.nortatra.biomatrixscan.report.SideBySideComparisonPdfExporter
import com.nortatra.biomatrixscan.report.ReportExportState
import com.nortatra.biomatrixscan.report.ReportPdfExporter
import com.nortatra.biomatrixscan.ui.theme.Ash as ash
import com.nortatra.biomatrixscan.ui.theme.WellnessChampagne as wellnessChampagne
import com.nortatra.biomatrixscan.ui.theme.WellnessInk as wellnessInk
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Entry card whose only action calls onExplore.
 */
@Composable
fun ExploreExamplesCard(
    onExplore: () -> Unit,
    modifier: Modifier = Modifier
) {
    WellnessPanel(modifier = modifier.testTag("explore-examples-card")) {
        Text(
            stringResource(R.string.example_explore_title),
            color = wellnessInk,
            style = MaterialTheme.typography.titleLarge
        )
        Text(stringResource(R.string.example_explore_detail), color = ash)
        Button(
            onClick = onExplore,
            modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp).testTag("explore-examples")
        ) {
            Text(stringResource(R.string.example_explore_action))
        }
    }
}

@Composable
fun ExampleJournalContent(
    screen: AppScreen,
    onScreenChange: (AppScreen) -> Unit,
    onExit: () -> Unit,
    modifier: Modifier = Modifier
) {
    val context = LocalContext.current
    // The resolved name is also a key of produceState below, so if this string changes the journal
    // is loaded again.
    val displayName = stringResource(R.string.example_user)
    // Loads the example journal off the main thread; null while still loading.
    val loaded by produceState<Result<ExampleJournal>?>(null, displayName) {
        // The value is set once, when loading ends, so it holds null until the asset has been
        // read.
        value = withContext(Dispatchers.IO) {
            // runCatching turns any error from opening the asset or from load into a failed
            // Result, which the failure branch below shows instead of crashing.
            runCatching { ExampleJournal.load(context.assets.open(ExampleJournal.ASSET), displayName) }
        }
    }
    // Null both while loading and after a failed load; the when below tells the two apart by
    // testing loaded first.
    val journal = loaded?.getOrNull()
    Column(modifier.fillMaxSize().testTag("example-journal")) {
        Surface(Modifier.fillMaxWidth(), color = wellnessChampagne) {
            Row(
                Modifier.padding(horizontal = 20.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Column(Modifier.weight(1f)) {
                    Text(
                        stringResource(R.string.example_mode),
                        color = wellnessInk,
                        fontWeight = FontWeight.Bold
                    )
                    Text(
                        stringResource(R.string.example_mode_detail),
                        color = ash,
                        style = MaterialTheme.typography.labelSmall
                    )
                }
                TextButton(onClick = onExit, modifier = Modifier.testTag("exit-examples")) {
                    Text(stringResource(R.string.example_exit))
                }
            }
        }
        when {
            // This branch must stay before the journal == null branch, or the loading state would
            // show the failure message.
            loaded == null -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator()
            }
            // Reached only when loading finished with an exception.
            journal == null -> Column(Modifier.padding(24.dp)) {
                Text(
                    stringResource(R.string.example_load_failed),
                    color = MaterialTheme.colorScheme.error
                )
                TextButton(onClick = onExit) {
                    Text(stringResource(R.string.example_exit))
                }
            }
            else -> ExampleJournalPages(journal, screen, onScreenChange, Modifier.weight(1f))
        }
    }
}

@Composable
private fun ExampleJournalPages(
    journal: ExampleJournal,
    screen: AppScreen,
    onScreenChange: (AppScreen) -> Unit,
    modifier: Modifier
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // -1L stands for no measurement chosen yet; rememberSaveable keeps the choice across
    // configuration changes.
    var selectedMeasurementId by rememberSaveable { mutableLongStateOf(-1L) }
    // Plain remember, so a recreated screen starts at Idle; the single value is shared by the
    // results and comparison exports.
    var exportState by remember { mutableStateOf<ReportExportState>(ReportExportState.Idle) }
    // Keyed on journal, so a newly loaded journal starts comparisons from Idle.
    var comparisonState by remember(journal) {
        mutableStateOf<ComparisonReportsState>(ComparisonReportsState.Idle)
    }

    // Builds a report file on the IO dispatcher; ignored while another export is running.
    fun export(create: () -> File, onReady: (File) -> Unit) {
        // The state is set to Generating before the coroutine starts, so a second tap in the same
        // frame already sees it and returns here.
        if (exportState == ReportExportState.Generating) return
        exportState = ReportExportState.Generating
        scope.launch {
            // Only create runs on the IO dispatcher; the state updates and onReady run back in the
            // composition scope's context.
            runCatching { withContext(Dispatchers.IO) { create() } }
                .onSuccess { file ->
                    exportState = ReportExportState.Success
                    // Called after the state is set to Success, so the caller sees the finished
                    // state when it gets the file.
                    onReady(file)
                }
                .onFailure { exportState = ReportExportState.Failure(it) }
        }
    }

    when (screen) {
        // key discards everything remembered inside ResultsScreen when the selection changes, so
        // each measurement opens with fresh screen state.
        AppScreen.Results -> key(selectedMeasurementId) {
            // Recomputed only when the journal or the selected id changes, not on every
            // recomposition.
            val liveState = remember(journal, selectedMeasurementId) {
                journal.liveState(selectedMeasurementId)
            }
            ResultsScreen(
                modifier,
                liveState,
                journal.user,
                journal.history,
                { onScreenChange(AppScreen.Overview) },
                { exportContext, onReady ->
                    val measurement = journal.measurement(selectedMeasurementId)
                    // The measurement is looked up when the export is requested, using the
                    // selection at that time, and the report is built with the context
                    // ResultsScreen passes in.
                    export(
                        {
                            ReportPdfExporter.create(
                                exportContext,
                                journal.user,
                                measurement,
                                journal.forecastHistory
                            )
                        },
                        onReady
                    )
                },
                exportState
            )
        }
        // The last two arguments are the first and last measurement ids used as default picks, so
        // this screen needs at least one measurement, because first() and last() throw on an empty
        // list. The selection callback builds Ready only when the user id matches the journal's
        // user and both ids are present and different; for example (user.id, 3, 3) or (user.id,
        // null, 5) gives Idle.
        AppScreen.Compare -> CompareScreen(
            modifier,
            journal.user,
            journal.comparisons,
            comparisonState,
            {},
            { userId: Long?, firstId: Long?, secondId: Long? ->
                comparisonState =
                    if (userId == null || userId != journal.user.id || firstId == null || secondId == null || firstId == secondId) {
                        ComparisonReportsState.Idle
                    } else {
                        // Holds both ids together with their reports, so the screen can show a
                        // matching pair.
                        ComparisonReportsState.Ready(
                            firstId,
                            secondId,
                            journal.report(firstId),
                            journal.report(secondId)
                        )
                    }
            },
            exportState,
            { firstId: Long, secondId: Long, onReady: (File) -> Unit ->
                export(
                    {
                        // Unlike the results export, this one uses the composition's LocalContext
                        // rather than a context passed in by the screen.
                        SideBySideComparisonPdfExporter.create(
                            context,
                            journal.user,
                            journal.measurement(firstId),
                            journal.measurement(secondId)
                        )
                    },
                    onReady
                )
            },
            journal.measurements.first().id,
            journal.measurements.last().id
        )
        else -> LazyColumn(
            modifier = modifier.fillMaxSize().testTag("example-results-list"),
            contentPadding = PaddingValues(24.dp),
            verticalArrangement = Arrangement.spacedBy(18.dp)
        ) {
            // Every screen other than Results and Compare falls through to this list.
            item {
                Text(
                    stringResource(R.string.example_view_result),
                    color = wellnessInk,
                    style = MaterialTheme.typography.titleLarge
                )
            }
            item {
                Button(
                    onClick = { onScreenChange(AppScreen.Compare) },
                    modifier = Modifier.fillMaxWidth().heightIn(min = 52.dp).testTag("compare-examples")
                ) {
                    Text(stringResource(R.string.example_compare_action))
                }
            }
            // Rows are keyed by record id, so they keep their identity when the list changes.
            // While a report is being generated the buttons are disabled, so the selection can't
            // change during an export.
            itemsIndexed(journal.measurements, key = { _, record -> record.id }) { index, record ->
                Button(
                    enabled = exportState != ReportExportState.Generating,
                    onClick = {
                        selectedMeasurementId = record.id
                        onScreenChange(AppScreen.Results)
                    },
                    modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp)
                ) {
                    // The label is the position plus one, so the first record reads as 1 whatever
                    // its id.
                    Text(stringResource(R.string.example_result_number, index + 1))
                }
            }
            item {
                Text(
                    stringResource(R.string.example_read_only),
                    color = ash,
                    style = MaterialTheme.typography.labelSmall
                )
            }
        }
    }
}
