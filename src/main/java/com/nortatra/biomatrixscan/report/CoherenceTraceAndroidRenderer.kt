/*
 * Draws a coherence trace onto an Android Canvas inside the given bounds. It paints a rounded card
 * with a title, then shows either a not-recorded message or a legend for the latest state, faint
 * guide lines for each state, and the trace itself. Points with a negative rrCount are dropped and
 * the rest are sorted by rrCount. Each point's x comes from its rrCount relative to targetRrCount,
 * and its y from its state's wireValue. Private extension helpers pick a label and colour for each
 * state, and withAlpha rebuilds a colour with a fractional alpha.
 */
package com.nortatra.biomatrixscan.report

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import com.nortatra.biomatrixscan.CoherenceDynamicsPoint
import com.nortatra.biomatrixscan.device.CoherenceState
import kotlin.math.roundToInt

fun drawCoherenceTraceNative(
    canvas: Canvas,
    points: List<CoherenceDynamicsPoint>,
    bounds: RectF,
    labels: CoherenceTraceLabels,
    style: CoherenceTraceStyle,
    targetRrCount: Int = 299,
) {
    // Stops before any drawing when the bounds have no area, leaving the canvas untouched.
    if (bounds.width() <= 0f || bounds.height() <= 0f) return

    val backgroundPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0xFFF7F4EF.toInt()
        this.style = Paint.Style.FILL
    }
    val borderPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = withAlpha(style.textColor, 0.14f)
        this.style = Paint.Style.STROKE
        strokeWidth = 1f
    }
    canvas.drawRoundRect(bounds, 12f, 12f, backgroundPaint)
    canvas.drawRoundRect(bounds, 12f, 12f, borderPaint)

    val titlePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = style.textColor
        textSize = 16f
        typeface = style.boldTypeface
    }
    canvas.drawText(labels.title, bounds.left + 16f, bounds.top + 27f, titlePaint)

    // Points with a negative rrCount count as unknown and are dropped. Sorting lets zipWithNext
    // join neighbours from left to right.
    val knownPoints = points
        .filter { it.rrCount >= 0 }
        .sortedBy { it.rrCount }
    if (knownPoints.isEmpty()) {
        val emptyPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = withAlpha(style.textColor, 0.58f)
            textSize = 13f
            textAlign = Paint.Align.CENTER
            typeface = style.regularTypeface
        }
        canvas.drawText(labels.notRecorded, bounds.centerX(), bounds.centerY() + 10f, emptyPaint)
        return
    }

    // The legend shows only the state of the point with the largest rrCount.
    val currentState = knownPoints.last().state
    val legendPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = style.colorFor(currentState)
        textSize = 12f
        typeface = style.boldTypeface
    }
    canvas.drawCircle(
        bounds.left + 20f,
        bounds.top + 45f,
        4f,
        Paint(Paint.ANTI_ALIAS_FLAG).apply { color = style.colorFor(currentState) },
    )
    canvas.drawText(labels.labelFor(currentState), bounds.left + 30f, bounds.top + 49f, legendPaint)

    // Insets 18 on each side, 62 from the top to clear the title and legend, and 25 from the
    // bottom for the axis labels. Bounds too small for this still get the title and legend but no
    // trace.
    val plot = RectF(bounds.left + 18f, bounds.top + 62f, bounds.right - 18f, bounds.bottom - 25f)
    if (plot.width() <= 0f || plot.height() <= 0f) return

    // Maps the RR count onto the plot width, clamped to the target count.
    fun xFor(point: CoherenceDynamicsPoint): Float =
        plot.left + (point.rrCount.toFloat() / targetRrCount.coerceAtLeast(1)).coerceIn(0f, 1f) * plot.width()

    // Draws one faint guide line per state at that state's y, at 18% alpha.
    for (state in CoherenceState.entries) {
        val y = stateY(state, plot)
        canvas.drawLine(
            plot.left,
            y,
            plot.right,
            y,
            Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = withAlpha(style.colorFor(state), 0.18f)
                strokeWidth = 1f
            },
        )
    }

    // A single point cannot form a segment, so it is drawn as a dot.
    if (knownPoints.size == 1) {
        val point = knownPoints.first()
        canvas.drawCircle(
            xFor(point),
            stateY(point.state, plot),
            4f,
            Paint(Paint.ANTI_ALIAS_FLAG).apply { color = style.colorFor(point.state) },
        )
    } else {
        // Each segment takes the colour of its end point, so a change of state colours the segment
        // leading into it. With the default target of 299, an rrCount of 150 lands near half the
        // width, and counts above 299 pin to the right edge.
        knownPoints.zipWithNext().forEach { (previous, point) ->
            canvas.drawLine(
                xFor(previous),
                stateY(previous.state, plot),
                xFor(point),
                stateY(point.state, plot),
                Paint(Paint.ANTI_ALIAS_FLAG).apply {
                    color = style.colorFor(point.state)
                    strokeWidth = 2.6f
                    strokeCap = Paint.Cap.ROUND
                },
            )
        }
        // Marks the end of the trace with a dot.
        val latest = knownPoints.last()
        canvas.drawCircle(
            xFor(latest),
            stateY(latest.state, plot),
            4f,
            Paint(Paint.ANTI_ALIAS_FLAG).apply { color = style.colorFor(latest.state) },
        )
    }

    val axisPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = withAlpha(style.textColor, 0.62f)
        textSize = 10f
        typeface = style.regularTypeface
        textAlign = Paint.Align.LEFT
    }
    canvas.drawText("0", plot.left, bounds.bottom - 8f, axisPaint)
    // Switching the alignment lets the target count end exactly at plot.right.
    axisPaint.textAlign = Paint.Align.RIGHT
    canvas.drawText(targetRrCount.toString(), plot.right, bounds.bottom - 8f, axisPaint)
}

/**
 * Used as an expression, this when must cover every CoherenceState entry, so a new state needs a
 * label here.
 */
private fun CoherenceTraceLabels.labelFor(state: CoherenceState): String =
    when (state) {
        CoherenceState.Initializing -> initializing
        CoherenceState.Imbalance -> imbalance
        CoherenceState.Normal -> normal
        CoherenceState.Balance -> balance
    }

/**
 * Like labelFor, this must cover every state, so a new state also needs a colour here.
 */
private fun CoherenceTraceStyle.colorFor(state: CoherenceState): Int =
    when (state) {
        CoherenceState.Initializing -> initializingColor
        CoherenceState.Imbalance -> imbalanceColor
        CoherenceState.Normal -> normalColor
        CoherenceState.Balance -> balanceColor
    }

/**
 * Maps wireValue / 3 upward from the bottom edge. For example, with bottom 200 and height 90, a
 * wireValue of 2 gives 200 - 60 = 140.
 */
private fun stateY(state: CoherenceState, bounds: RectF): Float =
    bounds.bottom - state.wireValue / 3f * bounds.height()

/**
 * Keeps the RGB bits and replaces the alpha with the fraction scaled to 0..255. For example, 0.14
 * gives 36 (0x24), so 0xFF112233 becomes 0x24112233.
 */
private fun withAlpha(color: Int, fraction: Float): Int =
    (color and 0xFFFFFF) or ((fraction.coerceIn(0f, 1f) * 255f).roundToInt() shl 24)
