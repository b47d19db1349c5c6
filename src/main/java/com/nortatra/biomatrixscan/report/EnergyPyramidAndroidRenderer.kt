package com.nortatra.biomatrixscan.report

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import kotlin.math.pow

/**
 * Renderer nativo Android (android.graphics.Canvas). A metade de acumulação
 * fica à esquerda da linha de corte e a de gasto à direita; por cima vêm o
 * contorno do triângulo inteiro e a linha divisória.
 */
fun drawEnergyPyramidNative(
    canvas: Canvas,
    presentation: EnergyPyramidPresentation,
    bounds: RectF,
    accumulationColor: Int,
    expenditureColor: Int,
    outlineColor: Int,
    gapPx: Float,
) {
    // Zero resources would make the threshold a division by zero. Empty bounds leave nothing to
    // draw.
    if (presentation.resources <= 0 || bounds.width() <= 0f || bounds.height() <= 0f) return

    val threshold = presentation.accumulationTotal.toFloat() / presentation.resources
    // The cut sits at the accumulation share of the width. For example, 40 of 100 resources puts
    // it 40% from the left edge.
    val x0 = bounds.left + bounds.width() * threshold.coerceIn(0f, 1f)
    val leftWidth = x0 - bounds.left
    val rightWidth = bounds.right - x0
    val segments = 56

    // Perfil curvo das encostas (expoente 0,82).
    fun contour(t: Float): Float = t.toDouble().pow(0.82).toFloat()

    // Cada metade parte da linha de corte, segue a encosta do topo à base
    // e volta pela própria linha de corte.
    fun sidePath(width: Float, sign: Float): Path {
        return Path().apply {
            moveTo(x0, bounds.top)
            for (i in 1..segments) {
                val t = i.toFloat() / segments
                // contour(0) is 0 and contour(1) is 1, so each slope starts at the apex on the cut
                // and ends on the bounds edge at the base.
                lineTo(sign * width * contour(t) + x0, bounds.top + bounds.height() * t)
            }
            lineTo(x0, bounds.bottom)
            close()
        }
    }

    val acc = sidePath(leftWidth, -1f)
    val exp = sidePath(rightWidth, 1f)

    val outlinePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        color = outlineColor
        strokeWidth = gapPx.coerceIn(0.9f, 2.6f)
        strokeJoin = Paint.Join.ROUND
    }

    if (presentation.accumulationTotal > 0) {
        canvas.drawPath(acc, Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.FILL
            color = accumulationColor
        })
    }
    if (presentation.expenditureTotal > 0) {
        canvas.drawPath(exp, Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.FILL
            color = expenditureColor
        })
    }

    // Contorno: encosta esquerda descendo, base e encosta direita subindo.
    val outline = Path().apply {
        moveTo(x0, bounds.top)
        for (i in 1..segments) {
            val t = i.toFloat() / segments
            lineTo(x0 - contour(t) * leftWidth, bounds.top + bounds.height() * t)
        }
        lineTo(bounds.right, bounds.bottom)
        // Walks from t = 1 back to t = 0 so the path ends at the apex before closing.
        for (i in segments downTo 0) {
            val t = i.toFloat() / segments
            lineTo(contour(t) * rightWidth + x0, bounds.top + bounds.height() * t)
        }
        close()
    }
    // Drawn after both fills so neither covers it. The divider comes last, above everything.
    canvas.drawPath(outline, outlinePaint)

    canvas.drawLine(x0, bounds.top, x0, bounds.bottom, Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = outlineColor
        strokeWidth = gapPx.coerceIn(1f, 2.8f)
    })
}
