package com.nortatra.biomatrixscan.report

import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.graphics.pdf.PdfDocument
import android.text.Layout
import com.nortatra.biomatrixscan.R
import com.nortatra.biomatrixscan.data.local.MeasurementEntity
import com.nortatra.biomatrixscan.data.local.ReportSnapshotCodec
import com.nortatra.biomatrixscan.data.local.UserEntity
import com.nortatra.biomatrixscan.signal.ReportAnalysis
import com.nortatra.biomatrixscan.signal.meridianActivityProfile
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.roundToInt

object ReportPdfExporter {
    /**
     * Layout units are 1240 by 1754, which matches the 595 by 842 point page once scaled: 1754 ×
     * 595 / 1240 ≈ 841.6. Drawing down to y = 1754 therefore fills the page height.
     */
    private val pageWidth = 1240f
    private val pageHeight = 1754f
    /**
     * Set by startPage and finished through currentPage!! by each page method, so every page
     * method must call startPage before finishing.
     */
    private var currentPage: PdfDocument.Page? = null
    private var regularTypeface: Typeface? = null
    private var boldTypeface: Typeface? = null
    /**
     * lateinit, so it must be assigned before drawHeader runs, or reading it throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var activeLocale: Locale

    private fun drawFunctionalPage(
        context: Context,
        doc: PdfDocument,
        user: UserEntity,
        measurement: MeasurementEntity,
        analysis: ReportAnalysis
    ) {
        val canvas = startPage(context, doc, user, measurement, 2)
        sectionTitle(canvas, "Neurodynamic matrix", 285f)
        drawMatrix(canvas, analysis, RectF(58f, 320f, 520f, 630f))
        drawScoreList(context, canvas, analysis.neurodynamic, 545f, 350f)
        drawValue(canvas, "Neurohumoral regulation", "${analysis.core.nri}%", 545f, 315f)
        sectionTitle(canvas, "Energy Flow Harmony", 285f, 700f)
        drawPyramid(canvas, analysis.energyResources, analysis.energyBalance, RectF(700f, 320f, 980f, 630f))
        drawValue(canvas, "Energy resources", analysis.energyResources.toString(), 995f, 350f)
        // Locale.US keeps the decimal point as "." whatever the device locale is, e.g. 1.25 rather
        // than 1,25.
        drawValue(canvas, "Energy balance", "%.2f".format(Locale.US, analysis.energyBalance), 995f, 410f)
        sectionTitle(canvas, "Spline-map of psycho-emotional activity", 720f)
        drawBrainMap(context, canvas, analysis.core.psi, RectF(58f, 750f, 525f, 1050f))
        drawValue(canvas, "Psychoemotional state", "${analysis.core.psi}%", 545f, 770f)
        sectionTitle(canvas, "Nervous system rhythms spectrum", 720f, 700f)
        drawNervousSpectrum(canvas, analysis.nervousRhythms, RectF(700f, 750f, 1182f, 1000f))
        drawScoreList(context, canvas, analysis.nervousRhythms, 850f, 1030f, 38f)
        drawFooter(canvas, 2)
        // PdfDocument allows only one open page, so this page must be finished before the next
        // startPage call.
        doc.finishPage(currentPage!!)
    }

    private fun drawPortraitPage(
        context: Context,
        doc: PdfDocument,
        user: UserEntity,
        measurement: MeasurementEntity,
        analysis: ReportAnalysis
    ) {
        val canvas = startPage(context, doc, user, measurement, 3)
        val x = 58f
        val right = pageWidth - 58f
        val autocorrelation = measurement.vegetativeBalanceIndex
        sectionTitle(canvas, context.getString(R.string.autocorrelation_portrait), 285f)
        drawMetricHeaderBand(
            canvas = canvas,
            bounds = RectF(x, 310f, right, 386f),
            value = "%.1f".format(Locale.US, autocorrelation),
            label = context.getString(R.string.vegetative_balance),
            range = context.getString(
                R.string.normal_range_value,
                "35-145"
            ),
            accent = when {
                // Both ends are inclusive, so 35.0 and 145.0 get the in-range accent. Values below
                // and above the range each get their own accent.
                autocorrelation in 35.0..145.0 -> 0xFF3F9854.toInt()
                autocorrelation < 35.0 -> 0xFF4F85C7.toInt()
                else -> 0xFFDC5C5C.toInt()
            }
        )
        drawAutocorrelation(canvas, autocorrelation, RectF(x, 403f, right, 720f))
        val fractal = fractalPresentation(context, analysis.core.api)
        sectionTitle(canvas, context.getString(R.string.fractal_portrait), 775f)
        drawMetricHeaderBand(
            canvas = canvas,
            bounds = RectF(x, 800f, right, 876f),
            value = "${analysis.core.api.coerceIn(0, 100)}%",
            label = context.getString(R.string.harmonization_level),
            range = "${fractal.minimum}-${fractal.maximum}%  •  ${fractal.classification}",
            accent = fractal.color
        )
        drawFractal(canvas, analysis.core.api, RectF(x, 893f, right, 1190f))
        val calendarAge = calendarAgeAtMeasurement(user, measurement.startedAtEpochMs)
        // Positive means the biological age exceeds the calendar age, e.g. 42 − 40 = +2. A
        // difference of zero takes the same accent as a younger biological age.
        val ageDifference = analysis.biologicalAge - calendarAge
        sectionTitle(canvas, context.getString(R.string.biological_age), 1245f)
        drawMetricHeaderBand(
            canvas = canvas,
            bounds = RectF(x, 1270f, right, 1346f),
            value = analysis.biologicalAge.toString(),
            label = context.getString(R.string.biological_age),
            range = "${context.getString(R.string.calendar_age)}: " +
                    "${context.getString(R.string.years_value, calendarAge)}  •  " +
                    ageDifferenceLabel(context, ageDifference),
            accent = if (ageDifference <= 0) 0xFF1A5B4C.toInt() else 0xFFB84444.toInt()
        )
        drawAgeCurve(context, canvas, calendarAge, analysis.biologicalAge, RectF(78f, 1365f, 1162f, 1555f))
        drawFooter(canvas, 3)
        doc.finishPage(currentPage!!)
    }

    private fun drawAuraPage(
        context: Context,
        doc: PdfDocument,
        user: UserEntity,
        measurement: MeasurementEntity,
        analysis: ReportAnalysis
    ) {
        val canvas = startPage(context, doc, user, measurement, 4)
        val palette = auraFieldPalette(analysis.core.fsi)
        sectionTitle(canvas, "Portrait of the aura", 300f, 470f, accent = palette.outer)
        drawAura(context, canvas, analysis.core.fsi, user.gender, analysis.chakras, RectF(58f, 350f, 620f, 900f))
        drawGauge(
            canvas = canvas,
            label = "Aura integral index",
            value = analysis.core.fsi,
            centerX = 870f,
            top = 430f,
            radius = 95f,
            accentColor = palette.outer
        )
        drawWrappedText(
            canvas = canvas,
            text = "The aura portrait is the integral visualization of adaptation and the harmony of physiological processes reflected in heart rhythm variability.",
            x = 700f,
            y = 690f,
            width = 450f,
            size = 26f,
            color = 0xFF243A33.toInt()
        )
        sectionTitle(canvas, "Chakras activity map", 980f, 470f)
        drawChakras(context, canvas, analysis.chakras, user.gender, RectF(550f, 1030f, 1182f, 1560f))
        drawChakraDescriptions(context, canvas, analysis.chakras, 58f, 1040f)
        drawFooter(canvas, 4)
        doc.finishPage(currentPage!!)
    }

    private fun drawMeridianPage(
        context: Context,
        doc: PdfDocument,
        user: UserEntity,
        measurement: MeasurementEntity,
        analysis: ReportAnalysis
    ) {
        val canvas = startPage(context, doc, user, measurement, 5)
        // The copies replace only the name. The unlocalized meridians are still passed to the
        // wheel and legend alongside these.
        val localizedMeridians = analysis.meridians.map {
            it.copy(name = localizedMeridianName(context, it.name))
        }
        val localizedElements = analysis.elements.map {
            it.copy(name = localizedElementName(context, it.name))
        }
        sectionTitle(canvas, context.getString(R.string.meridian_chart), 295f, 470f)
        drawElementDescriptions(context, canvas, localizedElements, 58f, 360f)
        drawMeridianWheel(canvas, analysis.meridians, localizedElements, RectF(650f, 360f, 1182f, 940f))
        sectionTitle(
            canvas,
            context.getString(R.string.meridian_heat_cold_balance),
            1010f
        )
        val meridianActivityProfile = analysis.meridianActivityProfile()
        drawMeridianActivityMatrix(
            context = context,
            canvas = canvas,
            profile = meridianActivityProfile,
            bounds = RectF(58f, 1035f, 1182f, 1385f)
        )
        sectionTitle(canvas, context.getString(R.string.twelve_meridians), 1425f)
        drawMeridianLegend(canvas, analysis.meridians, localizedMeridians, 58f, 1450f, 6)
        drawFooter(canvas, 5)
        doc.finishPage(currentPage!!)
    }

    private fun startPage(
        context: Context,
        doc: PdfDocument,
        user: UserEntity,
        measurement: MeasurementEntity,
        number: Int
    ): Canvas {
        // 595 by 842 points is A4 at 72 points per inch. The page number given here is also passed
        // to the chapter marker and the footer.
        val pageInfo = PdfDocument.PageInfo.Builder(595, 842, number).create()
        val page = doc.startPage(pageInfo)
        currentPage = page
        val canvas = page.canvas
        // This fills the whole page before the scale is applied, so no unscaled margin is left
        // uncovered.
        canvas.drawColor(Color.WHITE)
        // Layout units are 1240 wide; scale them uniformly onto the 595-point page width.
        canvas.scale(595f / pageWidth, 595f / pageWidth)
        // Journal paper backdrop.
        JournalPdfGraphics.backdrop(canvas, pageWidth, pageHeight)
        // The header is drawn after the backdrop so it paints over it, and before the chapter
        // marker so the marker sits on top.
        drawHeader(context, canvas, user, measurement)
        // Chapter marker for this page number.
        JournalPdfGraphics.chapter(
            context, canvas, number, false,
            SharedReportChartNativeStyle(regularTypeface, boldTypeface)
        )
        return canvas
    }

    /**
     * If the logo fails to decode, nothing is drawn.
     */
    private fun drawWatermark(context: Context, canvas: Canvas) {
        val logo =
            BitmapFactory.decodeResource(context.resources, R.drawable.logo_brand) ?: return
        val width = 520f
        // Height keeps the logo's aspect ratio: a 400×200 logo gives 260, and top = (1754 − 260) /
        // 2 = 747, centring it vertically.
        val height = logo.height * width / logo.width
        val top = (pageHeight - height) / 2f
        val destination = RectF((pageWidth - width) / 2f, top, (pageWidth + width) / 2f, top + height)
        // An alpha of 20 out of 255 gives roughly 8% opacity.
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { alpha = 20 }
        canvas.drawBitmap(logo, null, destination, paint)
    }

    private fun drawHeader(
        context: Context,
        canvas: Canvas,
        user: UserEntity,
        measurement: MeasurementEntity
    ) {
        // Header band at the top of the page.
        val headerPaint = Paint().apply { color = 0xFFF4ECDE.toInt() }
        // The band is 225 units tall. The rule drawn at the end of this method lies on its bottom
        // edge.
        canvas.drawRect(0f, 0f, pageWidth, 225f, headerPaint)
        // Shrink the title to fit its bounds, but not below 17.
        val reportTitle = context.getString(R.string.wellness_result_journal)
        val titleBounds = RectF(58f, 28f, 820f, 67f)
        val maximumTitleSize = 23f
        val titleWidth = paint(maximumTitleSize, 0xFF243A33.toInt(), bold = true)
            .measureText(reportTitle)
        // Example: the bounds are 762 wide. A title measuring 900 at size 23 becomes (762 − 4) ×
        // 23 / 900 ≈ 19.4. The 4-unit slack keeps the scaled text just inside the bounds.
        val titleSize = if (titleWidth <= titleBounds.width()) {
            maximumTitleSize
        } else {
            ((titleBounds.width() - 4f) * maximumTitleSize / titleWidth)
                .coerceAtLeast(17f)
        }
        drawParagraph(
            canvas = canvas,
            text = reportTitle,
            bounds = titleBounds,
            size = titleSize,
            color = 0xFF243A33.toInt(),
            bold = true,
            maxLines = 1
        )
        // The format uses activeLocale for month names. The result then passes through
        // westernizeDigits before drawing.
        val dateTime = ReportLocalePolicy.westernizeDigits(
            SimpleDateFormat("d MMM yyyy  HH:mm", activeLocale).format(Date(measurement.startedAtEpochMs))
        )
        drawParagraph(
            canvas = canvas,
            text = user.fullName,
            bounds = RectF(58f, 84f, 800f, 130f),
            size = 34f,
            color = 0xFF243A33.toInt(),
            bold = true,
            maxLines = 1
        )
        val calendarAge = calendarAgeAtMeasurement(user, measurement.startedAtEpochMs)
        drawParagraph(
            canvas = canvas,
            text = "${context.getString(R.string.age_at_measurement)}  " +
                context.getString(R.string.years_value, calendarAge),
            bounds = RectF(58f, 138f, 800f, 174f),
            size = 23f,
            color = 0xFF243A33.toInt(),
            maxLines = 1
        )
        // In Android's Layout, alignment is relative to paragraph direction. NORMAL for
        // right-to-left Arabic and OPPOSITE for left-to-right text both place this column against
        // the right edge.
        val headerTextAlignment = if (activeLocale.language == "ar") {
            Layout.Alignment.ALIGN_NORMAL
        } else {
            Layout.Alignment.ALIGN_OPPOSITE
        }
        drawParagraph(
            canvas = canvas,
            text = context.getString(R.string.app_name),
            bounds = RectF(830f, 31f, pageWidth - 58f, 66f),
            size = 21f,
            color = 0xFF243A33.toInt(),
            maxLines = 1,
            alignment = headerTextAlignment
        )
        drawParagraph(
            canvas = canvas,
            text = context.getString(R.string.brand_wellness_journal),
            bounds = RectF(830f, 64f, pageWidth - 58f, 86f),
            size = 13f,
            color = 0xFF86632C.toInt(),
            maxLines = 1,
            alignment = headerTextAlignment
        )
        drawParagraph(
            canvas = canvas,
            text = dateTime,
            bounds = RectF(830f, 90f, pageWidth - 58f, 124f),
            size = 21f,
            color = 0xFF243A33.toInt(),
            maxLines = 1,
            alignment = headerTextAlignment
        )
        // This may be null, for example for an older snapshot. The quality label below receives it
        // as is, and the method label falls back to the legacy text.
        val hrvAnalysis = ReportSnapshotCodec.decodeAnalysis(measurement.reportSnapshot)
        drawParagraph(
            canvas = canvas,
            text = "${hrvQualityLabel(context, hrvAnalysis)}: ${measurement.reliabilityPercent.roundToInt()}%",
            bounds = RectF(830f, 134f, pageWidth - 58f, 170f),
            size = 21f,
            color = 0xFF243A33.toInt(),
            maxLines = 1,
            alignment = headerTextAlignment
        )
        val methodLabel = hrvAnalysis
            ?.let { hrvMethodLabel(context, it) }
            ?: context.getString(R.string.hrv_legacy_method)
        // Up to two lines fit in this 40-unit-high band at size 12, just above the rule at 225.
        drawParagraph(
            canvas = canvas,
            text = "$methodLabel | ${context.getString(R.string.report_hybrid_note)}",
            bounds = RectF(58f, 179f, pageWidth - 58f, 219f),
            size = 12f,
            color = 0xFF68736E.toInt(),
            maxLines = 2
        )
        val rule = Paint().apply {
            color = 0xFF86632C.toInt()
            strokeWidth = 2f
        }
        canvas.drawLine(58f, 225f, pageWidth - 58f, 225f, rule)
    }

}
