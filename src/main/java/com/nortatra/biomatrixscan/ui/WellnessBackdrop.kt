/*
 * Paints a decorative background behind any Box content: a vertical base gradient, three soft
 * radial glows and four thin gold curves along the right edge. All brushes and paths are built in
 * drawWithCache from the current size, so they are rebuilt only when the size changes and are
 * reused on each redraw. The content is drawn over this background and placed by the caller's
 * alignment.
 */
package com.nortatra.biomatrixscan.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.unit.dp
import com.nortatra.biomatrixscan.ui.theme.SignatureGold as signatureGold
import com.nortatra.biomatrixscan.ui.theme.WellnessCanvas as wellnessCanvas
import kotlin.math.min

@Composable
fun WellnessBackdrop(
    modifier: Modifier = Modifier,
    contentAlignment: Alignment = Alignment.TopStart,
    content: @Composable BoxScope.() -> Unit
) {
    Box(
        modifier = modifier.drawWithCache {
            // Clamping to 1 keeps minSide above zero while the layout still has no size, and with
            // it every gradient radius.
            val width = size.width.coerceAtLeast(1f)
            val height = size.height.coerceAtLeast(1f)
            // Glows and curves scale with the width but stop at 900dp, and the height is not
            // considered. At density 1, a 400px-wide box gives 400 and a 1200px-wide box gives
            // 900.
            val minSide = min(width, 900.dp.toPx())
            val canvasBrush = Brush.verticalGradient(
                colors = listOf(Color(0xFFF7F3EA), wellnessCanvas, Color(0xFFF0F4ED))
            )
            // The glow centres sit near or past the edges, at 96% across or 12% left of the left
            // edge, so only part of each circle shows.
            val topGlow = Brush.radialGradient(
                colors = listOf(Color(0xFFE8D5AF).copy(alpha = 0.46f), Color.Transparent),
                center = Offset(width * 0.96f, height * 0.18f),
                radius = minSide * 0.95f
            )
            val bottomGlow = Brush.radialGradient(
                colors = listOf(Color(0xFFC7D9CD).copy(alpha = 0.48f), Color.Transparent),
                center = Offset(width * -0.12f, height * 0.65f),
                radius = minSide * 0.94f
            )
            val centerLight = Brush.radialGradient(
                colors = listOf(Color.White.copy(alpha = 0.7f), Color.Transparent),
                center = Offset(width * 0.38f, height * 0.33f),
                radius = minSide * 0.72f
            )
            // Each successive line is shifted further to the left
            val strokes = List(4) { index ->
                val offset = index * minSide * 0.06f
                // Each path starts beyond the top-right corner and ends below the bottom edge,
                // with two S-bends in between. With minSide 400, the fourth path (index 3) sits
                // 72px left of the first.
                Path().apply {
                    moveTo(width + minSide * 0.18f - offset, -minSide * 0.08f)
                    cubicTo(
                        width - minSide * 0.60f - offset,
                        height * 0.14f,
                        width + minSide * 0.30f - offset,
                        height * 0.35f,
                        width - minSide * 0.10f - offset,
                        height * 0.57f
                    )
                    cubicTo(
                        width - minSide * 0.36f - offset,
                        height * 0.76f,
                        width + minSide * 0.28f - offset,
                        height * 0.90f,
                        width + minSide * 0.16f - offset,
                        height + minSide * 0.10f
                    )
                }
            }

            onDrawBehind {
                drawRect(canvasBrush)
                drawRect(topGlow)
                drawRect(bottomGlow)
                drawRect(centerLight)
                // The paths reach outside the bounds, so clipping to the draw area keeps them
                // inside the box. The first curve is drawn at about twice the opacity of the other
                // three.
                clipRect {
                    strokes.forEachIndexed { index, path ->
                        drawPath(
                            path = path,
                            color = signatureGold.copy(alpha = if (index == 0) 0.10f else 0.055f),
                            style = Stroke(width = 0.75.dp.toPx())
                        )
                    }
                }
            }
        },
        contentAlignment = contentAlignment,
        content = content
    )
}
