/*
 * Builds and draws a stylized human figure. Paths are authored in 0..1 coordinates and scaled into
 * a fixed 100 by 240 design space as they are built. drawAuraHuman then fits that space into a
 * centred frame from auraHumanFrame, moves and scales the canvas, and paints fills, a highlight
 * and outlines. Callers build the paths once with buildAuraHumanPaths and pass them in.
 * auraHumanEnvelope is a separate symmetric outline returned as flat normalized pairs.
 */
package com.nortatra.biomatrixscan.ui

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp
import com.nortatra.biomatrixscan.ui.theme.WellnessInk as wellnessInk

private const val HumanWidth = 100f
private const val HumanHeight = 240f
/**
 * The ratio 100/240 (about 0.4167) links frame height to frame width.
 */
private const val HumanAspect = HumanWidth / HumanHeight

/**
 * The gradient runs from x 0 to 100 in design units, so it scales with the figure. It darkens both
 * edges and puts a white highlight slightly right of centre.
 */
private val HumanLight = Brush.horizontalGradient(
    0f to wellnessInk.copy(alpha = 0.09f),
    0.38f to Color.Transparent,
    0.54f to Color.White.copy(alpha = 0.16f),
    0.72f to Color.Transparent,
    1f to wellnessInk.copy(alpha = 0.09f),
    startX = 0f,
    endX = HumanWidth
)

/**
 * Input is trimmed and lowercased, so " Male " matches. Null or any other text gets the middle
 * values.
 */
fun auraHumanProportions(gender: String?): AuraHumanProportions = when (
    gender?.trim()?.lowercase()
) {
    "male" -> AuraHumanProportions(shoulder = 0.770f, waist = 0.655f, hip = 0.685f)
    "female" -> AuraHumanProportions(shoulder = 0.735f, waist = 0.625f, hip = 0.715f)
    else -> AuraHumanProportions(shoulder = 0.750f, waist = 0.645f, hip = 0.700f)
}

fun auraHumanFrame(artBounds: Rect): Rect {
    // Figure height limited by 90% of the bounds' height and 86% of their width.
    val frameHeight = minOf(
        artBounds.height.coerceAtLeast(0f) * 0.90f,
        artBounds.width.coerceAtLeast(0f) * 0.86f / HumanAspect
    )
    // The width comes from the aspect ratio, so the frame keeps 100:240. Bounds of 300x600 give a
    // height of min(540, 619.2) = 540 and a width of 225, centred on the bounds. Negative sizes
    // shrink the frame to zero at the centre.
    val halfWidth = HumanAspect * frameHeight / 2f
    val halfHeight = frameHeight / 2f
    return Rect(
        left = artBounds.center.x - halfWidth,
        top = artBounds.center.y - halfHeight,
        right = artBounds.center.x + halfWidth,
        bottom = artBounds.center.y + halfHeight
    )
}

/**
 * Symmetric full-body envelope as flattened normalized x/y pairs.
 */
fun auraHumanEnvelope(): FloatArray {
    val right = listOf(
        0.100f to 0.018f,
        0.210f to 0.060f,
        0.260f to 0.150f,
        0.350f to 0.240f,
        0.400f to 0.380f,
        0.480f to 0.550f,
        0.430f to 0.660f,
        0.320f to 0.800f,
        0.290f to 0.930f,
        0.180f to 0.980f
    )
    // The order is top centre, the right side downward, bottom centre, then the mirrored left side
    // upward. That gives 22 points.
    val points = buildList {
        add(0.500f to 0.000f)
        right.forEach { (x, y) -> add(x + 0.500f to y) }
        add(0.500f to 1.000f)
        right.asReversed().forEach { (x, y) -> add(0.500f - x to y) }
    }
    // The points are flattened as x0, y0, x1, y1, and so on, into 44 floats.
    return points.flatMap { (x, y) -> listOf(x, y) }.toFloatArray()
}

fun buildAuraHumanPaths(gender: String?): AuraHumanPaths {
    val proportions = auraHumanProportions(gender)
    val body = Path()
    // The outline starts at the left of the neck base. It crosses the neck, runs down the right
    // shoulder and out along the arm to the hand at (0.965, 0.545), then back up to the armpit.
    // From there it follows the waist and hip, goes down the leg to the foot and up the inner leg
    // to the crotch at (0.5, 0.58). The mirrored left side returns it to the start.
    body.move(0.445f, 0.150f)
    body.line(0.555f, 0.150f)
    body.curve(0.550f, 0.185f, 0.580f, 0.195f, proportions.shoulder, 0.220f)
    // The control point at shoulder + 0.080 rounds the upper arm. With the male shoulder it sits
    // at x 0.85.
    body.curve(proportions.shoulder + 0.080f, 0.245f, 0.830f, 0.380f, 0.965f, 0.545f)
    body.curve(1.000f, 0.585f, 0.910f, 0.612f, 0.890f, 0.568f)
    body.curve(0.820f, 0.480f, 0.760f, 0.400f, 0.715f, 0.335f)
    body.curve(0.710f, 0.380f, proportions.waist, 0.405f, proportions.waist, 0.450f)
    body.curve(proportions.waist, 0.480f, proportions.hip, 0.495f, proportions.hip, 0.550f)
    body.curve(proportions.hip, 0.635f, 0.640f, 0.720f, 0.645f, 0.870f)
    body.curve(0.645f, 0.900f, 0.685f, 0.935f, 0.685f, 0.950f)
    body.curve(0.683f, 0.975f, 0.555f, 0.978f, 0.545f, 0.955f)
    body.line(0.525f, 0.745f)
    body.curve(0.520f, 0.675f, 0.525f, 0.625f, 0.500f, 0.580f)
    body.curve(0.475f, 0.625f, 0.480f, 0.675f, 0.475f, 0.745f)
    body.line(0.455f, 0.955f)
    body.curve(0.445f, 0.978f, 0.317f, 0.975f, 0.315f, 0.950f)
    body.curve(0.315f, 0.935f, 0.355f, 0.900f, 0.355f, 0.870f)
    // The left side reuses the same proportions mirrored as 1 - x.
    body.curve(0.360f, 0.720f, 1f - proportions.hip, 0.635f, 1f - proportions.hip, 0.550f)
    body.curve(1f - proportions.hip, 0.495f, 1f - proportions.waist, 0.480f, 1f - proportions.waist, 0.450f)
    body.curve(1f - proportions.waist, 0.405f, 0.290f, 0.380f, 0.285f, 0.335f)
    body.curve(0.240f, 0.400f, 0.180f, 0.480f, 0.110f, 0.568f)
    body.curve(0.090f, 0.612f, 0.000f, 0.585f, 0.035f, 0.545f)
    body.curve(0.170f, 0.380f, 1f - proportions.shoulder - 0.080f, 0.245f, 1f - proportions.shoulder, 0.220f)
    body.curve(0.420f, 0.195f, 0.450f, 0.185f, 0.445f, 0.150f)
    body.close()

    val head = Path()
    // Four curves form a closed oval spanning x 0.375 to 0.625. It reaches down to 0.166,
    // overlapping the neck top at 0.150.
    head.move(0.500f, 0.015f)
    head.curve(0.590f, 0.015f, 0.630f, 0.044f, 0.625f, 0.090f)
    head.curve(0.620f, 0.130f, 0.580f, 0.166f, 0.500f, 0.166f)
    head.curve(0.420f, 0.166f, 0.380f, 0.130f, 0.375f, 0.090f)
    head.curve(0.370f, 0.044f, 0.410f, 0.015f, 0.500f, 0.015f)
    head.close()

    val collar = Path()
    // The collar is left open and is only stroked. It dips to 0.26 at the centre.
    collar.move(0.365f, 0.240f)
    collar.curve(0.420f, 0.235f, 0.460f, 0.255f, 0.500f, 0.260f)
    collar.curve(0.540f, 0.255f, 0.580f, 0.235f, 0.635f, 0.240f)
    return AuraHumanPaths(body, head, collar)
}

/**
 * Each helper multiplies normalized values by the design size, so the path coordinates span 0..100
 * by 0..240.
 */
private fun Path.move(x: Float, y: Float) = moveTo(x * HumanWidth, y * HumanHeight)

private fun Path.line(x: Float, y: Float) = lineTo(x * HumanWidth, y * HumanHeight)

private fun Path.curve(
    controlX1: Float,
    controlY1: Float,
    controlX2: Float,
    controlY2: Float,
    endX: Float,
    endY: Float
) {
    cubicTo(
        controlX1 * HumanWidth,
        controlY1 * HumanHeight,
        controlX2 * HumanWidth,
        controlY2 * HumanHeight,
        endX * HumanWidth,
        endY * HumanHeight
    )
}

fun DrawScope.drawAuraHuman(
    artBounds: Rect,
    primary: Color,
    paths: AuraHumanPaths
) {
    val frame = auraHumanFrame(artBounds)
    // A zero-size frame draws nothing and returns before the canvas is saved.
    if (frame.width <= 0f || frame.height <= 0f) return
    // A single scale is enough because the frame has the same aspect as the design space. A frame
    // height of 540 gives a scale of 2.25.
    val scale = frame.height / HumanHeight
    val context = drawContext
    // Both the size and the canvas state are restored in finally, so the transforms do not carry
    // over even if drawing throws.
    val savedSize = context.size
    context.canvas.save()
    try {
        context.transform.translate(frame.left, frame.top)
        context.transform.scale(scaleX = scale, scaleY = scale, pivot = Offset.Zero)

        // The head is drawn after the body, so it sits on top where they overlap. Each shape gets
        // a tinted fill, the highlight gradient and a thin outline.
        listOf(paths.body, paths.head).forEach { figure ->
            drawPath(figure, color = primary.copy(alpha = 0.92f))
            drawPath(figure, brush = HumanLight)
            drawPath(
                figure,
                color = wellnessInk.copy(alpha = 0.28f),
                style = Stroke(width = 0.75.dp.toPx() / scale)
            )
        }
        // The collar is drawn last so it appears above the body fill.
        drawPath(
            paths.collar,
            color = Color.White.copy(alpha = 0.38f),
            style = Stroke(width = 0.80.dp.toPx() / scale, cap = StrokeCap.Round)
        )
    } finally {
        context.canvas.restore()
        context.size = savedSize
    }
}
