/*
 * Draws the coherence trend card and the live aura-and-chakra panel with Jetpack Compose. Both
 * trend entry points feed one private card, which maps each point's RR count to a horizontal
 * position and its state to one of four level heights. The aura panel sizes an AuraFieldGraphic.
 * That graphic stacks three blurred, pulsing contour layers, then a sharp second canvas with a
 * cleared silhouette and the figure artwork. Every contour builder reads the same interleaved x,y
 * FloatArray in 0..1 coordinates, places it inside a Rect from auraArtBounds, and smooths it with
 * the same midpoint quadratic scheme.
 */
package com.nortatra.biomatrixscan.ui

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.BlurredEdgeTreatment
import androidx.compose.ui.draw.blur
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.nortatra.biomatrixscan.CoherenceDynamicsPoint
import com.nortatra.biomatrixscan.R
import com.nortatra.biomatrixscan.device.CoherenceState
import com.nortatra.biomatrixscan.signal.AuraFieldPresentation
import com.nortatra.biomatrixscan.signal.AuraFieldStatus
import com.nortatra.biomatrixscan.signal.NamedScore
import com.nortatra.biomatrixscan.ui.theme.Ash
import com.nortatra.biomatrixscan.ui.theme.Emerald
import com.nortatra.biomatrixscan.ui.theme.FrequencyBlue
import com.nortatra.biomatrixscan.ui.theme.SignalRed
import com.nortatra.biomatrixscan.ui.theme.SignatureGold
import kotlin.math.roundToInt

/**
 * Passes a null empty message, so the card always draws the canvas, even with no points. In that
 * case it shows a single dot at the current state's height.
 */
@Composable
fun LiveCoherenceTrend(
    points: List<CoherenceDynamicsPoint>,
    currentState: CoherenceState,
) {
    val primaryLabel = stringResource(R.string.balance_trend)
    CoherenceTrendCard(
        points = points,
        currentState = currentState,
        title = primaryLabel,
        emptyMessage = null,
    )
}

/**
 * The badge state comes from the last recorded point. An empty list gives a null state, and with
 * the non-null empty message the card shows text instead of a chart.
 */
@Composable
fun SavedCoherenceTrend(points: List<CoherenceDynamicsPoint>) {
    val latest = points.lastOrNull()
    CoherenceTrendCard(
        points = points,
        currentState = latest?.state,
        title = stringResource(R.string.coherence_trace),
        emptyMessage = stringResource(R.string.coherence_not_recorded),
    )
}

/**
 * Shared body of both trend cards: a title row with an optional state badge and help action, then
 * an 82dp area that holds either the empty message or a canvas with gridlines, the point path and
 * a dot for the latest point.
 */
@Composable
private fun CoherenceTrendCard(
    points: List<CoherenceDynamicsPoint>,
    currentState: CoherenceState?,
    title: String,
    emptyMessage: String?,
) {
    // The label exists only when a state is known. The color falls back to Ash, which is also the
    // color used for the dot and path when the state is null.
    val currentLabel = currentState?.let { simpleCoherenceLabel(it) }
    val currentColor = currentState?.let(::coherenceColor) ?: Ash
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color.White, RoundedCornerShape(14.dp))
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                title,
                color = Color(0xFF6F4C1E),
                fontWeight = FontWeight.SemiBold,
                maxLines = 2,
                style = MaterialTheme.typography.titleSmall,
                modifier = Modifier.weight(1f),
            )
            if (currentLabel != null) {
                Spacer(Modifier.width(8.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Box(Modifier.size(9.dp).background(currentColor, CircleShape))
                    Spacer(Modifier.width(6.dp))
                    Text(currentLabel, color = currentColor, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
                }
            }
            ExplanationAction(
                title,
                stringResource(R.string.wellness_coherence_help),
            )
        }
        // Text replaces the chart only when both conditions hold. The live card never meets them
        // because its emptyMessage is null.
        if (currentState == null && emptyMessage != null) {
            Box(Modifier.fillMaxWidth().height(82.dp), contentAlignment = Alignment.Center) {
                Text(emptyMessage, color = Ash, fontSize = 12.sp)
            }
        } else {
            Canvas(Modifier.fillMaxWidth().height(82.dp)) {
                // Inner margins: 8dp on each side, 6dp at the top and 16dp below the bottom
                // gridline.
                val left = 8.dp.toPx()
                val right = size.width - 8.dp.toPx()
                val top = 6.dp.toPx()
                val bottom = size.height - 16.dp.toPx()
                // Clamping to 1 keeps the scale factors positive when the canvas is smaller than
                // its margins.
                val usableWidth = (right - left).coerceAtLeast(1f)
                val usableHeight = (bottom - top).coerceAtLeast(1f)
                // Four gridlines for levels 0..3, using the same formula as stateY, so every state
                // value sits exactly on a line. With usableHeight 60 the lines fall at bottom,
                // bottom-20, bottom-40 and bottom-60 (which is top).
                repeat(4) { level ->
                    val y = bottom - usableHeight * level / 3f
                    drawLine(
                        color = coherenceColor(coherenceStateForLevel(level)).copy(alpha = 0.15f),
                        start = Offset(left, y),
                        end = Offset(right, y),
                        strokeWidth = 1.dp.toPx(),
                    )
                }
                // With no points only a single dot is drawn at the left edge. A null state is
                // drawn at the Initializing height.
                if (points.isEmpty()) {
                    val state = currentState ?: CoherenceState.Initializing
                    drawCircle(
                        color = currentColor,
                        radius = 4.dp.toPx(),
                        center = Offset(left, stateY(state, top, bottom)),
                    )
                    return@Canvas
                }
                // The horizontal axis is the RR count, scaled to a fixed maximum.
                val maximumCycles = 299f
                val path = Path()
                points.forEachIndexed { index, point ->
                    val x = left + usableWidth * (point.rrCount / maximumCycles).coerceIn(0f, 1f)
                    val y = stateY(point.state, top, bottom)
                    // The first point opens the path and every later point adds a straight
                    // segment, so jumps between states show as slanted lines.
                    if (index == 0) path.moveTo(x, y) else path.lineTo(x, y)
                }
                // The whole trace uses the color of the card's current state. The end dot uses the
                // color of the latest point's own state, so the two can differ on the live card.
                drawPath(path, currentColor, style = Stroke(width = 2.4.dp.toPx(), cap = StrokeCap.Round))
                val latest = points.last()
                val x = left + usableWidth * (latest.rrCount / maximumCycles).coerceIn(0f, 1f)
                drawCircle(
                    color = coherenceColor(latest.state),
                    radius = 4.dp.toPx(),
                    center = Offset(x, stateY(latest.state, top, bottom)),
                )
                // A stroke width of 0 draws a hairline, one pixel wide whatever the density, over
                // the level-0 gridline.
                drawLine(SignatureGold.copy(alpha = 0.24f), Offset(left, bottom), Offset(right, bottom), strokeWidth = 0f)
            }
        }
    }
}

/**
 * Shows the aura header and status, the graphic with its dominant color, percentage and progress
 * bar, then a scrolling row of chakra values. The chakra row depends only on the chakras list, so
 * it can appear while the aura is still null.
 */
@Composable
fun LiveAuraAndChakraPanel(
    aura: AuraFieldPresentation?,
    chakras: List<NamedScore>,
    gender: String?,
    auraPercentage: Int?,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(AuraPaper, RoundedCornerShape(14.dp))
            .padding(vertical = 14.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                stringResource(R.string.aura_field),
                color = AuraInk,
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.titleSmall,
            )
            // Any status other than PREVIEW is labelled as the final view.
            if (aura != null) {
                Text(
                    stringResource(
                        if (aura.status == AuraFieldStatus.PREVIEW) R.string.aura_live_preview
                        else R.string.aura_final_view,
                    ),
                    color = SignatureGold,
                    fontSize = 12.sp,
                )
            }
        }
        if (aura == null) {
            Box(Modifier.fillMaxWidth().height(250.dp), contentAlignment = Alignment.Center) {
                Text(stringResource(R.string.aura_building), color = AuraMuted)
            }
        } else {
            // An explicit percentage wins. Otherwise the value is stability × 100, rounded. For
            // example, stability 0.734 gives 73. Either result is clamped to 0..100, so the text
            // and the color always get a valid value.
            val liveAuraPercentage = (auraPercentage ?: (aura.state.stability * 100.0).roundToInt())
                .coerceIn(0, 100)
            AuraFieldGraphic(
                aura = aura,
                chakras = chakras,
                gender = gender,
                auraPercentage = liveAuraPercentage,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(340.dp),
            )
            // Both lookups match the color's English name exactly. Any name they don't know falls
            // through to the magenta strings.
            val colorName = auraColorName(aura.primaryColor.name)
            val colorMeaning = auraColorMeaning(aura.primaryColor.name)
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Box(
                    Modifier
                        .size(22.dp)
                        .background(Color(aura.primaryColor.argb), CircleShape)
                        .border(1.dp, AuraMuted.copy(alpha = 0.28f), CircleShape),
                )
                Spacer(Modifier.width(9.dp))
                Column(Modifier.weight(1f)) {
                    Text(colorName, color = AuraInk, fontWeight = FontWeight.SemiBold)
                    Text(
                        colorMeaning,
                        color = AuraMuted,
                        fontSize = 11.sp,
                        lineHeight = 15.sp,
                    )
                }
                Spacer(Modifier.width(10.dp))
                Text(
                    "$liveAuraPercentage%",
                    color = auraPercentageColor(liveAuraPercentage),
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold,
                )
            }
            // The lambda reads aura.progress at draw time. The indicator treats the value as a
            // fraction from 0 to 1.
            LinearProgressIndicator(
                progress = { aura.progress.toFloat() },
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp)
                    .height(5.dp),
                color = Color(aura.primaryColor.argb),
                trackColor = AuraProgressTrack,
            )
        }
        if (chakras.isNotEmpty()) {
            Text(
                stringResource(R.string.live_chakra_activity),
                color = AuraInk,
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier.padding(horizontal = 16.dp),
            )
            LazyRow(
                contentPadding = PaddingValues(horizontal = 16.dp),
                horizontalArrangement = Arrangement.spacedBy(14.dp),
            ) {
                // The index is passed so that each chakra takes a fixed color from the palette by
                // its position.
                itemsIndexed(chakras) { index, score ->
                    ChakraLiveValue(score, index)
                }
            }
        }
    }
}

/**
 * Layers a pulsing, blurred aura field behind a sharp figure. Colors and the field centre shift
 * are animated toward the latest aura values, and an infinite transition scales every aura layer
 * together. All paths share the same remembered contour and the same bounds, so the field and the
 * silhouette stay aligned.
 */
@Composable
fun AuraFieldGraphic(
    aura: AuraFieldPresentation,
    chakras: List<NamedScore>,
    gender: String?,
    auraPercentage: Int,
    modifier: Modifier = Modifier,
) {
    // The colors ease over 700ms when the aura or the percentage changes. The centre shifts ease
    // over 900ms and are passed to every path, so the field and the silhouette move as one.
    val animatedAuraColor by animateColorAsState(
        targetValue = Color(aura.primaryColor.argb),
        animationSpec = tween(durationMillis = 700),
        label = "auraPrimary",
    )
    val animatedPercentageColor by animateColorAsState(
        targetValue = auraPercentageColor(auraPercentage),
        animationSpec = tween(durationMillis = 700),
        label = "auraPercentageColor",
    )
    val animatedFieldShiftX by animateFloatAsState(
        targetValue = aura.fieldCenterShiftX.toFloat(),
        animationSpec = tween(durationMillis = 900),
        label = "auraFieldCenterX",
    )
    val animatedFieldShiftY by animateFloatAsState(
        targetValue = aura.fieldCenterShiftY.toFloat(),
        animationSpec = tween(durationMillis = 900),
        label = "auraFieldCenterY",
    )

    // Breathes between 0.985 and 1.015 and back every 2200ms. The value is multiplied by fixed
    // per-layer factors below, so all three layers pulse in phase.
    val transition = rememberInfiniteTransition(label = "auraPulse")
    val layerScale by transition.animateFloat(
        initialValue = 0.985f,
        targetValue = 1.015f,
        animationSpec = infiniteRepeatable(animation = tween(2200), repeatMode = RepeatMode.Reverse),
        label = "auraScale",
    )
    val artwork = rememberAuraHumanArtwork(gender)
    // Clamping and dividing by 100 turn the scores into 0..1 activities, one per chakra in list
    // order. chakraActivityAt ties each position to a fixed anchor height.
    val activities = chakras.map { it.value.coerceIn(0, 100) / 100f }
    // Built once per composition, because the envelope does not depend on any input.
    val contour = remember { auraHumanEnvelope() }
    Box(
        modifier = modifier.background(AuraPaper),
        contentAlignment = Alignment.TopStart,
    ) {
        // Unbounded edge treatment lets the 11dp blur spread past the canvas edges instead of
        // clipping at them.
        Canvas(
            modifier = Modifier
                .fillMaxSize()
                .blur(radius = 11.dp, edgeTreatment = BlurredEdgeTreatment.Unbounded),
        ) {
            // Each canvas derives its bounds from its own size. Both fill the same Box, so their
            // bounds match.
            val registeredBounds = auraArtBounds()
            val outer = auraContourPath(
                points = contour,
                bounds = registeredBounds,
                aura = aura,
                chakraActivities = activities,
                layerScale = layerScale * 1.03f,
                centerShiftX = animatedFieldShiftX,
                centerShiftY = animatedFieldShiftY,
            )
            val middle = auraContourPath(
                points = contour,
                bounds = registeredBounds,
                aura = aura,
                chakraActivities = activities,
                layerScale = layerScale * 0.95f,
                centerShiftX = animatedFieldShiftX,
                centerShiftY = animatedFieldShiftY,
            )
            val core = auraContourPath(
                points = contour,
                bounds = registeredBounds,
                aura = aura,
                chakraActivities = activities,
                layerScale = layerScale * 0.88f,
                centerShiftX = animatedFieldShiftX,
                centerShiftY = animatedFieldShiftY,
            )
            val clearSilhouette = registeredScaledPath(
                points = contour,
                bounds = registeredBounds,
                widthScale = 0.82f,
                heightScale = 0.95f,
                centerShiftX = animatedFieldShiftX,
                centerShiftY = animatedFieldShiftY,
            )
            // Layers are painted from largest to smallest, with alpha rising from 0.38 to 0.92 of
            // the clamped opacity. Where they overlap, the field gets denser toward the body.
            val opacity = aura.fieldOpacity.toFloat().coerceIn(0f, 1f)
            drawPath(
                path = outer,
                color = animatedPercentageColor.copy(alpha = 0.38f * opacity),
            )
            drawPath(
                path = middle,
                color = animatedPercentageColor.copy(alpha = 0.72f * opacity),
            )
            drawPath(
                path = core,
                color = animatedPercentageColor.copy(alpha = 0.92f * opacity),
            )
            // Painting near-opaque paper over the body region inside the blurred layer makes the
            // aura fade out at the body edge instead of washing over it.
            drawPath(clearSilhouette, AuraPaper.copy(alpha = 0.96f))
        }
        // A second, unblurred canvas repeats the silhouette clearing and draws the figure on top,
        // so the artwork stays sharp above the blurred field.
        Canvas(Modifier.fillMaxSize()) {
            val registeredBounds = auraArtBounds()
            val clearSilhouette = registeredScaledPath(
                points = contour,
                bounds = registeredBounds,
                widthScale = 0.82f,
                heightScale = 0.95f,
                centerShiftX = animatedFieldShiftX,
                centerShiftY = animatedFieldShiftY,
            )
            drawPath(clearSilhouette, AuraPaper.copy(alpha = 0.94f))
            drawAuraHumanArtwork(registeredBounds, animatedAuraColor, artwork)
        }
    }
}

/**
 * Centres a box 94% of the canvas height tall, with a width capped at both 72% of the width and
 * 62% of the height. For 400×340 that is min(288, 210.8) = 210.8 wide by 319.6 tall.
 */
fun DrawScope.auraArtBounds(): Rect {
    val artWidth = minOf(size.width * 0.72f, size.height * 0.62f)
    val artHeight = size.height * 0.94f
    return Rect(
        left = center.x - artWidth / 2f,
        top = center.y - artHeight / 2f,
        right = center.x + artWidth / 2f,
        bottom = center.y + artHeight / 2f,
    )
}

/**
 * Shows one chakra's raw value in a tinted circle, with its localized name below. The seven-color
 * palette repeats, so index 7 reuses the first color. The value shown here is not clamped, unlike
 * the activities that shape the aura.
 */
@Composable
internal fun ChakraLiveValue(score: NamedScore, index: Int) {
    val colors = listOf(
        Color(0xFFB57BE8), Color(0xFF5068D9), Color(0xFF4EBBD0), Color(0xFF61C47A),
        Color(0xFFE5C34B), Color(0xFFE88A49), Color(0xFFD95C62),
    )
    val color = colors[index % colors.size]
    Column(
        modifier = Modifier.width(94.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(5.dp),
    ) {
        Box(
            modifier = Modifier
                .size(48.dp)
                .background(color.copy(alpha = 0.18f), CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            Text("${score.value}%", color = color, fontSize = 13.sp, fontWeight = FontWeight.Bold)
        }
        Text(
            chakraName(score.name),
            color = AuraMuted,
            fontSize = 10.sp,
            lineHeight = 12.sp,
            maxLines = 2,
        )
    }
}

/**
 * Maps each normalized point around the centre of the bounds. Width is scaled per point by field
 * scale, layer scale, chakra activity and contour roughness at that height. Height gets a damped
 * version of the field and layer scaling. The result is closed into a smooth curve. For fieldScale
 * 1.2, layerScale 1, chakra 0.5 and roughness 0, the horizontal scale is 1.2 and the vertical
 * scale is 1 + 0.2 × 0.42 = 1.084.
 */
fun DrawScope.auraContourPath(
    points: FloatArray,
    bounds: Rect,
    aura: AuraFieldPresentation,
    chakraActivities: List<Float>,
    layerScale: Float,
    centerShiftX: Float,
    centerShiftY: Float,
): Path {
    val displayed = buildList {
        var index = 0
        // Points are read as x,y pairs, and a trailing unpaired value is ignored.
        while (index + 1 < points.size) {
            val x = points[index]
            val y = points[index + 1]
            val roughness = interpolate(aura.contourVertical, y)
            val chakra = chakraActivityAt(chakraActivities, y, aura.state.variability.toFloat())
            // Activity from 0 to 1 narrows or widens the field between 0.92 and 1.08 of its width.
            val chakraEffect = 0.92f + chakra * 0.16f
            val roughnessEffect = 1f + aura.roughness.toFloat() * roughness
            // The width follows chakra activity and roughness at this height; the height only follows the field scale.
            val horizontalScale = aura.fieldScale.toFloat() * layerScale * chakraEffect * roughnessEffect
            // Only 42% of the field scale's deviation and 40% of the layer's deviation reach the
            // height. The core layer at 0.88 therefore shrinks vertically by just 0.048, keeping
            // the field's top and bottom close to the figure.
            val verticalScale = 1f + (aura.fieldScale.toFloat() - 1f) * 0.42f + (layerScale - 1f) * 0.40f
            // Subtracting 0.5 makes the scaling act about the box centre. The shift is a fraction
            // of the box width, so 0.1 moves the field one tenth of a width.
            val pointX = bounds.center.x + (bounds.right - bounds.left) * centerShiftX + (x - 0.5f) * (bounds.right - bounds.left) * horizontalScale
            val pointY = bounds.center.y + (bounds.bottom - bounds.top) * centerShiftY + (y - 0.5f) * (bounds.bottom - bounds.top) * verticalScale
            add(Offset(pointX, pointY))
            index += 2
        }
    }
    // Fewer than three points cannot make a closed smooth outline, so an empty path is returned.
    if (displayed.size < 3) return Path()
    return Path().apply {
        // The path starts at the midpoint between the last and first points. Each point then
        // serves as a quadratic control, with a curve ending at the midpoint to its neighbour. The
        // final curve ends back at the start, so the outline is smooth with no corners.
        moveTo((displayed.last().x + displayed.first().x) / 2f, (displayed.last().y + displayed.first().y) / 2f)
        displayed.forEachIndexed { index, point ->
            val next = displayed[(index + 1) % displayed.size]
            quadraticTo(point.x, point.y, (point.x + next.x) / 2f, (point.y + next.y) / 2f)
        }
        close()
    }
}

/**
 * Maps pairs straight into the bounds with no centring or scaling, joins them with straight
 * segments and closes the shape. With fewer than two values the path stays empty.
 */
private fun DrawScope.registeredPath(points: FloatArray, bounds: Rect): Path = Path().apply {
    if (points.size < 2) return@apply
    moveTo(bounds.left + points[0] * (bounds.right - bounds.left), bounds.top + points[1] * (bounds.bottom - bounds.top))
    var index = 2
    while (index + 1 < points.size) {
        lineTo(
            bounds.left + points[index] * (bounds.right - bounds.left),
            bounds.top + points[index + 1] * (bounds.bottom - bounds.top),
        )
        index += 2
    }
    close()
}

/**
 * Same placement and smoothing as auraContourPath, but with constant width and height scales and
 * no per-point modulation.
 */
fun DrawScope.registeredScaledPath(
    points: FloatArray,
    bounds: Rect,
    widthScale: Float,
    heightScale: Float,
    centerShiftX: Float = 0f,
    centerShiftY: Float = 0f,
): Path {
    val displayed = buildList {
        var index = 0
        while (index + 1 < points.size) {
            val x = bounds.center.x + (bounds.right - bounds.left) * centerShiftX +
                (points[index] - 0.5f) * (bounds.right - bounds.left) * widthScale
            val y = bounds.center.y + (bounds.bottom - bounds.top) * centerShiftY +
                (points[index + 1] - 0.5f) * (bounds.bottom - bounds.top) * heightScale
            add(Offset(x, y))
            index += 2
        }
    }
    if (displayed.size < 3) return Path()
    return Path().apply {
        moveTo((displayed.last().x + displayed.first().x) / 2f, (displayed.last().y + displayed.first().y) / 2f)
        displayed.forEachIndexed { index, point ->
            val next = displayed[(index + 1) % displayed.size]
            quadraticTo(point.x, point.y, (point.x + next.x) / 2f, (point.y + next.y) / 2f)
        }
        close()
    }
}

/**
 * A plain figure: a head circle centred 12% down, with a radius of 7.5% of the width. The body is
 * a seven-sided outline with shoulders at 21%, hips at 55%, feet 7% above the bottom and the
 * crotch at 62%. Each part is filled and then outlined in translucent ink.
 */
private fun DrawScope.drawNeutralFigure(bounds: Rect, color: Color) {
    val head = Offset(bounds.center.x, bounds.top + (bounds.bottom - bounds.top) * 0.12f)
    val headRadius = (bounds.right - bounds.left) * 0.075f
    drawCircle(color.copy(alpha = 0.92f), headRadius, head)
    drawCircle(AuraInk.copy(alpha = 0.24f), headRadius, head, style = Stroke(1.25f))
    val body = Path().apply {
        moveTo(bounds.center.x - (bounds.right - bounds.left) * 0.1f, bounds.top + (bounds.bottom - bounds.top) * 0.21f)
        lineTo(bounds.center.x + (bounds.right - bounds.left) * 0.1f, bounds.top + (bounds.bottom - bounds.top) * 0.21f)
        lineTo(bounds.center.x + (bounds.right - bounds.left) * 0.15f, bounds.top + (bounds.bottom - bounds.top) * 0.55f)
        lineTo(bounds.center.x + (bounds.right - bounds.left) * 0.08f, bounds.bottom - (bounds.bottom - bounds.top) * 0.07f)
        lineTo(bounds.center.x, bounds.top + (bounds.bottom - bounds.top) * 0.62f)
        lineTo(bounds.center.x - (bounds.right - bounds.left) * 0.08f, bounds.bottom - (bounds.bottom - bounds.top) * 0.07f)
        lineTo(bounds.center.x - (bounds.right - bounds.left) * 0.15f, bounds.top + (bounds.bottom - bounds.top) * 0.55f)
        close()
    }
    drawPath(body, color.copy(alpha = 0.92f))
    drawPath(body, AuraInk.copy(alpha = 0.24f), style = Stroke(1.25f))
}

/**
 * Each pair is (y, halfWidth) for the right edge. The array lists that edge from top to bottom,
 * mirrors it from bottom to top for the left edge, then repeats the first right point. The first
 * pair becomes (0.58, 0.02), and the result is 19 points, or 38 interleaved floats.
 */
private fun neutralAuraContour(): FloatArray {
    val rightSide = listOf(
        0.02f to 0.08f, 0.08f to 0.29f, 0.18f to 0.25f, 0.28f to 0.37f, 0.42f to 0.43f,
        0.56f to 0.39f, 0.70f to 0.31f, 0.84f to 0.27f, 0.98f to 0.15f,
    )
    val points = rightSide.map { (y, halfWidth) -> (0.5f + halfWidth) to y } +
        rightSide.asReversed().map { (y, halfWidth) -> (0.5f - halfWidth) to y } +
        ((0.5f + rightSide.first().second) to rightSide.first().first)
    return points.flatMap { listOf(it.first, it.second) }.toFloatArray()
}

/**
 * Linear interpolation across evenly spaced samples. For values [0, 1, 0] at position 0.25, scaled
 * is 0.5, lower is 0, upper is 1 and weight is 0.5, which gives 0.5. At position 1, lower and
 * upper are both the last index.
 */
private fun interpolate(values: List<Double>, position: Float): Float {
    if (values.isEmpty()) return 0f
    if (values.size == 1) return values.first().toFloat()
    val scaled = position.coerceIn(0f, 1f) * values.lastIndex
    val lower = scaled.toInt().coerceIn(0, values.lastIndex)
    val upper = minOf(lower + 1, values.lastIndex)
    val weight = scaled - lower
    return (values[lower] * (1f - weight) + values[upper] * weight).toFloat()
}

/**
 * Seven fixed heights tie each chakra value to a vertical band. Heights above the first or below
 * the last anchor take the end values. For y = 0.35, which lies between anchors 0.28 and 0.41, the
 * fraction is 0.07 / 0.13 ≈ 0.54 between values 2 and 3. An empty list falls back to the given
 * value.
 */
private fun chakraActivityAt(values: List<Float>, y: Float, fallback: Float): Float {
    if (values.isEmpty()) return fallback
    val anchors = floatArrayOf(0.10f, 0.19f, 0.28f, 0.41f, 0.54f, 0.65f, 0.77f)
    if (y <= anchors.first()) return values.first()
    if (y >= anchors.last()) return values.last()
    val upper = anchors.indexOfFirst { it >= y }
    val lower = upper - 1
    val fraction = (y - anchors[lower]) / (anchors[upper] - anchors[lower])
    return values[lower] * (1f - fraction) + values[upper] * fraction
}

/**
 * Hue runs from 0 to 240 degrees, so 0 is red, 50 is green (hue 120) and 100 is blue.
 */
private fun auraPercentageColor(value: Int): Color =
    Color.hsv(hue = value.coerceIn(0, 100) * 2.4f, saturation = 0.72f, value = 0.82f)

/**
 * Maps the states to four evenly spaced heights. With top 6 and bottom 66, Normal (level 2) lands
 * at 66 − 60 × 2 / 3 = 26.
 */
private fun stateY(state: CoherenceState, top: Float, bottom: Float): Float {
    val level = when (state) {
        CoherenceState.Initializing -> 0
        CoherenceState.Imbalance -> 1
        CoherenceState.Normal -> 2
        CoherenceState.Balance -> 3
    }
    return bottom - (bottom - top) * level / 3f
}

/**
 * The inverse of the levels in stateY, used to color the gridlines. Any level above 2 gives
 * Balance.
 */
private fun coherenceStateForLevel(level: Int): CoherenceState = when (level) {
    0 -> CoherenceState.Initializing
    1 -> CoherenceState.Imbalance
    2 -> CoherenceState.Normal
    else -> CoherenceState.Balance
}

private fun coherenceColor(state: CoherenceState): Color = when (state) {
    CoherenceState.Initializing -> SignatureGold
    CoherenceState.Imbalance -> SignalRed
    CoherenceState.Normal -> FrequencyBlue
    CoherenceState.Balance -> Emerald
}

@Composable
private fun simpleCoherenceLabel(state: CoherenceState): String = stringResource(
    when (state) {
        CoherenceState.Initializing -> R.string.coherence_initializing
        CoherenceState.Imbalance -> R.string.coherence_imbalance
        CoherenceState.Normal -> R.string.coherence_normal
        CoherenceState.Balance -> R.string.coherence_balance
    },
)

/**
 * Unrecognized names, including any difference in case or spacing, resolve to the magenta name.
 */
@Composable
fun auraColorName(name: String): String = stringResource(
    when (name) {
        "Red" -> R.string.aura_color_red
        "Deep Red" -> R.string.aura_color_deep_red
        "Orange" -> R.string.aura_color_orange
        "Orange-Yellow" -> R.string.aura_color_orange_yellow
        "Yellow" -> R.string.aura_color_yellow
        "Green" -> R.string.aura_color_green
        "Deep Green" -> R.string.aura_color_deep_green
        "Turquoise" -> R.string.aura_color_turquoise
        "Blue" -> R.string.aura_color_blue
        "Indigo" -> R.string.aura_color_indigo
        "Violet" -> R.string.aura_color_violet
        "Lavender" -> R.string.aura_color_lavender
        "White" -> R.string.aura_color_white
        else -> R.string.aura_color_magenta
    },
)

@Composable
fun auraColorMeaning(name: String): String = stringResource(
    when (name) {
        "Red" -> R.string.aura_color_meaning_red
        "Deep Red" -> R.string.aura_color_meaning_deep_red
        "Orange" -> R.string.aura_color_meaning_orange
        "Orange-Yellow" -> R.string.aura_color_meaning_orange_yellow
        "Yellow" -> R.string.aura_color_meaning_yellow
        "Green" -> R.string.aura_color_meaning_green
        "Deep Green" -> R.string.aura_color_meaning_deep_green
        "Turquoise" -> R.string.aura_color_meaning_turquoise
        "Blue" -> R.string.aura_color_meaning_blue
        "Indigo" -> R.string.aura_color_meaning_indigo
        "Violet" -> R.string.aura_color_meaning_violet
        "Lavender" -> R.string.aura_color_meaning_lavender
        "White" -> R.string.aura_color_meaning_white
        else -> R.string.aura_color_meaning_magenta
    },
)

/**
 * Any name not matched above resolves to the Muladhara label.
 */
@Composable
private fun chakraName(name: String): String = stringResource(
    when (name) {
        "Sahasrara" -> R.string.chakra_sahasrara
        "Ajna" -> R.string.chakra_ajna
        "Visuddha" -> R.string.chakra_visuddha
        "Anahata" -> R.string.chakra_anahata
        "Manipura" -> R.string.chakra_manipura
        "Svadhisthana" -> R.string.chakra_svadhisthana
        else -> R.string.chakra_muladhara
    },
)

/**
 * Same white as the panel and graphic backgrounds, so silhouette fills in this color read as a
 * clearing rather than a shape.
 */
private val AuraPaper = Color(0xFFFFFFFF)
private val AuraInk = Color(0xFF392B1E)
private val AuraMuted = Color(0xFF806849)
private val AuraProgressTrack = Color(0xFFECE4D8)
