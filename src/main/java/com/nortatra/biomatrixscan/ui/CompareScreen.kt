/*
 * Renders a before-and-after comparison of two stored recordings for one user. LegacyCompareScreen
 * asks for data when the user id changes and keeps the two chosen recording ids in remembered
 * state, defaulting them to the first and last list entries. Chip selectors change either id. Each
 * chosen recording gets a ComparisonPane with its figures, chart and indices, and DeltaCard lists
 * after-minus-before differences. The panes prefer a decoded saved snapshot, while the delta's
 * core indices always come from deltaAnalysis, which never reads that snapshot, so the two views
 * can draw on different sources.
 */
package com.nortatra.biomatrixscan.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.nortatra.biomatrixscan.R
import com.nortatra.biomatrixscan.data.local.MeasurementCodec
import com.nortatra.biomatrixscan.data.local.MeasurementEntity
import com.nortatra.biomatrixscan.data.local.ReportSnapshotCodec
import com.nortatra.biomatrixscan.data.local.UserEntity
import com.nortatra.biomatrixscan.data.local.ageAt
import com.nortatra.biomatrixscan.data.local.persistedCoreOrAnalyze
import com.nortatra.biomatrixscan.data.local.toHrvResult
import com.nortatra.biomatrixscan.signal.CoreIndices
import com.nortatra.biomatrixscan.signal.ReportAnalysis
import com.nortatra.biomatrixscan.signal.ReportAnalyzer
import com.nortatra.biomatrixscan.ui.theme.Ash as ash
import com.nortatra.biomatrixscan.ui.theme.Graphite as graphite
import com.nortatra.biomatrixscan.ui.theme.SignatureGold as signatureGold
import com.nortatra.biomatrixscan.ui.theme.WellnessInk as wellnessInk
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.max
import kotlin.math.roundToInt

@Composable
private fun LegacyCompareScreen(
    modifier: Modifier,
    entity: UserEntity?,
    measurements: List<MeasurementEntity>,
    onLoad: () -> Unit
) {
    // Runs on first composition and again whenever the user id changes, including a change from
    // null to a user.
    LaunchedEffect(entity?.id) { onLoad() }
    // 0L is only a starting value. The effect below replaces it once the list holds at least two
    // recordings.
    var beforeId by remember { mutableLongStateOf(0L) }
    var afterId by remember { mutableLongStateOf(0L) }
    // Re-runs whenever the measurements list changes. A selection still present in the list is
    // kept; otherwise before falls back to the first entry and after to the last. For example, ids
    // [5, 8, 9] with both ids at 0 give before 5 and after 9. With fewer than two recordings the
    // old ids stay untouched.
    LaunchedEffect(measurements) {
        if (measurements.size >= 2) {
            if (measurements.none { it.id == beforeId }) beforeId = measurements.first().id
            if (measurements.none { it.id == afterId }) afterId = measurements.last().id
        }
    }
    // Looked up on every composition. These are null while an id matches nothing in the list, such
    // as in the frame before the effect has run, and the panes and delta are skipped until then.
    val before = measurements.firstOrNull { it.id == beforeId }
    val after = measurements.firstOrNull { it.id == afterId }

    LazyColumn(
        modifier = modifier.fillMaxSize(),
        contentPadding = PaddingValues(20.dp),
        verticalArrangement = Arrangement.spacedBy(18.dp)
    ) {
        item {
            Text(
                text = stringResource(R.string.before_after_comparison),
                style = MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.Bold,
                color = MaterialTheme.colorScheme.onSurface
            )
        }
        // return@LazyColumn stops adding items, so no selectors appear. Past this check, entity is
        // smart-cast to non-null for the calls below.
        if (entity == null || measurements.size < 2) {
            item { EmptyPanel(stringResource(R.string.need_two_measurements)) }
            return@LazyColumn
        }
        item {
            RecordingSelector(
                title = stringResource(R.string.before_recording),
                measurements = measurements,
                selectedId = beforeId,
                onSelect = { beforeId = it }
            )
        }
        item {
            RecordingSelector(
                title = stringResource(R.string.after_recording),
                measurements = measurements,
                selectedId = afterId,
                onSelect = { afterId = it }
            )
        }
        // Nothing stops both selectors from pointing at the same recording. In that case every
        // delta row comes out zero.
        if (before != null && after != null) {
            item {
                // Each pane is 305 dp wide, so the pair plus the 14 dp gap needs 624 dp. The
                // horizontal scroll lets them overflow narrower screens.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(14.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    ComparisonPane(stringResource(R.string.before_recording), entity, before)
                    ComparisonPane(stringResource(R.string.after_recording), entity, after)
                }
            }
            item { DeltaCard(entity, before, after) }
        }
    }
}

@Composable
private fun RecordingSelector(
    title: String,
    measurements: List<MeasurementEntity>,
    selectedId: Long,
    onSelect: (Long) -> Unit
) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(title, color = wellnessInk, fontWeight = FontWeight.Bold)
        Row(
            modifier = Modifier.horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // One chip per recording, in list order. The highlighted chip is the one whose id
            // equals selectedId.
            measurements.forEach { measurement ->
                val selected = measurement.id == selectedId
                Surface(
                    modifier = Modifier.clickable { onSelect(measurement.id) },
                    shape = RoundedCornerShape(50),
                    color = if (selected) signatureGold else MaterialTheme.colorScheme.surface,
                    contentColor = if (selected) graphite else ash
                ) {
                    Text(
                        text = formatCompareDate(measurement.startedAtEpochMs),
                        modifier = Modifier.padding(horizontal = 15.dp, vertical = 10.dp)
                    )
                }
            }
        }
    }
}

@Composable
private fun ComparisonPane(
    title: String,
    entity: UserEntity,
    measurement: MeasurementEntity
) {
    // Age is computed at the time the recording started, not today, so older recordings are
    // analysed with the user's age back then.
    val result = measurement.toHrvResult()
    val age = entity.ageAt(measurement.startedAtEpochMs)
    val freshAnalysis = ReportAnalyzer.analyze(result, age)
    // A decoded snapshot wins whenever decodeAnalysis returns non-null. Otherwise the fresh
    // analysis is used with its core replaced by persistedCoreOrAnalyze. The fresh analysis is
    // computed in both cases.
    val analysis = ReportSnapshotCodec.decodeAnalysis(measurement.reportSnapshot)
        ?: freshAnalysis.copy(
            core = measurement.persistedCoreOrAnalyze(age, freshAnalysis)
        )
    val rr = MeasurementCodec.decodeRr(measurement.rrIntervals).toList()
    Card(
        modifier = Modifier.width(305.dp),
        shape = RoundedCornerShape(20.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface)
    ) {
        Column(
            modifier = Modifier.padding(18.dp),
            verticalArrangement = Arrangement.spacedBy(13.dp)
        ) {
            Text(
                text = title.uppercase(),
                color = signatureGold,
                fontWeight = FontWeight.Bold
            )
            Text(formatCompareDate(measurement.startedAtEpochMs), color = wellnessInk)
            Text(
                "${result.heartRateBpm.roundToInt()} bpm  ·  ${result.reliabilityPercent.roundToInt()}%",
                color = ash
            )
            MiniRhythmogram(rr)
            CoreSnapshot(analysis.core)
            // Indexes 0, 1 and 2 are shown as VLF, LF and HF, so frequencyPercent must hold at
            // least three entries or this throws.
            Text(
                text = "VLF ${analysis.frequencyPercent[0].value}%  ·  LF ${analysis.frequencyPercent[1].value}%  ·  HF ${analysis.frequencyPercent[2].value}%",
                color = ash
            )
            Text(
                "${stringResource(R.string.biological_age)} ${analysis.biologicalAge}",
                color = wellnessInk,
                fontWeight = FontWeight.Bold
            )
        }
    }
}

@Composable
private fun MiniRhythmogram(rr: List<Int>) {
    Canvas(Modifier.fillMaxWidth().height(135.dp)) {
        val muted = ash.copy(alpha = 0.12f)
        val gold = signatureGold
        // With fewer than two intervals no line can be drawn, so the canvas stays blank, without
        // gridlines.
        if (rr.size < 2) return@Canvas
        // Six lines at 0, 1/5, 2/5 … up to the full height split the chart into five equal bands,
        // with lines at both top and bottom edges.
        repeat(6) { index ->
            val y = index * size.height / 5f
            drawLine(muted, Offset(0f, y), Offset(size.width, y), 1f)
        }
        val path = Path()
        // Points are spread evenly across the width by index. For example, five values on 300 px
        // land at x = 0, 75, 150, 225 and 300. max(1, …) keeps the divisor non-zero, even though
        // the guard above already ensures lastIndex ≥ 1.
        rr.forEachIndexed { index, value ->
            val x = index.toFloat() / max(1, rr.lastIndex) * size.width
            // RR intervals between 300 and 1600 ms span the full canvas height
            val normalized = ((value - 300f) / 1300f).coerceIn(0f, 1f)
            // Canvas y grows downward, so the value is flipped and longer intervals plot higher.
            // For example, 950 ms normalizes to 0.5 and lands at half height, and 250 ms clamps to
            // 0 and sits on the bottom edge.
            val y = size.height - normalized * size.height
            // The first point starts the path, and every later point extends it with a straight
            // segment.
            if (index == 0) path.moveTo(x, y) else path.lineTo(x, y)
        }
        drawPath(path, gold, style = Stroke(2.5f))
    }
}

@Composable
private fun CoreSnapshot(indices: CoreIndices) {
    // Five rows in a fixed order. Each value is printed as stored with a % suffix; no rounding
    // happens here.
    val rows = listOf(
        stringResource(R.string.vegetative_regulation_full) to indices.vri,
        stringResource(R.string.neurohumoral_regulation_full) to indices.nri,
        stringResource(R.string.complex_state_index_full) to indices.fsi,
        stringResource(R.string.psychoemotional_state_full) to indices.psi,
        stringResource(R.string.adaptation_index_full) to indices.api
    )
    rows.forEach { (label, value) ->
        Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween, Alignment.Top) {
            Text(label, color = ash)
            Text("$value%", color = signatureGold, fontWeight = FontWeight.Bold)
        }
    }
}

@Composable
private fun DeltaCard(
    entity: UserEntity,
    before: MeasurementEntity,
    after: MeasurementEntity
) {
    // Each side is analysed at its own recording-time age, so a birthday between recordings
    // changes the age input.
    val beforeAnalysis = deltaAnalysis(entity, before)
    val afterAnalysis = deltaAnalysis(entity, after)
    val rows = listOf(
        stringResource(R.string.heart_rate) to (after.heartRateBpm - before.heartRateBpm),
        stringResource(R.string.vegetative_regulation_full) to (afterAnalysis.core.vri - beforeAnalysis.core.vri).toDouble(),
        stringResource(R.string.neurohumoral_regulation_full) to (afterAnalysis.core.nri - beforeAnalysis.core.nri).toDouble(),
        stringResource(R.string.complex_state_index_full) to (afterAnalysis.core.fsi - beforeAnalysis.core.fsi).toDouble(),
        stringResource(R.string.psychoemotional_state_full) to (afterAnalysis.core.psi - beforeAnalysis.core.psi).toDouble(),
        stringResource(R.string.adaptation_index_full) to (afterAnalysis.core.api - beforeAnalysis.core.api).toDouble(),
        stringResource(R.string.total_power) to (after.totalPower - before.totalPower),
        stringResource(R.string.tension_index) to (after.tensionIndex - before.tensionIndex)
    )
    Card(
        shape = RoundedCornerShape(20.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface)
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(18.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            Text(stringResource(R.string.comparison_delta), color = wellnessInk, fontWeight = FontWeight.Bold)
            rows.forEach { (label, delta) ->
                Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween, Alignment.Top) {
                    Text(label, color = ash)
                    // "%+.1f" always shows a sign and one decimal, and Locale.US keeps the decimal
                    // point a dot. For example, 3.26 prints "+3.3" and −2 prints "−2.0". Zero or
                    // rises are gold, and falls are ash.
                    Text(
                        String.format(Locale.US, "%+.1f", delta),
                        color = if (delta >= 0.0) signatureGold else ash,
                        fontWeight = FontWeight.Bold
                    )
                }
            }
        }
    }
}

/**
 * Repeats the fallback path of ComparisonPane, a fresh analysis with its core replaced by
 * persistedCoreOrAnalyze, but never reads the saved reportSnapshot.
 */
private fun deltaAnalysis(
    entity: UserEntity,
    measurement: MeasurementEntity
): ReportAnalysis {
    val age = entity.ageAt(measurement.startedAtEpochMs)
    val fresh = ReportAnalyzer.analyze(measurement.toHrvResult(), age)
    return fresh.copy(core = measurement.persistedCoreOrAnalyze(age, fresh))
}

/**
 * Builds a new formatter on each call, using the device locale for month names and the default
 * time zone. The pattern gives an unpadded day, an abbreviated month, a four-digit year, two
 * spaces, and 24-hour time.
 */
private fun formatCompareDate(epochMs: Long): String =
    SimpleDateFormat("d MMM yyyy  HH:mm", Locale.getDefault()).format(Date(epochMs))
