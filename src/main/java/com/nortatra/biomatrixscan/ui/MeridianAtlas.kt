/*
 * Renders the meridian section of a report: a scale caption, an optional note about native bars, a
 * grid of per-channel tiles, and a grid of five-element percentages. MeridianAtlas memoises a
 * wheel presentation built from the scores and elements. It picks column counts from the available
 * width and font scale, splits channels into rows, and pads short rows with weighted spacers so
 * every cell keeps the same width. Each tile takes its colour from the activity band and is
 * highlighted when its canonical code matches the code at the active scan index. Each tile also
 * draws a thermal ribbon whose cold and heat halves are filled from meridianRibbonFill.
 */
package com.nortatra.biomatrixscan.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipPath
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp

import com.nortatra.biomatrixscan.R
import com.nortatra.biomatrixscan.report.MERIDIAN_LABEL_CODES
import com.nortatra.biomatrixscan.report.canonicalMeridianLabelCode
import com.nortatra.biomatrixscan.report.buildMeridianWheelPresentation
import com.nortatra.biomatrixscan.signal.MeridianActivity
import com.nortatra.biomatrixscan.signal.MeridianActivityBand
import com.nortatra.biomatrixscan.signal.MeridianActivityProfile
import com.nortatra.biomatrixscan.signal.MeridianActivityState
import com.nortatra.biomatrixscan.signal.NamedScore
import com.nortatra.biomatrixscan.ui.theme.Ash as ash
import com.nortatra.biomatrixscan.ui.theme.Emerald as emerald
import com.nortatra.biomatrixscan.ui.theme.SignatureGold as signatureGold
import com.nortatra.biomatrixscan.ui.theme.WellnessCanvas as wellnessCanvas
import com.nortatra.biomatrixscan.ui.theme.WellnessChampagne as wellnessChampagne
import com.nortatra.biomatrixscan.ui.theme.WellnessInk as wellnessInk
import com.nortatra.biomatrixscan.ui.theme.WellnessLine as wellnessLine
import com.nortatra.biomatrixscan.ui.theme.WellnessSage as wellnessSage
import com.nortatra.biomatrixscan.ui.theme.WellnessWhite as wellnessWhite

import java.util.Locale

/**
 * Colours for the cold, slight-imbalance and heat bands, also used for the ribbon tracks and
 * fills; the balanced band uses emerald from the theme instead.
 */
private val AtlasCold = Color(0xFF23758B)
private val AtlasSlight = Color(0xFF417D8B)
private val AtlasHeat = Color(0xFFBC5545)

/**
 * Matches a channel against the meridian code at the active scan index, comparing canonical
 * label codes rather than display names.
 */
internal fun meridianIsScanHighlighted(
    sourceName: String,
    activeIndex: Int?,
): Boolean {
    // A null index, or one outside MERIDIAN_LABEL_CODES (negative or too large), makes getOrNull
    // yield null, so the function returns false before any name is compared.
    val activeCode = activeIndex
        ?.let { MERIDIAN_LABEL_CODES.getOrNull(it) }
        ?: return false
    // activeCode is non-null here, so a name with no canonical code can never match. Spelling
    // variants of one channel match as long as they canonicalise to the same code.
    return canonicalMeridianLabelCode(sourceName) == activeCode
}

/**
 * Converts the activity's cold and heat fill fractions into ribbon fills around a zero tick.
 */
internal fun meridianRibbonFill(activity: MeridianActivity): MeridianRibbonFill {
    // The ribbon multiplies these fractions by the track width, so they are meant to lie in 0..1;
    // anything wider is cut off by the track's clip path. balanced comes from activity.state, not
    // from activity.band, which drives the colours.
    return MeridianRibbonFill(
        cold = activity.coldFillFraction.toFloat(),
        heat = activity.heatFillFraction.toFloat(),
        balanced = activity.state == MeridianActivityState.BALANCED,
    )
}

/** Lists every meridian channel as a tile, followed by the five-element percentages. */
@Composable
fun MeridianAtlas(
    profile: MeridianActivityProfile,
    scores: List<NamedScore>,
    elements: List<NamedScore>,
    activeMeridianIndex: Int?,
) {
    // Keyed only on scores and elements, because profile is not used by the presentation; equal
    // lists on recomposition reuse the cached result.
    val presentation = remember(scores, elements) {
        buildMeridianWheelPresentation(scores, elements)
    }
    // Only fontScale is read from density; it is used to drop to fewer columns when text is
    // enlarged.
    val density = LocalDensity.current
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(18.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = stringResource(R.string.meridian_documented_scale),
            style = MaterialTheme.typography.bodySmall,
            color = signatureGold,
        )
        // The explanation appears only if at least one channel carries a native channel value.
        if (profile.channels.any { it.nativeChannel != null }) {
            Text(
                text = stringResource(R.string.meridian_native_bar_explanation),
                style = MaterialTheme.typography.bodySmall,
                color = ash,
            )
        }
        BoxWithConstraints(Modifier.fillMaxWidth()) {
            // maxWidth.value is the width in dp. For example, 600 dp at font scale 1.0 gives 2
            // columns, while the same width at 1.5 gives 1.
            val columns = meridianAtlasColumnCount(maxWidth.value, density.fontScale)

            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                // chunked fills every row to the column count except possibly the last; for
                // example, 5 channels in 2 columns give rows of 2, 2 and 1.
                profile.channels.chunked(columns).forEachIndexed { rowIndex, rowChannels ->
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // index rebuilds the channel's flat position in profile.channels from row
                        // and column. For example, row 2, column 1 with 2 columns gives 5, so test
                        // tags follow list order whatever the layout.
                        rowChannels.forEachIndexed { columnIndex, activity ->
                            val index = rowIndex * columns + columnIndex
                            MeridianAtlasTile(
                                activity = activity,
                                highlighted = meridianIsScanHighlighted(
                                    sourceName = activity.name,
                                    activeIndex = activeMeridianIndex,
                                ),
                                index = index,
                                modifier = Modifier.weight(1f),
                            )
                        }
                        // Pads a short last row with weighted spacers so its tiles keep the same
                        // width as full rows; a 1-tile row in 2 columns gets one spacer.
                        repeat(columns - rowChannels.size) { Spacer(Modifier.weight(1f)) }
                    }
                }
            }
        }

        Text(stringResource(R.string.five_elements), style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.SemiBold, color = wellnessInk)
        BoxWithConstraints(Modifier.fillMaxWidth()) {
            // Uses the same width and font-scale thresholds as the channel grid, but switches
            // between 5 and 2 columns, so the narrow layout splits the elements into rows of 2, 2
            // and 1.
            val elementColumns =
                if (maxWidth >= 560.dp && density.fontScale < 1.5f) 5 else 2
            // The display order is fixed here. Each name is both passed to practitionerScoreName
            // and uppercased to form the lookup key into elementValues.
            val elementOrder = listOf("Wood", "Metal", "Earth", "Fire", "Water")
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                elementOrder.chunked(elementColumns).forEach { row ->
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        row.forEach { name ->
                            Column(
                                Modifier.weight(1f)
                                    .background(wellnessSage, RoundedCornerShape(14.dp))
                                    .padding(12.dp),
                                verticalArrangement = Arrangement.spacedBy(6.dp),
                            ) {
                                Text(
                                    text = practitionerScoreName(name),
                                    style = MaterialTheme.typography.bodySmall,
                                    color = ash,
                                )
                                // getValue throws if elementValues has no entry for the uppercased
                                // key such as "WOOD". Locale.US keeps that uppercasing the same on
                                // devices whose locale has different casing rules.
                                Text(
                                    "${presentation.elementValues.getValue(name.uppercase(Locale.US))}%",
                                    style = MaterialTheme.typography.titleMedium,
                                    fontWeight = FontWeight.SemiBold,
                                    color = wellnessInk,
                                    modifier = Modifier.testTag("meridian-element-$name"),
                                )
                            }
                        }
                        // Same spacer padding as the channel grid, so the lone element in a narrow
                        // last row stays half-width.
                        repeat(elementColumns - row.size) { Spacer(Modifier.weight(1f)) }
                    }
                }
            }
        }
    }
}

/**
 * Draws one channel card with a code chip, score, display name, band dot and label, thermal
 * ribbon, and a scan-time marker when highlighted. index is only used to build the test tags.
 */
@Composable
private fun MeridianAtlasTile(
    activity: MeridianActivity,
    highlighted: Boolean,
    index: Int,
    modifier: Modifier,
) {
    val stateColor = atlasBandColor(activity.band)
    // When the name has no canonical code, the chip is omitted and the display name falls back to
    // activity.name.
    val stableCode = canonicalMeridianLabelCode(activity.name)
    // Highlighting changes only the background and border tints plus the trailing marker; the
    // layout is identical either way.
    Surface(
        modifier = modifier.testTag("meridian-tile-$index"),
        color = if (highlighted) wellnessChampagne.copy(alpha = 0.65f) else wellnessCanvas,
        shape = RoundedCornerShape(20.dp),
        border = BorderStroke(1.dp, if (highlighted) signatureGold.copy(alpha = 0.55f) else wellnessLine),
    ) {
        Column(
            Modifier.padding(18.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                stableCode?.let {
                    Box(
                        Modifier.background(wellnessWhite, CircleShape).padding(horizontal = 12.dp, vertical = 8.dp),
                    ) {
                        Text(it, style = MaterialTheme.typography.labelLarge, fontWeight = FontWeight.SemiBold, color = wellnessInk)
                    }
                }
                Text(
                    text = "${activity.score}%",
                    style = MaterialTheme.typography.headlineMedium,
                    fontWeight = FontWeight.SemiBold,
                    color = wellnessInk,
                    modifier = Modifier.testTag("meridian-score-$index"),
                )
            }
            // practitionerScoreName receives the canonical code when one exists, so different
            // spellings of a channel name show the same label.
            Text(
                text = practitionerScoreName(stableCode ?: activity.name),
                style = MaterialTheme.typography.titleSmall,
                fontWeight = FontWeight.Medium,
                color = wellnessInk,
                modifier = Modifier.testTag("meridian-name-$index"),
            )
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(Modifier.size(7.dp).background(stateColor, CircleShape))
                Spacer(Modifier.width(7.dp))
                Text(
                    atlasBandLabel(activity.band),
                    style = MaterialTheme.typography.bodySmall,
                    color = stateColor,
                    modifier = Modifier.testTag("meridian-state-$index"),
                )
            }
            MeridianThermalRibbon(activity)
            // The scan-time marker is tied to the same flag as the tinted background, so both
            // appear together.
            if (highlighted) {
                Text(
                    "• ${stringResource(R.string.scan_time)}",
                    style = MaterialTheme.typography.labelMedium,
                    color = signatureGold,
                    modifier = Modifier.testTag("meridian-scan-highlight-$index"),
                )
            }
        }
    }
}

/**
 * Draws a centred zero tick with a cold track to its left and a heat track to its right, then
 * fills each track from the inner edge outward by the ribbon fractions. Beneath it sit three scale
 * labels, which differ for native channels.
 */
@Composable
private fun MeridianThermalRibbon(activity: MeridianActivity) {
    val fill = meridianRibbonFill(activity)

    // The zero tick sits at the centre with cold to the left and heat to the right;
    // force left-to-right so that mapping holds in right-to-left locales too.
    CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
        // clearAndSetSemantics with an empty block hides the drawing and its scale labels from
        // accessibility services; the tile's band label text still conveys the state.
        Column(Modifier.clearAndSetSemantics {}, verticalArrangement = Arrangement.spacedBy(5.dp)) {
            Canvas(Modifier.fillMaxWidth().height(20.dp)) {
                // Example at one pixel per dp with a width of 300: sideWidth is 140, the left
                // track spans 0–140, the right track 160–300, and the tick sits at 150.
                // coerceAtLeast stops widths narrower than two gaps from producing a negative
                // track.
                val sideGap = 10.dp.toPx()
                val sideWidth = (size.width / 2f - sideGap).coerceAtLeast(0f)
                val barHeight = 8.dp.toPx()
                val top = (size.height - barHeight) / 2f
                val radius = CornerRadius(barHeight / 2f)
                // Both tracks are painted first at 12% alpha, so the solid fills drawn next sit on
                // a faint background of the same hue.
                val leftBar = 0f to AtlasCold
                val rightBar = (size.width / 2f + sideGap) to AtlasHeat
                listOf(
                    leftBar,
                    rightBar,
                ).forEach { (x, color) ->
                    drawRoundRect(
                        color = color.copy(alpha = 0.12f),
                        topLeft = Offset(x, top),
                        size = Size(sideWidth, barHeight),
                        cornerRadius = radius,
                    )
                }

                // Fills are skipped entirely when the tracks have no width, which also avoids
                // adding zero-width clip paths.
                if (sideWidth > 0f) {
                    // Clipping to the rounded track lets a plain rectangle pick up the track's
                    // rounded ends. The cold fill is anchored at the track's inner right edge and
                    // grows leftward: cold 0.25 with sideWidth 140 starts at x 105 and is 35 wide.
                    clipPath(Path().apply {
                        addRoundRect(RoundRect(0f, top, sideWidth, top + barHeight, radius))
                    }, ClipOp.Intersect) {
                        // A native channel always fills in the cold colour; otherwise the fill
                        // takes the band colour, so a slight imbalance shows in the slight tone.
                        drawRect(
                            color = if (activity.nativeChannel != null) AtlasCold else atlasBandColor(activity.band),
                            topLeft = Offset((1f - fill.cold) * sideWidth, top),
                            size = Size(fill.cold * sideWidth, barHeight),
                        )
                    }

                    // The heat fill starts at the inner left edge of the right track and grows
                    // rightward: heat 0.5 with sideWidth 140 is a 70-wide bar from x 160.
                    clipPath(Path().apply {
                        val rightStart = size.width / 2f + sideGap
                        addRoundRect(RoundRect(rightStart, top, size.width, top + barHeight, radius))
                    }, ClipOp.Intersect) {
                        drawRect(AtlasHeat, topLeft = Offset(size.width / 2f + sideGap, top), size = Size(sideWidth * fill.heat, barHeight))
                    }
                }

                // The tick is a solid emerald dot when balanced. Otherwise it is a line-coloured
                // dot with a white ring drawn inside it.
                val zeroColor = if (fill.balanced) emerald else wellnessLine
                drawCircle(zeroColor, radius = 6.dp.toPx(), center = Offset(size.width / 2f, size.height / 2f))
                if (!fill.balanced) {
                    drawCircle(wellnessWhite, radius = 3.dp.toPx(), center = Offset(size.width / 2f, size.height / 2f), style = Stroke(1.dp.toPx()))
                }
            }
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                // Native channels get a symmetric 50–0–50 scale around the tick; the others show
                // 0, 60–80 and 100. SpaceBetween spreads the three labels from edge to edge
                // beneath the ribbon.
                val labels = if (activity.nativeChannel != null) {
                    listOf("50", "0", "50")
                } else {
                    listOf("0", "60–80", "100")
                }
                labels.forEach {
                    Text(it, style = MaterialTheme.typography.labelSmall, color = ash)
                }
            }
        }
    }
}

/**
 * The when expression covers all four bands, so adding a band to the enum stops this from
 * compiling until a label is supplied.
 */
@Composable
private fun atlasBandLabel(band: MeridianActivityBand): String =
    stringResource(
        when (band) {
            MeridianActivityBand.COLD -> R.string.meridian_cold_lower
            MeridianActivityBand.SLIGHT_IMBALANCE -> R.string.meridian_slight_lower
            MeridianActivityBand.BALANCED -> R.string.meridian_balanced
            MeridianActivityBand.HEAT -> R.string.meridian_heat_higher
        },
    )

/**
 * These are the same colours the ribbon uses, so the tile's dot and label match the ribbon's cold
 * fill.
 */
private fun atlasBandColor(band: MeridianActivityBand): Color =
    when (band) {
        MeridianActivityBand.COLD -> AtlasCold
        MeridianActivityBand.SLIGHT_IMBALANCE -> AtlasSlight
        MeridianActivityBand.BALANCED -> emerald
        MeridianActivityBand.HEAT -> AtlasHeat
    }

/**
 * Both thresholds must hold for two columns. For example, 559.9 dp, or any width at font scale 1.5
 * or above, gives a single column.
 */
internal fun meridianAtlasColumnCount(widthDp: Float, fontScale: Float): Int =
    if (widthDp >= 560f && fontScale < 1.5f) 2 else 1
