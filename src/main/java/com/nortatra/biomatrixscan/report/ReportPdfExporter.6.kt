package com.nortatra.biomatrixscan.report

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.text.Layout
import com.nortatra.biomatrixscan.R
import com.nortatra.biomatrixscan.signal.MeridianActivityBand
import com.nortatra.biomatrixscan.signal.MeridianActivityProfile
import com.nortatra.biomatrixscan.signal.NamedScore

object ReportPdfExporter {

    private var regularTypeface: Typeface? = null
    private var boldTypeface: Typeface? = null

    private fun drawMeridianWheel(
        canvas: Canvas,
        scores: List<NamedScore>,
        elements: List<NamedScore>,
        bounds: RectF,
        activeMeridianIndex: Int?
    ) {
        val presentation = buildMeridianWheelPresentation(scores, elements)
        // Centre labels fall back by position when an element is missing or its name is blank, so
        // the fallback order must match the elements order.
        val centerLabels = listOf("Wood", "Metal", "Earth", "Fire", "Water").mapIndexed { i, fb ->
            elements.getOrNull(i)?.name?.takeIf { n -> n.isNotBlank() } ?: fb
        }
        SharedEasternReportRenderer.drawMeridianWheel(
            canvas = canvas,
            bounds = bounds,
            presentation = presentation,
            elementLabels = centerLabels,
            activeMeridianIndex = activeMeridianIndex,
            style = SharedEasternNativeStyle(regularTypeface, boldTypeface)
        )
    }

    private fun drawMeridianActivityMatrix(
        context: Context,
        canvas: Canvas,
        profile: MeridianActivityProfile,
        bounds: RectF
    ) {
        val order = listOf("GB", "LR", "LU", "LI", "ST", "SP", "HT", "SI", "BL", "KD", "PC", "TE")
        // With duplicate codes the last channel wins. A code from order with no channel gives a
        // null column, drawn with empty cells and 0%.
        val byCode = profile.channels.associateBy { meridianCode(it.name) }
        val columns = order.map { code -> byCode[code] }
        val frame = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFF073F59.toInt() }
        canvas.drawRoundRect(bounds, 14f, 14f, frame)
        canvas.drawRoundRect(bounds, 14f, 14f, stroke(0x6687DDEB.toInt(), 1.4f))
        drawParagraph(
            canvas, context.getString(R.string.meridian_documented_scale),
            RectF(bounds.left + 16f, bounds.top + 8f, bounds.right - 16f, bounds.top + 34f),
            15f, Color.WHITE, true, maxLines = 1, alignment = Layout.Alignment.ALIGN_CENTER
        )
        val legend = listOf(
            "${context.getString(R.string.meridian_cold_lower)} 0-49" to 0xFF079CC4.toInt(),
            "${context.getString(R.string.meridian_slight_lower)} 50-59" to 0xFF65C9E3.toInt(),
            "${context.getString(R.string.meridian_balanced)} 60-80" to 0xFF3C9B55.toInt(),
            "${context.getString(R.string.meridian_heat_higher)} 81-100" to 0xFFE54736.toInt()
        )
        val legendLeft = bounds.left + 20f
        val columnW = (bounds.width() - 40f) / 2f
        // The four legend entries form a 2x2 grid, where index % 2 picks the column and index / 2
        // picks the row, 42px apart.
        legend.forEachIndexed { index, (text, color) ->
            val x = legendLeft + (index % 2) * columnW
            val y = bounds.top + 39f + (index / 2) * 42f
            val swatchRect = RectF(x, y + 8f, x + 18f, y + 26f)
            val swatchPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { this.color = color }
            canvas.drawRoundRect(swatchRect, 4f, 4f, swatchPaint)
            drawWrappedTextInBox(
                canvas = canvas,
                text = text,
                bounds = RectF(x + 27f, y, x + columnW - 10f, y + 34f),
                size = 13f,
                color = Color.WHITE,
                maxLines = 2
            )
        }
        val left = bounds.left
        val cellWidth = bounds.width() / columns.size
        // The top 126px hold the title and the two legend rows. The bottom 60px hold the
        // percentage labels drawn at bottom + 21.
        val top = bounds.top + 126f
        val bottom = bounds.bottom - 60f
        // Bars take 55% of their cell, capped at 50px. For example, a 600px width gives 50px cells
        // and 27.5px bars.
        val columnWidth = minOf(cellWidth * 0.55f, 50f)
        // At least one cell each side is kept, so rowCount is always odd and at least 3, with the
        // middle row index equal to center. For example, cellCount 3 gives 7 rows, rows 0-2 above,
        // row 3 in the middle and rows 4-6 below.
        val center = profile.cellCount.coerceAtLeast(1)
        val rowCount = center * 2 + 1
        val rowHeight = (bottom - top) / rowCount

        columns.forEachIndexed { index, channel ->
            val score = channel?.score?.coerceIn(0, 100) ?: 0
            val cx = left + cellWidth * (index + 0.5f)
            // Name colours go by column position in order, in pairs. Indices 6, 7, 10 and 11 fall
            // to the else colour.
            val nameColor = when (index) {
                0, 1 -> 0xFF78DC70.toInt()
                2, 3 -> 0xFFD58BEA.toInt()
                4, 5 -> 0xFFFFD064.toInt()
                8, 9 -> 0xFF6DDBE7.toInt()
                else -> 0xFFFF8765.toInt()
            }.toInt()
            val namePaint = paint(16f, nameColor, true).apply { textAlign = Paint.Align.CENTER }
            canvas.drawText(order[index], cx, top - 15f, namePaint)

            for (row in 0 until rowCount) {
                // Rows above the center show higher activity, rows below it lower activity.
                val isHigherRow = row < center
                val isLowerRow = row > center
                val fillFraction = channel?.cellFillFraction(row, center)?.toFloat() ?: 0f
                val colorArgb = when {
                    isHigherRow -> 0xFFE54736.toInt()
                    // The lighter blue marks lower rows only for a channel with no nativeChannel
                    // in the SLIGHT_IMBALANCE band. Every other lower row uses the darker blue.
                    isLowerRow && channel?.nativeChannel == null &&
                        channel?.band == MeridianActivityBand.SLIGHT_IMBALANCE -> 0xFF65C9E3.toInt()
                    isLowerRow -> 0xFF079CC4.toInt()
                    else -> 0xFF3C9B55.toInt()
                }
                val y = top + row * rowHeight
                val cellRect = RectF(cx - columnWidth / 2f, y + 1f, cx + columnWidth / 2f, y + rowHeight - 1f)
                // Every cell gets a faint background at alpha 46 so unfilled rows stay visible.
                // The fill pass below uses alpha 245.
                val emptyPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = alphaColor(colorArgb, 46) }
                canvas.drawRoundRect(cellRect, 2f, 2f, emptyPaint)

                if (fillFraction > 0f) {
                    // Upper rows fill upward from the cell bottom, and lower and middle rows fill
                    // downward from the cell top, so bars grow outward from the middle row. For
                    // example, a 20px cell at fraction 0.25 fills its bottom 5px when above the
                    // middle.
                    val fillTop = if (isHigherRow) {
                        cellRect.bottom - cellRect.height() * fillFraction
                    } else {
                        cellRect.top
                    }
                    val fillBottom = if (isHigherRow) {
                        cellRect.bottom
                    } else {
                        cellRect.top + cellRect.height() * fillFraction
                    }
                    // The full rounded cell is drawn through a clip instead of a shorter rect, so
                    // a partial fill keeps the cell's corners. restore() must follow so the clip
                    // does not carry into the next cell.
                    canvas.save()
                    canvas.clipRect(cellRect.left, fillTop, cellRect.right, fillBottom)
                    val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = alphaColor(colorArgb, 245) }
                    canvas.drawRoundRect(cellRect, 2f, 2f, fillPaint)
                    canvas.drawRoundRect(cellRect, 2f, 2f, stroke(0xCFFFFFFF.toInt(), 1f))
                    canvas.restore()
                }
            }

            val valuePaint = paint(15f, 0xFFFFFFFF.toInt(), true).apply { textAlign = Paint.Align.CENTER }
            canvas.drawText("$score%", cx, bottom + 21f, valuePaint)
        }
    }

    private fun drawElementDescriptions(
        context: Context,
        canvas: Canvas,
        elements: List<NamedScore>,
        x: Float,
        startY: Float
    ) {
        val descriptions = listOf(
            R.string.element_wood_organs,
            R.string.element_metal_organs,
            R.string.element_earth_organs,
            R.string.element_fire_organs,
            R.string.element_water_organs
        )
        descriptions.forEachIndexed { index, description ->
            val rowY = startY + index * 102f
            canvas.drawCircle(x + 18f, rowY, 16f, Paint().apply { color = elementColor(index) })
            // A missing element yields an empty name, so the line then starts with " - ".
            val elementName = elements.getOrNull(index)?.name.orEmpty()
            drawWrappedTextInBox(
                canvas = canvas,
                text = "$elementName - ${context.getString(description)}",
                bounds = RectF(x + 48f, rowY - 23f, x + 558f, rowY + 62f),
                size = 19f,
                color = 0xFF243A33.toInt(),
                maxLines = 3
            )
        }
    }

    private fun drawScoreList(
        context: Context,
        canvas: Canvas,
        scores: List<NamedScore>,
        x: Float,
        startY: Float,
        spacing: Float = 52f,
        valueX: Float = 360f
    ) {
        scores.forEachIndexed { index, score ->
            drawValue(canvas, localizedScoreName(context, score.name), "${score.value}%", x, startY + index * spacing, valueX)
        }
    }

    private fun drawNervousScoreList(
        context: Context,
        canvas: Canvas,
        scores: List<NamedScore>,
        bounds: RectF
    ) {
        // Returning on an empty list avoids dividing the height by zero below.
        if (scores.isEmpty()) return

        val prefixes = listOf("Delta", "Theta", "Alpha", "Beta", "Gamma")
        val spectrumColors = SHARED_NERVOUS_SPECTRUM_COLORS_ARGB
        val rowHeight = bounds.height() / scores.size

        scores.forEachIndexed { index, score ->
            val top = bounds.top + index * rowHeight
            // Only the first five rows get a band prefix. Dot and value colours wrap around the
            // spectrum list by index.
            val prefix = prefixes.getOrNull(index)
            val label = if (prefix != null) {
                "$prefix | ${localizedScoreName(context, score.name)}"
            } else {
                localizedScoreName(context, score.name)
            }
            canvas.drawCircle(
                bounds.left + 7f,
                top + rowHeight / 2f,
                5f,
                Paint(Paint.ANTI_ALIAS_FLAG).apply { color = spectrumColors[index % spectrumColors.size] }
            )
            drawParagraph(
                canvas = canvas,
                text = label,
                bounds = RectF(bounds.left + 20f, top, bounds.right - 58f, top + rowHeight),
                size = 11f,
                color = 0xFF243A33.toInt(),
                bold = true,
                maxLines = 1
            )
            drawParagraph(
                canvas = canvas,
                text = "${score.value}%",
                bounds = RectF(bounds.right - 52f, top, bounds.right, top + rowHeight),
                size = 11f,
                color = spectrumColors[index % spectrumColors.size],
                bold = true,
                maxLines = 1,
                alignment = Layout.Alignment.ALIGN_OPPOSITE
            )
        }
    }

    private fun drawChakraDescriptions(
        context: Context,
        canvas: Canvas,
        scores: List<NamedScore>,
        x: Float,
        startY: Float
    ) {
        val chakraColors = listOf(0xFF9A4CC2.toInt(), 0xFF5B35B5.toInt(), 0xFF00A6A6.toInt(), 0xFF3F9854.toInt(), 0xFFD4B000.toInt(), 0xFFE77722.toInt(), 0xFFDC5C5C.toInt())
        val descriptions = listOf(
            context.getString(R.string.chakra_sahasrara_help),
            context.getString(R.string.chakra_ajna_help),
            context.getString(R.string.chakra_visuddha_help),
            context.getString(R.string.chakra_anahata_help),
            context.getString(R.string.chakra_manipura_help),
            context.getString(R.string.chakra_svadhisthana_help),
            context.getString(R.string.chakra_muladhara_help)
        )
        // At most seven scores are drawn, since chakraColors and descriptions hold seven entries
        // each. A longer list would index past them.
        scores.take(7).forEachIndexed { index, score ->
            val top = startY + index * 68f
            canvas.drawCircle(x + 13f, top + 11f, 8f, Paint(Paint.ANTI_ALIAS_FLAG).apply { color = chakraColors[index] })
            drawParagraph(canvas, localizedScoreName(context, score.name), RectF(x + 32f, top, x + 485f, top + 24f), 17f, chakraColors[index], true, maxLines = 1)
            drawWrappedText(canvas, descriptions[index], x + 32f, top + 39f, 430f, 14f, 0xFF243A33.toInt())
        }
    }

    private fun drawMeridianLegend(
        canvas: Canvas,
        codes: List<NamedScore>,
        localizedNames: List<NamedScore>,
        x: Float,
        startY: Float,
        columns: Int
    ) {
        // columns must be positive, because index % columns throws on zero. The 1124px row is
        // split evenly, and each cell is 8px narrower to leave a gap.
        val width = 1124f / columns
        localizedNames.forEachIndexed { index, localized ->
            val left = x + (index % columns) * width
            val top = startY + (index / columns) * 97f
            val cell = RectF(left, top, left + width - 8f, top + 86f)
            canvas.drawRoundRect(cell, 11f, 11f, Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFFF4ECDE.toInt() })
            // Codes are paired with localized names by index. A shorter codes list passes an empty
            // name to meridianCode.
            val code = meridianCode(codes.getOrNull(index)?.name.orEmpty())
            drawWrappedTextInBox(
                canvas = canvas,
                text = meridianNameWithCode(localized.name, code),
                bounds = RectF(left + 10f, top + 7f, cell.right - 10f, top + 79f),
                size = 13f,
                color = 0xFF243A33.toInt(),
                bold = true,
                maxLines = 4
            )
        }
    }

    private fun drawChartPanel(canvas: Canvas, bounds: RectF) {
        canvas.drawRect(bounds, Paint().apply { color = 0xFFFDFBF7.toInt() })
        val line = stroke(0x22C79A3C, 1f)
        // Ten vertical and seven horizontal lines include both edges, dividing the panel into 9 by
        // 6 cells.
        for (index in 0 until 10) {
            val x = bounds.left + index * bounds.width() / 9f
            canvas.drawLine(x, bounds.top, x, bounds.bottom, line)
        }
        for (index in 0 until 7) {
            val y = bounds.top + index * bounds.height() / 6f
            canvas.drawLine(bounds.left, y, bounds.right, y, line)
        }
    }

    private fun drawGraphicPanel(canvas: Canvas, bounds: RectF) {
        canvas.drawRoundRect(bounds, 10f, 10f, Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFFFDFBF7.toInt() })
        canvas.drawRoundRect(bounds, 10f, 10f, stroke(0x44C79A3C, 1.2f))
    }

    private fun drawCompactMetric(canvas: Canvas, label: String, value: String, bounds: RectF) {
        drawGraphicPanel(canvas, bounds)
        drawParagraph(
            canvas = canvas,
            text = label,
            bounds = RectF(bounds.left + 16f, bounds.top + 8f, bounds.right - 16f, bounds.top + 47f),
            size = 14f,
            color = 0xFF68736E.toInt(),
            maxLines = 2
        )
        drawParagraph(
            canvas = canvas,
            text = value,
            bounds = RectF(bounds.left + 16f, bounds.top + 50f, bounds.right - 16f, bounds.bottom - 5f),
            size = 24f,
            color = 0xFF243A33.toInt(),
            bold = true,
            maxLines = 1
        )
    }
}
