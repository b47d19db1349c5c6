package com.nortatra.biomatrixscan.report

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Typeface
import android.text.Layout
import android.text.StaticLayout
import android.text.TextDirectionHeuristics
import android.text.TextPaint
import android.text.TextUtils
import com.nortatra.biomatrixscan.PhysiologicalDynamicsPoint
import com.nortatra.biomatrixscan.R
import java.util.Locale
import kotlin.math.min
import kotlin.math.roundToInt

object ReportPdfExporter {
    private const val PAGES = 11
    private const val PAGE_WIDTH = 1240
    private const val MARGIN = 58f
    private const val CONTENT_BOTTOM = 1692f

    /**
     * These are shared by every text helper in this object, so changing them affects all later
     * drawing.
     */
    private var regularTypeface: Typeface = Typeface.DEFAULT
    private var boldTypeface: Typeface = Typeface.DEFAULT_BOLD
    private var activeLocale: Locale = Locale.getDefault()

    private fun drawPhysiologicalDynamics(
        canvas: Canvas,
        dynamics: List<PhysiologicalDynamicsPoint>,
        labels: List<String>,
        bounds: RectF,
    ) {
        // The chart is inset 48 px on the left for the axis numbers and 82 px at the bottom for
        // the legend rows.
        val chart = RectF(
            bounds.left + 48f,
            bounds.top + 24f,
            bounds.right - 18f,
            bounds.bottom - 82f,
        )
        drawChartPanel(canvas, chart)
        // Axis ticks run 0..100. For example, 50 sits at the vertical middle, and the +5 offset
        // roughly centres the digits on the tick.
        listOf(0, 25, 50, 75, 100).forEach { value ->
            val y = chart.bottom - value / 100f * chart.height()
            canvas.drawText(value.toString(), chart.left - 12f, y + 5f, paint(13f, -9931922).apply { textAlign = Paint.Align.RIGHT })
        }
        // A line needs at least two points, so with fewer no series is drawn but the axis and
        // legend still are.
        if (dynamics.size >= 2) {
            val series = listOf(
                { point: PhysiologicalDynamicsPoint -> point.indices.fsi },
                { point: PhysiologicalDynamicsPoint -> point.indices.vri },
                { point: PhysiologicalDynamicsPoint -> point.indices.nri },
                { point: PhysiologicalDynamicsPoint -> point.indices.psi },
                { point: PhysiologicalDynamicsPoint -> point.indices.api },
            )
            val colors = listOf(-2335652, -12609452, -7970004, -6665022, -11565625)
            series.forEachIndexed { seriesIndex, selector ->
                val path = Path()
                dynamics.forEachIndexed { index, point ->
                    val x = chart.left + index.toFloat() / kotlin.math.max(1, dynamics.lastIndex) * chart.width()
                    // Values are clamped to 0..100, so a line never leaves the chart box.
                    val y = chart.bottom - selector(point).coerceIn(0, 100) / 100f * chart.height()
                    if (index == 0) path.moveTo(x, y) else path.lineTo(x, y)
                }
                canvas.drawPath(path, stroke(colors[seriesIndex], 3f))
            }
        }
        val seriesColors = listOf(-2335652, -12609452, -7970004, -6665022, -11565625)
        // Only five labels fit, matching the five series colours. They flow in rows of three:
        // labels 0–2 go on the first row and 3–4 on a row 25 px lower.
        labels.take(5).forEachIndexed { index, label ->
            val row = index / 3
            val column = index % 3
            val x = chart.left + column * chart.width() / 3f
            val y = bounds.bottom - 45f + row * 25f
            canvas.drawCircle(x, y - 5f, 5f, Paint(Paint.ANTI_ALIAS_FLAG).apply { color = seriesColors[index] })
            val itemWidth = chart.width() / 3f - 20f
            canvas.drawText(
                ellipsizeToWidth(label, paint(11f, -14403021, true), itemWidth),
                x + 11f,
                y,
                paint(11f, -14403021, true),
            )
        }
    }

    private fun coherenceTraceLabels(context: Context): CoherenceTraceLabels = CoherenceTraceLabels(
        trace = context.getString(R.string.coherence_trace),
        initializing = context.getString(R.string.coherence_initializing),
        imbalance = context.getString(R.string.coherence_imbalance),
        normal = context.getString(R.string.coherence_normal),
        balance = context.getString(R.string.coherence_balance),
        notRecorded = context.getString(R.string.coherence_not_recorded),
    )

    private fun coherenceTraceStyle(): CoherenceTraceStyle = CoherenceTraceStyle(
        regularTypeface,
        boldTypeface,
        -14403021,
        -7970004,
        -2335652,
        -11565625,
        -12609452,
    )

    private fun drawDailyForecast(
        context: Context,
        canvas: Canvas,
        values: List<Double>,
        measuredAtEpochMs: Long,
        bounds: RectF,
    ) {
        val presentation = buildDailyForecastChartPresentation(values, measuredAtEpochMs)
        val bodyStyle = SharedReportChartNativeStyle(regularTypeface, boldTypeface)
        JournalPdfGraphics.forecast(
            context = context,
            canvas = canvas,
            bounds = bounds,
            presentation = presentation,
            scanMarkerLabel = context.getString(R.string.scan_time),
            style = bodyStyle,
        )
    }

    private fun drawEcgPaper(canvas: Canvas, bounds: RectF) {
        canvas.drawRect(bounds, Paint().apply { color = -132105 })
        val minor = stroke(583506492, 0.8f)
        val major = stroke(1153931836, 1.25f)
        // 50 columns and 20 rows, with every fifth line heavier, give a 10 × 4 grid of major
        // squares.
        for (i in 0..50) {
            val x = bounds.left + i * bounds.width() / 50f
            canvas.drawLine(x, bounds.top, x, bounds.bottom, if (i % 5 == 0) major else minor)
        }
        for (i in 0..20) {
            val y = bounds.top + i * bounds.height() / 20f
            canvas.drawLine(bounds.left, y, bounds.right, y, if (i % 5 == 0) major else minor)
        }
        // The border is drawn last so it sits on top of the grid lines.
        canvas.drawRect(bounds, stroke(1439144508, 1f))
    }

    private fun sectionTitle(
        canvas: Canvas,
        text: String,
        y: Float,
        x: Float = MARGIN,
        color: Int = -14403021,
        maxX: Float = PAGE_WIDTH - MARGIN,
    ) {
        // The box runs from 30 px above y to 7 px below, so y works like a baseline. Only one line
        // is allowed, so long titles shrink to fit.
        drawParagraph(
            canvas = canvas,
            text = text,
            bounds = RectF(x, y - 30f, maxX, y + 7f),
            size = 24f,
            color = color,
            bold = true,
            maxLines = 1,
        )
    }

    private fun drawValue(
        canvas: Canvas,
        label: String,
        value: String,
        x: Float,
        y: Float,
        width: Float = 360f,
        valueSize: Float = 24f,
    ) {
        // The label sits just above y and the value just below it, both one line.
        drawParagraph(canvas, label, RectF(x, y - 22f, x + width, y + 3f), 19f, -9931922, maxLines = 1)
        drawParagraph(canvas, value, RectF(x, y + 5f, x + width, y + 38f), valueSize, -14403021, bold = true, maxLines = 1)
    }

    private fun drawFooter(canvas: Canvas, page: Int) {
        canvas.drawLine(MARGIN, CONTENT_BOTTOM, PAGE_WIDTH - MARGIN, CONTENT_BOTTOM, stroke(864847232, 1f))
        canvas.drawText("Bio Matrix Scan", MARGIN, 1723f, paint(16f, -9931922))
        canvas.drawText("Page $page of 8", PAGE_WIDTH - MARGIN, 1723f, paint(16f, -9931922).apply { textAlign = Paint.Align.RIGHT })
    }

    private fun drawFooter(context: Context, canvas: Canvas, page: Int) {
        canvas.drawLine(MARGIN, CONTENT_BOTTOM, PAGE_WIDTH - MARGIN, CONTENT_BOTTOM, stroke(864847232, 1f))
        // The page total comes from PAGES, and the digits are westernized whatever the locale's
        // numerals.
        val pageLabel = ReportLocalePolicy.westernizeDigits(context.getString(R.string.report_page_number, page, PAGES))
        // For non-Arabic locales, the app name sits at the left margin and the page label is
        // right-aligned to the right margin.
        if (activeLocale.language != "ar") {
            canvas.drawText(context.getString(R.string.app_name), MARGIN, 1723f, paint(16f, -9931922))
            canvas.drawText(pageLabel, PAGE_WIDTH - MARGIN, 1723f, paint(16f, -9931922).apply { textAlign = Paint.Align.RIGHT })
            return
        }
        // Arabic: app name goes to the right half, page label to the left half.
        val leftBounds = when (activeLocale.language) {
            "ar" -> RectF(620f, 1702f, PAGE_WIDTH - MARGIN, 1734f)
            else -> RectF(MARGIN, 1702f, 620f, 1734f)
        }
        val rightBounds = when (activeLocale.language) {
            "ar" -> RectF(MARGIN, 1702f, 620f, 1734f)
            else -> RectF(620f, 1702f, PAGE_WIDTH - MARGIN, 1734f)
        }
        val leftAlignment = when (activeLocale.language) {
            "ar" -> Layout.Alignment.ALIGN_NORMAL
            else -> Layout.Alignment.ALIGN_NORMAL
        }
        val rightAlignment = when (activeLocale.language) {
            "ar" -> Layout.Alignment.ALIGN_OPPOSITE
            else -> Layout.Alignment.ALIGN_OPPOSITE
        }
        drawParagraph(canvas, context.getString(R.string.app_name), leftBounds, 16f, -9931922, maxLines = 1, alignment = leftAlignment)
        drawParagraph(canvas, pageLabel, rightBounds, 16f, -9931922, maxLines = 1, alignment = rightAlignment)
    }

    private fun drawEducationalNote(context: Context, canvas: Canvas, y: Float) {
        val note = RectF(MARGIN, y, PAGE_WIDTH - MARGIN, y + 145f)
        drawGraphicPanel(canvas, note)
        val noteText = context.getString(R.string.report_neutral_educational_note)
        drawParagraph(
            canvas,
            noteText,
            RectF(note.left + 22f, note.top + 18f, note.right - 22f, note.bottom - 18f),
            17f,
            -14403021,
            maxLines = 5,
        )
    }

    private fun drawParagraph(
        canvas: Canvas,
        text: String,
        bounds: RectF,
        size: Float,
        color: Int,
        bold: Boolean = false,
        maxLines: Int,
        alignment: Layout.Alignment = Layout.Alignment.ALIGN_NORMAL,
    ) {
        // Blank text, an empty or inverted box, or a non-positive line limit draws nothing.
        if (text.isBlank() || bounds.width() <= 0f || bounds.height() <= 0f || maxLines <= 0) return
        val displayText = ReportLocalePolicy.paragraphText(text, activeLocale.toLanguageTag())
        val paint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            this.color = color
            textSize = size
            typeface = if (bold) boldTypeface else regularTypeface
        }
        // Single-line text is shrunk to fit the width, but not below min(size, 10).
        if (maxLines == 1) {
            val measuredWidth = paint.measureText(displayText)
            if (measuredWidth > bounds.width()) {
                // Shrinks the size in proportion so the text fits the width less 2 px of slack.
                // For example, with a 300 px box, a 400 px measured width and size 24, the new
                // size is 298 * 24 / 400 ≈ 17.9. It never drops below min(size, 10); text still
                // too wide at that floor is ellipsized by the layout.
                paint.textSize = ((bounds.width() - 2f) * size / measuredWidth).coerceAtLeast(min(size, 10f))
            }
        }
        // Arabic uses an RTL-first direction heuristic; every other locale assumes LTR until a
        // strong character decides.
        val bidi = activeLocale.language == "ar"
        val direction = if (bidi) TextDirectionHeuristics.FIRSTSTRONG_RTL else TextDirectionHeuristics.FIRSTSTRONG_LTR
        val layout = StaticLayout.Builder.obtain(displayText, 0, displayText.length, paint, bounds.width().roundToInt())
            .setAlignment(alignment)
            .setIncludePad(false)
            .setLineSpacing(size * 0.18f, 1f)
            .setMaxLines(maxLines)
            .setEllipsize(TextUtils.TruncateAt.END)
            .setTextDirection(direction)
            .build()
        // The layout draws from (0, 0), so the canvas is translated to the box. Clipping stops any
        // overflow outside the box, and restore keeps both changes from leaking into later
        // drawing.
        canvas.save()
        canvas.clipRect(bounds)
        canvas.translate(bounds.left, bounds.top)
        layout.draw(canvas)
        canvas.restore()
    }

    private fun drawWrappedText(canvas: Canvas, text: String, x: Float, y: Float, width: Float, size: Float, color: Int) {
        // The box starts one size above y and allows up to six lines below it.
        drawParagraph(canvas, text, RectF(x, y - size, x + width, y + size * 6f), size, color, maxLines = 6)
    }

    private fun drawWrappedTextInBox(
        canvas: Canvas,
        text: String,
        bounds: RectF,
        size: Float,
        color: Int,
        bold: Boolean = false,
        maxLines: Int,
    ) {
        if (text.isBlank() || maxLines <= 0 || bounds.width() <= 0f || bounds.height() <= 0f) return
        drawParagraph(canvas, text, bounds, size, color, bold, maxLines)
    }

    private fun ellipsizeToWidth(text: String, paint: Paint, maxWidth: Float): String {
        if (paint.measureText(text) <= maxWidth) return text
        var end = text.length
        // Characters are dropped one at a time until the trimmed prefix plus "…" fits. If nothing
        // fits, a lone "…" is returned even when it is wider than maxWidth.
        while (end > 0 && paint.measureText(text.substring(0, end).trimEnd() + "…") > maxWidth) end--
        return if (end == 0) "…" else text.substring(0, end).trimEnd() + "…"
    }

    private fun drawCenteredWrappedText(
        canvas: Canvas,
        text: String,
        centerX: Float,
        y: Float,
        width: Float,
        size: Float,
        color: Int,
    ) {
        val half = width / 2f
        // The box is centred on centerX and holds up to three centred lines.
        drawParagraph(
            canvas,
            text,
            RectF(centerX - half, y - size, centerX + half, y + size * 3.2f),
            size,
            color,
            maxLines = 3,
            alignment = Layout.Alignment.ALIGN_CENTER,
        )
    }

    private fun paint(size: Float, color: Int, bold: Boolean = false) = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        this.color = color
        textSize = size
        typeface = if (bold) boldTypeface else regularTypeface
    }

    private fun stroke(color: Int, width: Float) = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        this.color = color
        this.strokeWidth = width
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
    }

    /**
     * The index must be 0..4, or the lookup throws.
     */
    private fun elementColor(index: Int) = listOf(-9910462, -4624931, -1795538, -1551319, -11824165)[index]

    /**
     * The score is clamped first, so out-of-range values fall into the end bands. The bands cover
     * 0..100 without gaps; for example, 70 maps to 66..82. Any '|' in the strings becomes a space.
     */
    private fun fractalPresentation(context: Context, score: Int): PdfFractalPresentation = when (score.coerceIn(0, 100)) {
        in 83..100 -> PdfFractalPresentation(83, 100, context.getString(R.string.fractal_maximum_harmony).replace('|', ' '), -15557084)
        in 66..82 -> PdfFractalPresentation(66, 82, context.getString(R.string.fractal_high_harmony).replace('|', ' '), -11813339)
        in 50..65 -> PdfFractalPresentation(50, 65, context.getString(R.string.fractal_normal_harmony).replace('|', ' '), -6506709)
        in 33..49 -> PdfFractalPresentation(33, 49, context.getString(R.string.fractal_insufficient_harmony).replace('|', ' '), -1008867)
        in 17..32 -> PdfFractalPresentation(17, 32, context.getString(R.string.fractal_partial_disharmony).replace('|', ' '), -1025240)
        else -> PdfFractalPresentation(0, 16, context.getString(R.string.fractal_disrupted).replace('|', ' '), -1754835)
    }

}
