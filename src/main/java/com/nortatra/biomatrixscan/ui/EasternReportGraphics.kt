/*
 * Turns score lists into presentation objects with the report builders, then passes a native
 * Android canvas and a RectF covering the whole canvas to shared renderers, which draw an aura
 * portrait, a chakra map or a meridian wheel. Each builder call is wrapped in remember and keyed
 * on the inputs it reads, so a presentation is rebuilt only when those inputs change, while the
 * draw lambdas run on every draw. The chakra map puts a column of Compose Text rows over its drawn
 * art. easternMeridianFullName normalises meridian names through canonicalMeridianCode before
 * picking a display name.
 */
package com.nortatra.biomatrixscan.ui

import android.graphics.RectF
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.nortatra.biomatrixscan.report.SHARED_CHAKRA_COLORS
import com.nortatra.biomatrixscan.report.SharedAuraPortraitRenderer
import com.nortatra.biomatrixscan.report.SharedEasternNativeStyle
import com.nortatra.biomatrixscan.report.SharedEasternReportRenderer
import com.nortatra.biomatrixscan.report.buildAuraPortraitPresentation
import com.nortatra.biomatrixscan.report.buildChakraMapPresentation
import com.nortatra.biomatrixscan.report.buildMeridianWheelPresentation
import com.nortatra.biomatrixscan.report.meridianScreenTextScale
import com.nortatra.biomatrixscan.signal.NamedScore

/**
 * Draws into a full-width box of fixed 430dp height, and rebuilds the portrait presentation only
 * when score, gender or chakraScores changes.
 */
@Composable
fun EasternAuraPortrait(
    score: Int,
    gender: String? = null,
    chakraScores: List<NamedScore> = emptyList(),
    modifier: Modifier = Modifier
) {
    val presentation = remember(score, gender, chakraScores) {
        buildAuraPortraitPresentation(score, gender, chakraScores)
    }
    Canvas(modifier.fillMaxWidth().height(430.dp)) {
        // The RectF runs from the origin to the canvas size in pixels, so the renderer fills the
        // whole box.
        SharedAuraPortraitRenderer.draw(drawContext.canvas.nativeCanvas, RectF(0f, 0f, size.width, size.height), presentation)
    }
}

/**
 * Only scores keys the remembered presentation, because gender goes straight to drawChakraArt and
 * is read again on each draw.
 */
@Composable
fun EasternChakraMap(scores: List<NamedScore>, gender: String? = null, modifier: Modifier = Modifier) {
    val presentation = remember(scores) { buildChakraMapPresentation(scores) }
    // Sits outside remember, so the names pass through practitionerScoreName again on every
    // recomposition.
    val rows = presentation.rows.map { it.copy(name = practitionerScoreName(it.name)) }
    Box(modifier.fillMaxWidth().height(560.dp)) {
        Canvas(Modifier.fillMaxSize()) {
            SharedEasternReportRenderer.drawChakraArt(
                drawContext.canvas.nativeCanvas,
                RectF(0f, 0f, size.width, size.height),
                presentation,
                gender
            )
        }
        // The column is centred, capped at 440dp wide and inset 58dp at top and bottom. Each row
        // has weight 1f, so the rows split the remaining 444dp equally; with seven rows, each is
        // about 63dp tall.
        Column(
            Modifier
                .align(Alignment.Center)
                .widthIn(max = 440.dp)
                .fillMaxWidth()
                .fillMaxHeight()
                .padding(horizontal = 8.dp, vertical = 58.dp)
        ) {
            // Colours are picked by row position, so the rows must not outnumber
            // SHARED_CHAKRA_COLORS.
            rows.forEachIndexed { index, row ->
                val color = Color(SHARED_CHAKRA_COLORS[index])
                Row(
                    Modifier.fillMaxWidth().weight(1f),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        row.name,
                        Modifier.weight(0.37f),
                        color = color,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.SemiBold,
                        lineHeight = 14.sp,
                        maxLines = 2
                    )
                    // The weights 0.37, 0.38 and 0.25 add up to the full row width, and this
                    // spacer keeps the middle 38% free of text.
                    Spacer(Modifier.weight(0.38f))
                    // Right-aligned on one line, so the percentage lines up at the row's right
                    // edge.
                    Text(
                        "${row.value}%",
                        Modifier.weight(0.25f),
                        color = color,
                        fontSize = 18.sp,
                        fontWeight = FontWeight.Bold,
                        textAlign = TextAlign.End,
                        lineHeight = 20.sp,
                        maxLines = 1
                    )
                }
            }
        }
    }
}

/**
 * The aspect ratio of 1 makes the canvas a square as wide as its parent.
 */
@Composable
fun EasternMeridianWheel(
    scores: List<NamedScore>,
    elements: List<NamedScore> = emptyList(),
    activeMeridianIndex: Int? = null,
    modifier: Modifier = Modifier
) {
    // Rebuilt on each recomposition and passed to the renderer in the fixed order Wood, Metal,
    // Earth, Fire, Water.
    val elementLabels = listOf(
        practitionerScoreName("Wood"),
        practitionerScoreName("Metal"),
        practitionerScoreName("Earth"),
        practitionerScoreName("Fire"),
        practitionerScoreName("Water")
    )
    val presentation = remember(scores, elements) { buildMeridianWheelPresentation(scores, elements) }
    // Reads the pixel size of one sp from the current density during composition, then
    // meridianScreenTextScale combines it with the canvas size.
    val screenSpSize = with(LocalDensity.current) { 1.sp.toPx() }
    Canvas(modifier.fillMaxWidth().aspectRatio(1f)) {
        val textScale = meridianScreenTextScale(screenSpSize, size.width, size.height)
        SharedEasternReportRenderer.drawMeridianWheel(
            drawContext.canvas.nativeCanvas,
            RectF(0f, 0f, size.width, size.height),
            presentation,
            elementLabels,
            activeMeridianIndex,
            SharedEasternNativeStyle(textScale = textScale)
        )
    }
}

/**
 * Normalises first, so "  spleen " becomes "SPLEEN", maps to SP and returns "Spleen and pancreas
 * meridian". A name that matches no code, such as "Foo", becomes "FOO", falls through to else and
 * comes back unchanged as "Foo".
 */
fun easternMeridianFullName(name: String): String = when (canonicalMeridianCode(name)) {
    "LU" -> "Lung meridian"
    "LI" -> "Large intestine meridian"
    "ST" -> "Stomach meridian"
    "SP" -> "Spleen and pancreas meridian"
    "HT" -> "Heart meridian"
    "SI" -> "Small intestine meridian"
    "BL" -> "Bladder meridian"
    "KD" -> "Kidney meridian"
    "PC" -> "Pericardium meridian"
    "TE" -> "Triple heater meridian"
    "GB" -> "Gallbladder meridian"
    "LR" -> "Liver meridian"
    else -> name
}

// Maps meridian codes and name variants to the two-letter meridian code.
private fun canonicalMeridianCode(name: String): String = when (name.trim().uppercase()) {
    "LU", "LUNG", "MERIDIAN OF THE LUNG", "LUNG MERIDIAN" -> "LU"
    "LI", "LARGE INTESTINE", "MERIDIAN OF THE LARGE INTESTINE", "LARGE INTESTINE MERIDIAN" -> "LI"
    "ST", "STOMACH", "MERIDIAN OF THE STOMACH", "STOMACH MERIDIAN" -> "ST"
    "SP", "SPLEEN AND PANCREAS", "MERIDIAN OF THE SPLEEN AND PANCREAS", "SPLEEN AND PANCREAS MERIDIAN", "SPLEEN" -> "SP"
    "HT", "HEART", "MERIDIAN OF THE HEART", "HEART MERIDIAN" -> "HT"
    "SI", "SMALL INTESTINE", "MERIDIAN OF THE SMALL INTESTINE", "SMALL INTESTINE MERIDIAN" -> "SI"
    "BL", "BLADDER", "MERIDIAN OF THE BLADDER", "BLADDER MERIDIAN" -> "BL"
    "KD", "KIDNEY", "MERIDIAN OF THE KIDNEY", "KIDNEY MERIDIAN" -> "KD"
    "PC", "PERICARDIUM", "PERICARDIUM MERIDIAN" -> "PC"
    "TE", "TRIPLE HEATER", "MERIDIAN OF TRIPLE HEATER", "MERIDIAN OF THE TRIPLE HEATER", "TRIPLE HEATER MERIDIAN" -> "TE"
    "GB", "GALLBLADDER", "MERIDIAN OF THE GALLBLADDER", "GALLBLADDER MERIDIAN" -> "GB"
    "LR", "LIVER", "MERIDIAN OF THE LIVER", "LIVER MERIDIAN" -> "LR"
    else -> name.trim().uppercase()
}
