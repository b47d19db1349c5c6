/*
 * Renders a comparison between calendar age and biological age: a 270° dial with two concentric
 * progress rings, an axis, and a signed difference in the centre, plus text readouts and a tinted
 * summary banner. BiologicalAgeDial chooses the ring colour from the presentation's tone and
 * passes it to AgeComparisonDial and AgeReadouts, so every biological element shares one colour.
 * Ages map to arc angles only through biologicalAgeDialSweep. The ring drawing helpers share one
 * angle convention: 0° points right, angles grow clockwise, and every arc starts at 135°.
 */
package com.nortatra.biomatrixscan.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.nortatra.biomatrixscan.R
import com.nortatra.biomatrixscan.report.BiologicalAgeChartPresentation
import com.nortatra.biomatrixscan.report.BiologicalAgeChartTone
import com.nortatra.biomatrixscan.report.ReportLocalePolicy
import com.nortatra.biomatrixscan.ui.theme.Ash as ash
import com.nortatra.biomatrixscan.ui.theme.Emerald as emerald
import com.nortatra.biomatrixscan.ui.theme.FrequencyBlue as frequencyBlue
import com.nortatra.biomatrixscan.ui.theme.Rubik as rubik
import com.nortatra.biomatrixscan.ui.theme.SignalRed as signalRed
import com.nortatra.biomatrixscan.ui.theme.WellnessCanvas as wellnessCanvas
import com.nortatra.biomatrixscan.ui.theme.WellnessLine as wellnessLine
import kotlin.math.cos
import kotlin.math.sin

/**
 * Clamps the age to 0..100 and scales it linearly onto 270°. For example, 40 gives 108°, 120 is
 * clamped to 270°, and -5 gives 0°.
 */
internal fun biologicalAgeDialSweep(age: Int): Float = age.coerceIn(0, 100) / 100f * 270f

@Composable
fun BiologicalAgeDial(
    presentation: BiologicalAgeChartPresentation,
    comparisonText: String,
) {
    // The when has no else branch, so adding a tone value means adding a colour here.
    val biologicalColor = when (presentation.biologicalAgeTone) {
        BiologicalAgeChartTone.Green -> emerald
        BiologicalAgeChartTone.Red -> signalRed
    }
    // The font scale, not the dp width alone, decides the layout, so enlarged system text switches
    // to the stacked form.
    val density = LocalDensity.current
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .testTag("biological-age-comparison"),
        verticalArrangement = Arrangement.spacedBy(18.dp),
    ) {
        BoxWithConstraints(
            modifier = Modifier.fillMaxWidth(),
        ) {
            // Side by side only when the slot is wide enough and text is not enlarged.
            if (maxWidth >= 560.dp && density.fontScale <= 1.3f) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(28.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The dial gets a fixed 300dp, and the readouts take whatever width remains
                    // through weight(1f).
                    AgeComparisonDial(
                        presentation,
                        biologicalColor,
                        modifier = Modifier.width(300.dp),
                    )
                    AgeReadouts(
                        presentation,
                        biologicalColor,
                        modifier = Modifier.weight(1f),
                    )
                }
            } else {
                Column(
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // The dial is capped at 300dp but shrinks to the column width on narrower
                    // screens. Its aspectRatio(1f) box keeps it square either way.
                    AgeComparisonDial(
                        presentation,
                        biologicalColor,
                        modifier = Modifier
                            .widthIn(max = 300.dp)
                            .fillMaxWidth(),
                    )
                    AgeReadouts(
                        presentation,
                        biologicalColor,
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
            }
        }
        // A summary banner tinted with the biological colour at 7% alpha, with a 4×34dp solid bar
        // in front of the comparison sentence.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(
                    biologicalColor.copy(alpha = 0.07f),
                    RoundedCornerShape(16.dp),
                )
                .padding(16.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(
                modifier = Modifier
                    .size(4.dp, 34.dp)
                    .background(biologicalColor, CircleShape),
            )
            // weight(1f) lets a long comparison sentence wrap beside the bar instead of pushing it
            // off screen.
            Text(
                text = comparisonText,
                modifier = Modifier
                    .weight(1f)
                    .testTag("biological-age-comparison-text"),
                color = biologicalColor,
                fontWeight = FontWeight.Medium,
                style = MaterialTheme.typography.bodyLarge,
            )
        }
    }
}

@Composable
private fun AgeReadouts(
    presentation: BiologicalAgeChartPresentation,
    biologicalColor: Color,
    modifier: Modifier,
) {
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // Calendar age always uses frequencyBlue. The biological readout below uses the tone
        // colour, which matches the inner and outer rings of the dial.
        AgeReadout(
            label = stringResource(R.string.age_at_measurement),
            age = presentation.calendarAge,
            color = frequencyBlue,
            tag = "calendar-age-value",
            background = wellnessCanvas,
        )
        AgeReadout(
            label = stringResource(R.string.biological_age),
            age = presentation.biologicalAge,
            color = biologicalColor,
            tag = "biological-age-value",
            background = biologicalColor.copy(alpha = 0.055f),
        )
    }
}

@Composable
private fun AgeReadout(
    label: String,
    age: Int,
    color: Color,
    tag: String,
    background: Color,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(background, RoundedCornerShape(16.dp))
            .padding(16.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier
                .size(10.dp)
                .background(color, CircleShape),
        )
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            Text(
                text = label,
                color = ash,
                style = MaterialTheme.typography.bodyMedium,
            )
            // The formatted "years" string passes through ReportLocalePolicy.westernizeDigits
            // before display. The test tag sits on this value text, not on the whole row.
            Text(
                text = ReportLocalePolicy.westernizeDigits(
                    stringResource(R.string.years_value, age),
                ),
                modifier = Modifier.testTag(tag),
                color = color,
                fontWeight = FontWeight.Medium,
                style = MaterialTheme.typography.headlineMedium,
            )
        }
    }
}

@Composable
private fun AgeComparisonDial(
    presentation: BiologicalAgeChartPresentation,
    biologicalColor: Color,
    modifier: Modifier,
) {
    val density = LocalDensity.current
    // Axis labels use a fixed 10sp size, which is still multiplied by the font scale, hence the
    // reduced label set below.
    val style = MaterialTheme.typography.labelSmall.copy(color = ash, fontSize = 10.sp)
    val textMeasurer = rememberTextMeasurer()
    // Fewer axis labels when the text is enlarged.
    val axisValues = if (density.fontScale > 1.3f) {
        listOf(0, 50, 100)
    } else {
        listOf(0, 20, 40, 60, 80, 100)
    }
    // axisLabels and axisValues stay index-aligned, because the drawing loop looks up each label's
    // angle by index.
    val axisLabels = axisValues.map { age ->
        ReportLocalePolicy.westernizeDigits(
            stringResource(R.string.age_axis_year_short, age),
        )
    }
    // Negative differences use a Unicode minus sign instead of a hyphen. The value is widened to
    // Long before negation, so Int.MIN_VALUE gives 2147483648 rather than overflowing back to a
    // negative number. For example, -7 shows as "−7".
    val differenceText = when {
        presentation.signedDifference > 0 -> "+${presentation.signedDifference}"
        presentation.signedDifference < 0 -> "−${-presentation.signedDifference.toLong()}"
        else -> "0"
    }
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            text = stringResource(R.string.age_difference),
            color = ash,
            style = MaterialTheme.typography.labelLarge,
        )
        BoxWithConstraints(
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(1f),
            contentAlignment = Alignment.Center,
        ) {
            // Fixes the layout direction to left-to-right for the dial and its centre number, so
            // right-to-left locales lay them out the same way.
            CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
                // clearAndSetSemantics hides the drawing from accessibility services, and the
                // readouts and banner carry the same numbers as text.
                Canvas(
                    Modifier
                        .fillMaxSize()
                        .clearAndSetSemantics {},
                ) {
                    // All radii are fractions of the shorter side. On a 300px square, the backing
                    // disc is 67.5px, the ticks run from 118.8 to 124.5px, the labels sit at
                    // 139.8px, and the rings are at 105px and 87px.
                    val ring = size.minDimension
                    drawCircle(wellnessCanvas, radius = ring * 0.225f)
                    // 21 ticks spaced 13.5° apart mark every 5 years on the 0..100 scale.
                    for (tick in 0..20) {
                        val angle = 135f + tick * (270f / 20f)
                        drawLine(
                            color = wellnessLine,
                            start = dialPoint(ring * 0.396f, angle),
                            end = dialPoint(ring * 0.415f, angle),
                            strokeWidth = 1.dp.toPx(),
                        )
                    }
                    axisLabels.forEachIndexed { index, label ->
                        val measured = textMeasurer.measure(label, style)
                        val point = dialPoint(
                            radius = ring * 0.466f,
                            angle = 135f + biologicalAgeDialSweep(axisValues[index]),
                        )
                        // Subtracting half the measured size centres each label on its polar
                        // point, whatever the label's length.
                        val dx = measured.size.width / 2f
                        val dy = measured.size.height / 2f
                        drawText(
                            textLayoutResult = measured,
                            topLeft = Offset(point.x - dx, point.y - dy),
                        )
                    }
                    // Calendar age is drawn on the outer, thinner ring and biological age on the
                    // inner, thicker one. Both use the same sweep mapping, so equal ages end at
                    // the same angle.
                    drawRing(ring * 0.35f, biologicalAgeDialSweep(presentation.calendarAge), frequencyBlue, 5.dp.toPx())
                    drawRing(ring * 0.29f, biologicalAgeDialSweep(presentation.biologicalAge), biologicalColor, 9.dp.toPx())
                }
                // The font is 44sp, capped at 18% of the box width divided by the font scale, so
                // the rendered size never exceeds that 18%. A 200dp box gives 36sp at scale 1 and
                // 24sp at scale 1.5, about 36dp on screen either way.
                Text(
                    text = differenceText,
                    modifier = Modifier.clearAndSetSemantics {},
                    color = biologicalColor,
                    fontSize = 44f.coerceAtMost(maxWidth.value * 0.18f / density.fontScale).sp,
                    fontWeight = FontWeight.Light,
                    fontFamily = rubik,
                    textAlign = TextAlign.Center,
                )
            }
        }
    }
}

/**
 * Converts polar coordinates around the canvas centre to a point. Because screen y points down,
 * 135° lands lower-left and 45° (135 + 270) lands lower-right.
 */
private fun DrawScope.dialPoint(radius: Float, angle: Float): Offset {
    val radians = Math.toRadians(angle.toDouble())
    return center + Offset(cos(radians).toFloat(), sin(radians).toFloat()) * radius
}

/**
 * Draws a faint full-length track, then the progress arc, then a knob at the arc's end. The arcs
 * are centred on the canvas, and their bounding square is 2 × radius on a side.
 */
private fun DrawScope.drawRing(radius: Float, sweep: Float, color: Color, strokeWidth: Float) {
    val topLeft = center - Offset(radius, radius)
    drawArc(
        color.copy(alpha = 0.10f),
        135f,
        270f,
        false,
        topLeft,
        Size(radius * 2, radius * 2),
        style = Stroke(strokeWidth, cap = StrokeCap.Round),
    )
    // At a sweep of 0 only the track and knob are drawn. The knob then sits at the 135° start.
    if (sweep > 0f) {
        drawArc(
            color,
            135f,
            sweep,
            false,
            topLeft,
            Size(radius * 2, radius * 2),
            style = Stroke(strokeWidth, cap = StrokeCap.Round),
        )
    }
    // The knob is drawn even at zero sweep, so every age has a visible marker.
    val endpoint = dialPoint(radius, 135f + sweep)
    // A white disc at 0.72 × the stroke width, topped by a coloured disc at 0.43 × the stroke
    // width, forms a ringed knob. For a 9px stroke, that is a 6.48px white radius around a 3.87px
    // coloured centre.
    drawCircle(Color.White, strokeWidth * 0.72f, endpoint)
    drawCircle(color, strokeWidth * 0.43f, endpoint)
}
