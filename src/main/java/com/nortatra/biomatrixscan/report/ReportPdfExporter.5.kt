package com.nortatra.biomatrixscan.report

import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.text.Layout
import com.nortatra.biomatrixscan.R
import com.nortatra.biomatrixscan.signal.AuraFieldPresentation
import com.nortatra.biomatrixscan.signal.NortaTraModel
import com.nortatra.biomatrixscan.signal.NamedScore
import com.nortatra.biomatrixscan.signal.ReportAnalysis
import com.nortatra.biomatrixscan.ui.energyPyramidScreenBinCount
import java.util.Locale
import kotlin.math.roundToInt

object ReportPdfExporter {
    /**
     * Must be assigned before drawAgeComparison, drawChakras or drawChakrasWithDescriptions runs;
     * reading it earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var activeLocale: Locale

    /**
     * Both typefaces are passed unchanged into every SharedReportChartNativeStyle built here, so
     * they must be set before those charts are drawn.
     */
    private var regularTypeface: Typeface? = null
    private var boldTypeface: Typeface? = null

    private fun drawGauge(
        canvas: Canvas,
        label: String,
        value: Int,
        centerX: Float,
        top: Float,
        radius: Float,
        accentColor: Int
    ) {
        val oval = RectF(centerX - radius, top, centerX + radius, top + radius * 2f)
        // Android measures angles clockwise from three o'clock, so starting at 135° and sweeping
        // 270° leaves a 90° gap centred at the bottom.
        canvas.drawArc(oval, 135f, 270f, false, stroke(alphaColor(accentColor, 36), 18f))
        // The value maps at 2.7° per point, so 100 fills the whole 270° track and 50 sweeps 135°.
        canvas.drawArc(oval, 135f, 2.7f * value, false, stroke(accentColor, 18f))

        // The size is 62% of the radius, clamped to 40..56; a radius of 80 gives 49.6.
        val textPaint = paint(size = (radius * 0.62f).coerceIn(40f, 56f), colorValue = 0xFF243A33.toInt(), bold = true).apply {
            textAlign = Paint.Align.CENTER
        }
        val metrics = textPaint.fontMetrics
        // Ascent is negative and descent positive, so subtracting their average centres the glyphs
        // on the arc's vertical middle (top + radius).
        val baseline = top + radius - (metrics.ascent + metrics.descent) / 2f
        canvas.drawText("$value%", centerX, baseline, textPaint)
        // The label sits 28 below the bottom of the gauge oval and wraps within 200 width.
        drawCenteredWrappedText(canvas, label, centerX, top + radius * 2f + 28f, 200f, 17f, 0xFF243A33.toInt())
    }

    private fun drawMetricHeaderBand(
        canvas: Canvas,
        bounds: RectF,
        value: String,
        label: String,
        range: String,
        color: Int,
        legend: List<Pair<String, Int>> = emptyList()
    ) {
        val bandFill = Paint(Paint.ANTI_ALIAS_FLAG).apply { this.color = 0xFFF4ECDE.toInt() }
        canvas.drawRoundRect(bounds, 8f, 8f, bandFill)
        canvas.drawRoundRect(bounds, 8f, 8f, stroke(0x44C79A3C.toInt(), 1.2f))

        val bubbleCx = bounds.left + 38f
        val bubbleCy = bounds.centerY()
        val bubbleFill = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            this.color = alphaColor(color, 34)
        }
        canvas.drawCircle(bubbleCx, bubbleCy, 27f, bubbleFill)
        canvas.drawCircle(bubbleCx, bubbleCy, 27f, stroke(color, 5f))

        // Four or more characters drop to 16 so the text fits inside the 27-radius bubble.
        val valueSize = if (value.length >= 4) 16f else 18f
        canvas.drawText(
            value,
            bubbleCx,
            bubbleCy + 6f,
            paint(valueSize, 0xFF243A33.toInt(), bold = true).apply { textAlign = Paint.Align.CENTER }
        )

        // Text starts 14 past the bubble's right edge (centre plus radius 27).
        val baseX = bubbleCx + 27f + 14f
        // The guard matters because dividing the height by a zero legend size would give an
        // infinite row height.
        val rowHeight = if (legend.isEmpty()) 0f else bounds.height() / legend.size
        // With a legend, 154 is reserved on the right for the legend column.
        val textRight = if (legend.isEmpty()) bounds.right - 8f
        else bounds.right - 154f
        val labelSize = if (label.length > 25) 15f else 17f
        drawParagraph(
            canvas,
            label,
            RectF(baseX, bounds.top + 8f, textRight, bounds.top + 36f),
            labelSize,
            0xFF68736E.toInt(),
            bold = true,
            maxLines = 1
        )
        drawParagraph(
            canvas,
            range,
            RectF(baseX, bounds.top + 38f, textRight, bounds.bottom - 5f),
            14f,
            0xFF68736E.toInt(),
            maxLines = 1
        )

        if (legend.isNotEmpty()) {
            val dotX = bounds.right - 142f
            // Labels run from 11 right of the dot to 4 from the band edge, leaving 127 of width.
            val labelWidth = bounds.right - 4f - (dotX + 11f)
            legend.forEachIndexed { index, item ->
                val itemTop = bounds.top + rowHeight * index
                val centerY = itemTop + rowHeight / 2f
                // A label too wide at 13 drops to 10 and may wrap to two lines.
                val fittedSize = if (
                    paint(13f, item.second, bold = true).measureText(item.first) > labelWidth
                ) 10f else 13f
                canvas.drawCircle(
                    dotX,
                    centerY,
                    5f,
                    Paint(Paint.ANTI_ALIAS_FLAG).apply { this.color = item.second }
                )
                drawParagraph(
                    canvas,
                    item.first,
                    RectF(dotX + 11f, itemTop + 4f, bounds.right - 4f, itemTop + rowHeight - 4f),
                    fittedSize,
                    item.second,
                    bold = true,
                    maxLines = if (fittedSize == 10f) 2 else 1
                )
            }
        }
    }

    private fun drawAgeComparison(
        context: Context,
        canvas: Canvas,
        calendarAge: Int,
        biologicalAge: Int,
        x: Float,
        y: Float
    ) {
        // A positive delta means the biological age is above the calendar age.
        val delta = biologicalAge - calendarAge
        val rowHeight = 36f
        val valueX = x + 215f
        // Layout alignments follow text direction, so Arabic uses ALIGN_NORMAL where other
        // languages use ALIGN_OPPOSITE.
        val valueAlignment =
            if (activeLocale.language == "ar") Layout.Alignment.ALIGN_NORMAL
            else Layout.Alignment.ALIGN_OPPOSITE
        val labels = listOf(
            context.getString(R.string.age_at_measurement) to
                context.getString(R.string.years_value, calendarAge),
            context.getString(R.string.biological_age) to
                context.getString(R.string.years_value, biologicalAge),
            context.getString(R.string.age_difference) to ageDifferenceLabel(context, delta)
        )
        labels.forEachIndexed { index, (label, value) ->
            val top = y - 21f + rowHeight * index
            val labelBottom = top + if (index == 2) 62f else rowHeight - 5f
            drawParagraph(
                canvas,
                label,
                RectF(x, top, valueX - 8f, labelBottom),
                16f,
                0xFF68736E.toInt(),
                maxLines = if (index == 2) 2 else 1
            )
            // The value box always ends at x = 1182, whatever x is passed in.
            drawParagraph(
                canvas,
                value,
                RectF(valueX, top, 1182f, labelBottom),
                if (index == 2) 16f else 18f,
                when (index) {
                    // Zero or negative deltas are drawn green, positive ones red.
                    2 -> if (delta <= 0) 0xFF3F9854.toInt() else 0xFFDC5C5C.toInt()
                    else -> 0xFF243A33.toInt()
                },
                bold = true,
                maxLines = if (index == 2) 3 else 1,
                alignment = valueAlignment
            )
        }
    }

    private fun drawMatrix(
        canvas: Canvas,
        analysis: ReportAnalysis,
        bounds: RectF
    ) {
        SharedReportChartRenderer.drawNeurodynamicMatrix(
            canvas = canvas,
            bounds = bounds,
            presentation = buildNeurodynamicMatrixPresentation(
                values = analysis.neurodynamic.map { it.value },
                networkComplexity = analysis.core.nri,
                model = analysis.nortaTraModel
            ),
            style = SharedReportChartNativeStyle(
                regularTypeface = regularTypeface,
                boldTypeface = boldTypeface
            )
        )
    }
    private fun drawPyramid(
        canvas: Canvas,
        resources: Int,
        balance: Double,
        bounds: RectF,
        model: NortaTraModel? = null
    ) {
        JournalPdfGraphics.energy(
            canvas = canvas,
            bounds = bounds,
            presentation = buildEnergyPyramidPresentation(
                resources = resources,
                balance = balance,
                binCount = energyPyramidScreenBinCount(resources),
                model = model
            ),
            style = SharedReportChartNativeStyle(
                regularTypeface = regularTypeface,
                boldTypeface = boldTypeface
            )
        )
    }
    private fun drawBrainMap(
        context: Context,
        canvas: Canvas,
        psi: Int,
        bounds: RectF,
        model: NortaTraModel? = null
    ) {
        // The panel is painted first so the portrait draws over it, not under it.
        drawGraphicPanel(canvas, bounds)
        SharedReportPortraitRenderer.drawPsychoemotional(
            canvas = canvas,
            bounds = bounds,
            presentation = buildPsychoemotionalPortraitPresentation(psi, model),
            sourceBitmap = BitmapFactory.decodeResource(context.resources, R.drawable.psycho_brain_v2)
        )
    }
    private fun drawNervousSpectrum(
        canvas: Canvas,
        scores: List<NamedScore>,
        bounds: RectF,
        model: NortaTraModel? = null
    ) {
        SharedReportChartRenderer.drawNervousSpectrum(
            canvas = canvas,
            bounds = bounds,
            presentation = buildNervousSpectrumChartPresentation(scores.map { it.value }, model),
            style = SharedReportChartNativeStyle(
                regularTypeface = regularTypeface,
                boldTypeface = boldTypeface
            )
        )
    }
    private fun drawAutocorrelation(
        canvas: Canvas,
        vegetativeBalanceIndex: Double,
        bounds: RectF
    ) {
        drawGraphicPanel(canvas, bounds)
        SharedReportPortraitRenderer.drawAutocorrelation(
            canvas = canvas,
            bounds = bounds,
            presentation = buildAutocorrelationPortraitPresentation(vegetativeBalanceIndex)
        )
    }
    private fun drawFractal(
        canvas: Canvas,
        value: Int,
        bounds: RectF
    ) {
        drawGraphicPanel(canvas, bounds)
        SharedReportPortraitRenderer.drawFractal(
            canvas = canvas,
            bounds = bounds,
            presentation = buildFractalPortraitPresentation(value)
        )
    }
    private fun drawAura(
        context: Context,
        canvas: Canvas,
        value: Int,
        gender: String,
        chakraScores: List<NamedScore>,
        bounds: RectF,
        aura: AuraFieldPresentation? = null
    ) {
        // With an aura field presentation the journal renderer is used; otherwise a portrait is
        // built from value, gender and chakra scores alone.
        if (aura != null) {
            JournalAuraPdfRenderer.draw(
                context = context,
                canvas = canvas,
                bounds = bounds,
                aura = aura,
                value = value,
                chakraScores = chakraScores,
                gender = gender
            )
        } else {
            SharedAuraPortraitRenderer.draw(
                canvas = canvas,
                bounds = bounds,
                presentation = buildAuraPortraitPresentation(value, gender, chakraScores)
            )
        }
    }
    /**
     * Names must match exactly, case included; "Magenta" and any unknown name fall back to the
     * magenta string.
     */
    private fun localizedAuraColorName(context: Context, name: String): String {
        return context.getString(
            when (name) {
                "Red" -> R.string.aura_color_red
                "Deep Red" -> R.string.aura_color_deep_red
                "Orange" -> R.string.aura_color_orange
                "Yellow" -> R.string.aura_color_yellow
                "Green" -> R.string.aura_color_green
                "Deep Green" -> R.string.aura_color_deep_green
                "Blue" -> R.string.aura_color_blue
                "Turquoise" -> R.string.aura_color_turquoise
                "Indigo" -> R.string.aura_color_indigo
                "Violet" -> R.string.aura_color_violet
                "Lavender" -> R.string.aura_color_lavender
                "Orange-Yellow" -> R.string.aura_color_orange_yellow
                "White" -> R.string.aura_color_white
                else -> R.string.aura_color_magenta
            }
        )
    }

    /**
     * Uses the same exact-name matching as localizedAuraColorName, falling back to magenta.
     */
    private fun localizedAuraColorMeaning(context: Context, name: String): String {
        return context.getString(
            when (name) {
                "Red" -> R.string.aura_color_meaning_red
                "Deep Red" -> R.string.aura_color_meaning_deep_red
                "Orange" -> R.string.aura_color_meaning_orange
                "Yellow" -> R.string.aura_color_meaning_yellow
                "Green" -> R.string.aura_color_meaning_green
                "Deep Green" -> R.string.aura_color_meaning_deep_green
                "Blue" -> R.string.aura_color_meaning_blue
                "Turquoise" -> R.string.aura_color_meaning_turquoise
                "Indigo" -> R.string.aura_color_meaning_indigo
                "Violet" -> R.string.aura_color_meaning_violet
                "Lavender" -> R.string.aura_color_meaning_lavender
                "Orange-Yellow" -> R.string.aura_color_meaning_orange_yellow
                "White" -> R.string.aura_color_meaning_white
                else -> R.string.aura_color_meaning_magenta
            }
        )
    }

    /**
     * Mixes each channel towards 255 by the clamped fraction; 0x80 with 0.5 gives 128 + 127 × 0.5
     * = 191.5, rounded to 192. The result is always opaque.
     */
    private fun lightenColor(color: Int, amount: Float): Int {
        val fraction = amount.coerceIn(0f, 1f)
        return Color.rgb(
            (Color.red(color) + (255 - Color.red(color)) * fraction).roundToInt(),
            (Color.green(color) + (255 - Color.green(color)) * fraction).roundToInt(),
            (Color.blue(color) + (255 - Color.blue(color)) * fraction).roundToInt()
        )
    }

    private fun drawChakras(
        context: Context,
        canvas: Canvas,
        scores: List<NamedScore>,
        gender: String,
        bounds: RectF
    ) {
        val presentation = buildChakraMapPresentation(scores)
        SharedEasternReportRenderer.drawChakraArt(canvas, bounds, presentation, gender)

        val viewport = buildChakraDesignViewport(bounds)
        // This is the right edge of the scaled design, which may fall inside bounds.right.
        val paintedRightX = viewport.left + viewport.designWidth * viewport.scale
        // Labels take 43% of the design width, scaled to the page.
        val labelWidth = viewport.designWidth * 0.43f * viewport.scale
        val labelHeight = 27f
        val labelInset = 8f * viewport.scale
        val isArabic = activeLocale.language == "ar"
        presentation.rows.forEachIndexed { index, chakra ->
            val centerY = viewport.mapY(chakraRowCenterDesignY(index))
            // Colours are looked up by row index, so there cannot be more rows than
            // SHARED_CHAKRA_COLORS entries without an IndexOutOfBoundsException.
            val color = SHARED_CHAKRA_COLORS[index]
            val labelRect = if (isArabic) {
                // Right-to-left: label against the right edge of the art.
                RectF(
                    paintedRightX - labelInset - labelWidth,
                    centerY - labelHeight,
                    paintedRightX - labelInset,
                    centerY + labelHeight
                )
            } else {
                // Left-to-right: label against the left edge of the art.
                RectF(
                    viewport.left + labelInset,
                    centerY - labelHeight,
                    viewport.left + labelInset + labelWidth,
                    centerY + labelHeight
                )
            }

            drawParagraph(
                canvas = canvas,
                text = localizedScoreName(context, chakra.name),
                bounds = labelRect,
                size = 14f,
                color = color,
                bold = true,
                maxLines = 3
            )

            // The percentage goes on the side opposite the label.
            val valueX = if (isArabic) viewport.left + labelInset else paintedRightX - labelInset
            val valuePaint = paint(24f, color, true).apply {
                textAlign = if (isArabic) Paint.Align.LEFT else Paint.Align.RIGHT
            }
            // The baseline is 8 below the row centre so the 24-size digits sit roughly centred.
            canvas.drawText("${chakra.value}%", valueX, centerY + 8f, valuePaint)
        }
    }
    private fun drawChakrasWithDescriptions(
        context: Context,
        canvas: Canvas,
        scores: List<NamedScore>,
        gender: String,
        bounds: RectF
    ) {
        val presentation = buildChakraMapPresentation(scores)
        SharedEasternReportRenderer.drawChakraArt(canvas, bounds, presentation, gender)

        // Descriptions run from crown to root and are indexed by row, so the rows must follow this
        // order and number at most seven.
        val descriptions = listOf(
            context.getString(R.string.chakra_sahasrara_help),
            context.getString(R.string.chakra_ajna_help),
            context.getString(R.string.chakra_visuddha_help),
            context.getString(R.string.chakra_anahata_help),
            context.getString(R.string.chakra_manipura_help),
            context.getString(R.string.chakra_svadhisthana_help),
            context.getString(R.string.chakra_muladhara_help)
        )
        val viewport = buildChakraDesignViewport(bounds)
        // The split sits at 53% of the design width, mapped to page coordinates; text keeps 66
        // clear of it.
        val artSplitX = viewport.mapX(viewport.designWidth * 0.53f)
        val isArabic = activeLocale.language == "ar"
        presentation.rows.forEachIndexed { index, chakra ->
            val centerY = viewport.mapY(chakraRowCenterDesignY(index))
            val color = SHARED_CHAKRA_COLORS[index]
            val labelRect = if (isArabic) {
                // Right-to-left: label and description to the right of the art's split line.
                RectF(artSplitX + 66f, centerY - 28f, bounds.right - 12f, centerY - 3f)
            } else {
                // Left-to-right: label and description to the left of the art's split line.
                RectF(bounds.left + 12f, centerY - 28f, artSplitX - 66f, centerY - 3f)
            }
            // The description box sits directly under the label box and spans the same width.
            val helpRect = if (isArabic) {
                RectF(artSplitX + 66f, centerY, bounds.right - 12f, centerY + 31f)
            } else {
                RectF(bounds.left + 12f, centerY, artSplitX - 66f, centerY + 31f)
            }
            drawParagraph(
                canvas = canvas,
                text = localizedScoreName(context, chakra.name),
                bounds = labelRect,
                size = 15f,
                color = color,
                bold = true,
                maxLines = 2
            )
            drawParagraph(
                canvas = canvas,
                text = descriptions[index],
                bounds = helpRect,
                size = 11.5f,
                color = 0xFF243A33.toInt(),
                maxLines = 2
            )
            // Values are pinned to the bounds edge opposite the label column.
            val valueX = if (isArabic) bounds.left + 12f else bounds.right - 12f
            val valuePaint = paint(24f, color, true).apply {
                textAlign = if (isArabic) Paint.Align.LEFT else Paint.Align.RIGHT
            }
            canvas.drawText("${chakra.value}%", valueX, centerY + 8f, valuePaint)
        }
    }

}
