/*
 * Draws a meridian activity profile in Compose in two forms: a matrix of vertical segmented bars,
 * and a list of channels with score and band. The matrix shows a heading and an explanation chosen
 * by whether any channel has a native channel. It then shows a four-colour legend and rows of six
 * bar columns. Each column splits its canvas into cells above and below a middle balanced cell,
 * filled by the activity's cell fill fraction. The private palette and the band mappings at the
 * end are shared, so the legend, bars and list use the same colours and wording.
 */
package com.nortatra.biomatrixscan.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.nortatra.biomatrixscan.R
import com.nortatra.biomatrixscan.report.meridianNameWithCode
import com.nortatra.biomatrixscan.signal.MeridianActivity
import com.nortatra.biomatrixscan.signal.MeridianActivityBand
import com.nortatra.biomatrixscan.signal.MeridianActivityProfile

/**
 * Palette shared by the legend, the bars and the list; the cold, slight, balanced and heat entries
 * must stay in step with the band colour mapping at the end of the file so the legend and the list
 * agree.
 */
private val MeridianInk = Color(0xFF392B1E)
private val MeridianMuted = Color(0xFF806849)
private val MeridianGold = Color(0xFFB98235)
private val MeridianCold = Color(0xFF079CC4)
private val MeridianSlight = Color(0xFF65C9E3)
private val MeridianBalanced = Color(0xFF3C9B55)
private val MeridianHeat = Color(0xFFE54736)

@Composable
fun MeridianActivityMatrix(
    profile: MeridianActivityProfile,
    modifier: Modifier = Modifier,
) {
    Column(modifier, verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text(
            stringResource(R.string.meridian_heat_cold_balance),
            style = MaterialTheme.typography.titleMedium,
            color = MeridianInk,
            fontWeight = FontWeight.SemiBold,
        )
        // Native channels get their own explanation of the bars.
        Text(
            stringResource(
                if (profile.channels.any { it.nativeChannel != null }) R.string.meridian_native_bar_explanation
                else R.string.meridian_relative_activity_explanation,
            ),
            style = MaterialTheme.typography.bodySmall,
            color = MeridianMuted,
        )
        Text(
            stringResource(R.string.meridian_documented_scale),
            style = MaterialTheme.typography.bodySmall,
            color = MeridianGold,
            fontWeight = FontWeight.SemiBold,
        )
        // Legend entries use the same string resources as activityBandLabel, so the legend and the
        // list labels read alike.
        Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(5.dp)) {
            MeridianLegendItem(stringResource(R.string.meridian_cold_lower), MeridianCold)
            MeridianLegendItem(stringResource(R.string.meridian_slight_lower), MeridianSlight)
            MeridianLegendItem(stringResource(R.string.meridian_balanced), MeridianBalanced)
            MeridianLegendItem(stringResource(R.string.meridian_heat_higher), MeridianHeat)
        }
        // Six columns per row; for example, 14 channels give rows of 6, 6 and 2.
        val rows = profile.channels.chunked(6)
        rows.forEach { row ->
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(5.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Every column gets weight 1, so all columns in a row share the width equally.
                row.forEach { activity ->
                    MeridianActivityColumn(activity, profile.cellCount, Modifier.weight(1f))
                }
                // Pads a short last row with empty weighted spacers so its columns keep the width
                // of full rows; the 2-channel row above gets 4 spacers.
                repeat(6 - row.size) { Spacer(Modifier.weight(1f)) }
            }
        }
    }
}

@Composable
private fun MeridianLegendItem(
    label: String,
    color: Color,
    modifier: Modifier = Modifier,
) {
    Row(
        modifier,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(Modifier.size(9.dp).padding(1.dp), contentAlignment = Alignment.TopStart) {
            Canvas(Modifier.size(8.dp)) { drawCircle(color) }
        }
        Spacer(Modifier.width(4.dp))
        Text(
            label,
            modifier = Modifier.weight(1f),
            style = MaterialTheme.typography.bodySmall,
            color = MeridianMuted,
        )
    }
}

/**
 * Draws one channel as a vertical bar of 2n+1 cells with the channel name below, where n is
 * cellCount clamped to at least 1: n heat cells on top, one balanced cell in the middle and n
 * lower cells underneath.
 */
@Composable
private fun MeridianActivityColumn(
    activity: MeridianActivity,
    cellCount: Int,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier,
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Top,
    ) {
        Canvas(Modifier.fillMaxWidth().height(112.dp)) {
            // A zero or negative cellCount becomes 1, giving three cells, so the slot count below
            // is never zero.
            val safeCount = cellCount.coerceAtLeast(1)
            // With n cells per side there are 2n+1 slots and 2n gaps between them; cellCount 3
            // gives 7 slots and 6 gaps.
            val gapCount = safeCount * 2
            val cellSlots = gapCount + 1
            val inset = 3.dp.toPx()
            val gap = 1.25.dp.toPx()
            // Gaps are taken out first and the rest is shared evenly; at density 1 that is (112 -
            // 6 × 1.25) / 7 ≈ 14.93 px per cell, clamped to 1 px on tiny canvases.
            val cellHeight = ((size.height - gap * gapCount) / cellSlots).coerceAtLeast(1f)
            // The bar spans the width minus a 3dp inset on each side and is never narrower than 2
            // px.
            val barWidth = (size.width - inset * 2f).coerceAtLeast(2f)

            for (slot in 0 until cellSlots) {
                val halfIndex = slot
                // Slots 0 until n form the top half, use the heat colour and fill from the bottom;
                // slot n is the middle cell.
                val isFilledHalf = halfIndex < safeCount
                // The activity supplies this fraction from the slot index and n; it scales the
                // filled height, and a value of zero or less leaves only the faint background.
                val halfFraction = activity.cellFillFraction(halfIndex, safeCount).toFloat()
                // Slot n is balanced; slots past n are cold, except for non-native channels in the
                // slight imbalance band, which use the slight colour instead.
                val cellColor = when {
                    isFilledHalf -> MeridianHeat
                    halfIndex > safeCount && activity.nativeChannel == null &&
                        activity.band == MeridianActivityBand.SLIGHT_IMBALANCE -> MeridianSlight
                    halfIndex > safeCount -> MeridianCold
                    else -> MeridianBalanced
                }
                // Each slot starts one cell plus one gap below the previous one, so slot 0 sits at
                // the top edge; in the example, slot 3 starts at 3 × 16.18 ≈ 48.5 px.
                val top = slot * (cellHeight + gap)
                val radius = CornerRadius(1.7.dp.toPx())
                // The full-size pale background marks the empty cell whatever its fraction.
                drawRoundRect(
                    color = cellColor.copy(alpha = 0.18f),
                    topLeft = Offset(inset, top),
                    size = Size(barWidth, cellHeight),
                    cornerRadius = radius,
                )
                if (halfFraction > 0f) {
                    // Upper cells fill from the bottom, lower cells from the top.
                    val fillHeight = cellHeight * halfFraction
                    // Clipping a full-size rounded rectangle, rather than drawing a shorter one,
                    // keeps the cell's own corners. The middle cell also takes the else branches,
                    // so it fills from its top like the lower cells. For example, fraction 0.5 on
                    // a 14.93 px top cell keeps its lower 7.47 px.
                    clipRect(
                        top = if (isFilledHalf) top + cellHeight - fillHeight else top,
                        bottom = if (isFilledHalf) top + cellHeight else top + fillHeight,
                    ) {
                        drawRoundRect(
                            color = cellColor,
                            topLeft = Offset(inset, top),
                            size = Size(barWidth, cellHeight),
                            cornerRadius = radius,
                        )
                        // The white outline sits inside the same clip, so only the filled part
                        // gets a border.
                        drawRoundRect(
                            color = Color.White.copy(alpha = 0.78f),
                            topLeft = Offset(inset, top),
                            size = Size(barWidth, cellHeight),
                            cornerRadius = radius,
                            style = Stroke(width = 0.65.dp.toPx()),
                        )
                    }
                }
            }
        }
        // The name stays on one line; a longer name is cut at the column width.
        Text(
            activity.name,
            color = MeridianInk,
            fontSize = 12.sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
            maxLines = 1,
        )
    }
}

/**
 * Lists every channel in profile order as a row with a band-coloured dot, the combined names, the
 * band label and the score.
 */
@Composable
fun MeridianActivityList(profile: MeridianActivityProfile, modifier: Modifier = Modifier) {
    Column(modifier) {
        profile.channels.forEachIndexed { index, activity ->
            Row(
                Modifier.fillMaxWidth().padding(vertical = 7.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Canvas(Modifier.size(11.dp)) { drawCircle(activity.band.color) }
                Spacer(Modifier.width(9.dp))
                Column(Modifier.weight(1f)) {
                    val nativeName = practitionerScoreName(activity.name)
                    Text(
                        // Show the practitioner name together with the raw channel name.
                        meridianNameWithCode(nativeName, activity.name),
                        color = MeridianInk,
                        fontWeight = FontWeight.Medium,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    Text(
                        activityBandLabel(activity.band),
                        color = activity.band.color,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                Spacer(Modifier.width(8.dp))
                // The score is shown as stored with a percent sign appended; nothing is rounded or
                // clamped here.
                Text(
                    "${activity.score}%",
                    color = MeridianInk,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.titleSmall,
                )
            }
            // Dividers go only between rows, never after the last one; an empty profile draws
            // nothing.
            if (index < profile.channels.lastIndex) {
                HorizontalDivider(color = MeridianMuted.copy(alpha = 0.14f))
            }
        }
    }
}

/**
 * Uses the same string resources as the matrix legend, so list labels match the legend entries.
 */
@Composable
private fun activityBandLabel(band: MeridianActivityBand): String = when (band) {
    MeridianActivityBand.COLD -> stringResource(R.string.meridian_cold_lower)
    MeridianActivityBand.SLIGHT_IMBALANCE -> stringResource(R.string.meridian_slight_lower)
    MeridianActivityBand.BALANCED -> stringResource(R.string.meridian_balanced)
    MeridianActivityBand.HEAT -> stringResource(R.string.meridian_heat_higher)
}

/**
 * Maps each band to the palette for the list's dot and label; the matrix bars pick colours by cell
 * position instead and read the band only for the slight lower cells.
 */
private val MeridianActivityBand.color: Color
    get() = when (this) {
        MeridianActivityBand.COLD -> MeridianCold
        MeridianActivityBand.SLIGHT_IMBALANCE -> MeridianSlight
        MeridianActivityBand.BALANCED -> MeridianBalanced
        MeridianActivityBand.HEAT -> MeridianHeat
    }
