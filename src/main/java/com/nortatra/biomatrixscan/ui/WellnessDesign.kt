/*
 * Shared Compose building blocks for a wellness-styled screen: bordered panels, page and section
 * headings with an optional help sheet, a decorative ring drawing, an initial avatar, metric
 * tiles, a measurement summary card and chapter navigation. WellnessReportHero puts its content
 * inside WellnessPanel and lays out WellnessOrbit and WellnessMetric tiles in it.
 * WellnessSectionHeading adds ExplanationAction only when an explanation is supplied, and that
 * action keeps its own open or closed state. The chapter picker and the next-chapter button both
 * walk WellnessChapter.entries in declared order and report choices through onSelect without
 * storing a selection, so the caller owns which chapter is selected.
 */
package com.nortatra.biomatrixscan.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowForward
import androidx.compose.material.icons.automirrored.outlined.HelpOutline
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.nortatra.biomatrixscan.R
import com.nortatra.biomatrixscan.report.MeasurementReportPresentation
import com.nortatra.biomatrixscan.report.ReportLocalePolicy
import com.nortatra.biomatrixscan.ui.theme.*
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.roundToInt
import com.nortatra.biomatrixscan.ui.theme.Ash as ash
import com.nortatra.biomatrixscan.ui.theme.Emerald as emerald
import com.nortatra.biomatrixscan.ui.theme.SignatureGold as signatureGold
import com.nortatra.biomatrixscan.ui.theme.WellnessChampagne as wellnessChampagne
import com.nortatra.biomatrixscan.ui.theme.WellnessInk as wellnessInk
import com.nortatra.biomatrixscan.ui.theme.WellnessLine as wellnessLine
import com.nortatra.biomatrixscan.ui.theme.WellnessSage as wellnessSage

/**
 * The caller's modifier is applied before fillMaxWidth, so the panel always spans the available
 * width. Content runs in the inner Column's scope, so children get 22dp inner padding and 16dp
 * gaps between them.
 */
@Composable
fun WellnessPanel(
    modifier: Modifier = Modifier,
    tint: Color = Color.White,
    content: @Composable ColumnScope.() -> Unit,
) {
    Surface(
        modifier = modifier.fillMaxWidth(),
        color = tint,
        contentColor = wellnessInk,
        shape = RoundedCornerShape(24.dp),
        border = BorderStroke(1.dp, wellnessLine),
    ) {
        Column(
            modifier = Modifier.padding(22.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            content = content,
        )
    }
}

@Composable
fun WellnessPageIntro(title: String, subtitle: String) {
    Column(
        modifier = Modifier.padding(vertical = 6.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Short gold bar drawn as a pill-shaped accent above the title.
        Box(
            modifier = Modifier
                .width(28.dp)
                .height(3.dp)
                .background(signatureGold, CircleShape)
        )
        // Heading semantics let accessibility services jump between page and section titles.
        Text(
            title,
            modifier = Modifier.semantics { heading() },
            style = MaterialTheme.typography.headlineLarge,
            color = wellnessInk,
        )
        Text(subtitle, style = MaterialTheme.typography.bodyMedium, color = ash)
    }
}

@Composable
fun WellnessSectionHeading(title: String, explanation: String? = null, notice: String? = null) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives the title all leftover width, which pushes the help button to the end
        // of the row.
        Text(
            title,
            modifier = Modifier.weight(1f).semantics { heading() },
            style = MaterialTheme.typography.titleMedium,
            color = wellnessInk,
            fontWeight = FontWeight.Medium,
        )
        // Without an explanation no help button is shown, and any notice passed alone is not
        // displayed.
        if (explanation != null) {
            ExplanationAction(title, explanation, notice)
        }
    }
}

@Composable
fun ExplanationAction(title: String, explanation: String, notice: String? = null) {
    // The state is keyed on title, so if the same slot gets a different title the flag resets to
    // false and an open sheet closes.
    var visible by remember(title) { mutableStateOf(false) }
    IconButton(
        onClick = { visible = true },
        modifier = Modifier.size(48.dp).testTag("help-$title"),
    ) {
        Icon(
            Icons.AutoMirrored.Outlined.HelpOutline,
            contentDescription = stringResource(R.string.wellness_about_section, title),
            tint = signatureGold,
            modifier = Modifier.size(21.dp),
        )
    }
    // The sheet is only in composition while visible is true. Dismissing it removes it, and the
    // next open creates a fresh sheet state.
    if (visible) {
        // Skipping the partially expanded state makes the sheet open straight to full height.
        val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
        ModalBottomSheet(
            onDismissRequest = { visible = false },
            sheetState = sheetState,
            containerColor = Color.White,
            contentColor = wellnessInk,
        ) {
            // Scrolling keeps long explanations reachable. navigationBarsPadding plus the extra
            // 24dp keeps the Done button clear of the system navigation bar.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 26.dp)
                    .navigationBarsPadding()
                    .padding(bottom = 24.dp),
                verticalArrangement = Arrangement.spacedBy(18.dp),
            ) {
                Text(title, style = MaterialTheme.typography.headlineMedium, modifier = Modifier.semantics { heading() })
                Text(stringResource(R.string.wellness_what_means), color = signatureGold, style = MaterialTheme.typography.labelLarge)
                Text(explanation, style = MaterialTheme.typography.bodyLarge)
                HorizontalDivider(color = wellnessLine)
                Text(stringResource(R.string.wellness_notice), color = signatureGold, style = MaterialTheme.typography.labelLarge)
                // When no notice is given, the generic comparison guidance string is shown
                // instead.
                Text(notice ?: stringResource(R.string.wellness_comparison_guidance), color = ash, style = MaterialTheme.typography.bodyLarge)
                Button(onClick = { visible = false }, modifier = Modifier.fillMaxWidth().heightIn(min = 52.dp)) {
                    Text(stringResource(R.string.done))
                }
            }
        }
    }
}

@Composable
fun WellnessOrbit(modifier: Modifier = Modifier) {
    Canvas(modifier = modifier) {
        // The radius is 40% of the smaller side, so the rings fit in a non-square canvas. For
        // example, the 72dp orbit in the report hero gets a 28.8dp outer ring.
        val radius = size.minDimension * 0.40f
        val cx = size.width / 2f
        val cy = size.height / 2f
        // There are five concentric rings at radius r/5, 2r/5 … r, growing more opaque outward:
        // alpha goes from 0.105 for index 0 to 0.205 for index 4.
        repeat(5) { index ->
            drawCircle(
                color = signatureGold.copy(alpha = 0.08f + (index + 1) * 0.025f),
                radius = radius * (index + 1) / 5f,
                center = Offset(cx, cy),
                style = Stroke(width = 1.dp.toPx()),
            )
        }
        drawCircle(signatureGold.copy(alpha = 0.18f), radius = radius * 0.10f, center = Offset(cx, cy))
        // The dot sits 0.7r right and 0.7r up from the centre, about 0.99r away, so it lies almost
        // on the outer ring at the upper right.
        drawCircle(signatureGold, radius = 3.dp.toPx(), center = Offset(cx + radius * 0.70f, cy - radius * 0.70f))
    }
}

@Composable
fun WellnessAvatar(name: String, modifier: Modifier = Modifier) {
    Surface(modifier = modifier.size(52.dp), shape = RoundedCornerShape(18.dp), color = wellnessSage) {
        Box(contentAlignment = Alignment.Center) {
            // The first character of the trimmed name is uppercased in the device locale. A blank
            // or empty name shows no letter.
            Text(
                name.trim().take(1).uppercase(Locale.getDefault()),
                style = MaterialTheme.typography.titleLarge,
                color = emerald,
                fontWeight = FontWeight.Medium,
            )
        }
    }
}

@Composable
fun WellnessMetric(label: String, value: String, modifier: Modifier = Modifier) {
    Column(modifier, verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(label, style = MaterialTheme.typography.labelMedium, color = ash)
        Text(value, style = MaterialTheme.typography.headlineSmall, color = wellnessInk, fontWeight = FontWeight.Medium)
    }
}

@Composable
fun WellnessReportHero(presentation: MeasurementReportPresentation) {
    WellnessPanel(tint = wellnessChampagne) {
        Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(stringResource(R.string.wellness_result_journal), color = signatureGold, style = MaterialTheme.typography.labelLarge)
                Text(presentation.clientName, style = MaterialTheme.typography.headlineLarge, color = wellnessInk)
                // The formatter is built on each recomposition and uses the device locale for
                // month names. Its output is passed through ReportLocalePolicy.westernizeDigits
                // before display.
                val generated = SimpleDateFormat("d MMM yyyy · HH:mm", Locale.getDefault())
                Text(ReportLocalePolicy.westernizeDigits(generated.format(Date(presentation.measuredAtEpochMs))), color = ash, style = MaterialTheme.typography.bodySmall)
            }
            WellnessOrbit(Modifier.size(72.dp))
        }
        HorizontalDivider(color = signatureGold.copy(alpha = 0.16f))
        BoxWithConstraints(Modifier.fillMaxWidth()) {
            // At 560dp or wider, all four metrics fit in one row; narrower widths give two rows of
            // two.
            val columns = if (maxWidth >= 560.dp) 4 else 2
            // The heart rate and reliability values are rounded to whole numbers. The RR entry
            // shows how many intervals there are, not their values.
            val metrics = listOf(
                stringResource(R.string.heart_rate) to "${presentation.heartRateBpm.roundToInt()} bpm",
                stringResource(R.string.reliability) to "${presentation.reliabilityPercent.roundToInt()}%",
                stringResource(R.string.rr_intervals) to presentation.rrIntervalsMs.size.toString(),
                stringResource(R.string.duration) to String.format(Locale.US, "%02d:%02d", presentation.durationMs / 60_000, presentation.durationMs / 1_000 % 60),
            )
            Column(verticalArrangement = Arrangement.spacedBy(18.dp)) {
                // chunked splits the list into rows of `columns` items. Each tile takes
                // weight(1f), so tiles in a row share the width equally.
                metrics.chunked(columns).forEach { row ->
                    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.Top) {
                        row.forEach { (label, value) -> WellnessMetric(label, value, Modifier.weight(1f)) }
                    }
                }
            }
        }
    }
}

@Composable
fun WellnessChapterPicker(
    selected: WellnessChapter,
    onSelect: (WellnessChapter) -> Unit,
    modifier: Modifier = Modifier,
) {
    LazyRow(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Chips follow the enum's declaration order, addressed by index into entries.
        items(WellnessChapter.entries.size) { index ->
            val chapter = WellnessChapter.entries[index]
            FilterChip(
                selected = selected == chapter,
                onClick = { onSelect(chapter) },
                label = { Text(stringResource(chapter.titleRes), modifier = Modifier.padding(vertical = 7.dp)) },
                modifier = Modifier.testTag("chapter-${chapter.name}"),
                shape = RoundedCornerShape(14.dp),
                colors = FilterChipDefaults.filterChipColors(
                    selectedContainerColor = wellnessInk,
                    selectedLabelColor = Color.White,
                    containerColor = Color.White,
                    labelColor = ash,
                ),
            )
        }
    }
}

@Composable
fun WellnessNextChapter(chapter: WellnessChapter, onSelect: (WellnessChapter) -> Unit) {
    // The following chapter is found by ordinal + 1. For the last chapter, getOrNull returns null
    // and the function returns before drawing anything, so no button appears.
    val next = WellnessChapter.entries.getOrNull(chapter.ordinal + 1) ?: return
    OutlinedButton(
        onClick = { onSelect(next) },
        modifier = Modifier.fillMaxWidth().heightIn(min = 56.dp),
        shape = RoundedCornerShape(18.dp),
        border = BorderStroke(1.dp, wellnessLine),
    ) {
        // The label takes the remaining width, pushing the arrow to the end. The arrow has no
        // content description because the label text already names the target chapter.
        Text(stringResource(R.string.wellness_next_chapter, stringResource(next.titleRes)), modifier = Modifier.weight(1f))
        Icon(Icons.AutoMirrored.Outlined.ArrowForward, contentDescription = null, modifier = Modifier.size(20.dp))
    }
}
