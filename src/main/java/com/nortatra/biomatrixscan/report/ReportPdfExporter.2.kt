package com.nortatra.biomatrixscan.report

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.graphics.pdf.PdfDocument
import com.nortatra.biomatrixscan.R
import com.nortatra.biomatrixscan.data.local.MeasurementEntity
import com.nortatra.biomatrixscan.data.local.UserEntity
import com.nortatra.biomatrixscan.signal.AuraFieldAnalyzer
import com.nortatra.biomatrixscan.signal.AuraFieldPhase
import com.nortatra.biomatrixscan.signal.NamedScore
import com.nortatra.biomatrixscan.signal.ReportAnalysis
import com.nortatra.biomatrixscan.signal.meridianActivityProfile
import java.util.Locale
import kotlin.math.roundToInt

// Each page builder draws its sections on a canvas, then closes the page.
object ReportPdfExporter {

    private val Margin = 58f

    private val Ink = -14403021

    private val Muted = -9931922

    /**
     * These stay null until assigned and are passed as they are to the shared chart style.
     */
    private var regularTypeface: Typeface? = null

    private var boldTypeface: Typeface? = null

    /**
     * This is set by startPage and read by finishPage, so only one page can be open at a time.
     */
    private var currentPage: PdfDocument.Page? = null

    private fun drawEnergyPage(
        c: Context,
        document: PdfDocument,
        user: UserEntity,
        measurement: MeasurementEntity,
        presentation: MeasurementReportPresentation
    ) {
        // The page number passed here and to drawFooter must stay the same. Each builder repeats
        // it in both places.
        val canvas = startPage(c, document, user, measurement, 4)
        sectionTitle(canvas, c.getString(R.string.neurodynamic_matrix), 285f, right = 575f)
        drawMatrix(
            canvas = canvas,
            analysis = presentation.analysis,
            bounds = RectF(Margin, 320f, 555f, 760f)
        )
        val neurodynamicLegendTop = 825f
        drawScoreList(
            c = c,
            canvas = canvas,
            scores = presentation.analysis.neurodynamic,
            x = 78f,
            top = neurodynamicLegendTop,
            rowHeight = 70f
        )
        drawParagraph(
            canvas = canvas,
            text = c.getString(R.string.report_neurodynamic_help),
            bounds = RectF(Margin, 1020f, 575f, 1260f),
            textSize = 17f,
            color = Ink,
            maxLines = 8
        )

        sectionTitle(canvas, c.getString(R.string.energy_pyramid), 285f, 650f)
        drawPyramid(
            canvas = canvas,
            resources = presentation.analysis.energyResources,
            balance = presentation.analysis.energyBalance,
            bounds = RectF(650f, 335f, 1182f, 760f),
            model = presentation.analysis.nortaTraModel
        )
        // This uses the same three inputs passed to drawPyramid, so the figures below match the
        // drawn pyramid.
        val energyPresentation = buildEnergyPyramidPresentation(
            resources = presentation.analysis.energyResources,
            balance = presentation.analysis.energyBalance,
            model = presentation.analysis.nortaTraModel
        )
        drawCompactMetric(
            canvas,
            c.getString(R.string.energy_resources),
            "${energyPresentation.resources}",
            RectF(650f, 790f, 895f, 885f)
        )
        drawCompactMetric(
            canvas,
            c.getString(R.string.energy_balance),
            "%.2f".format(Locale.US, energyPresentation.balance),
            RectF(920f, 790f, 1182f, 885f)
        )
        drawCompactMetric(
            canvas,
            c.getString(R.string.energy_accumulation_recovery),
            "${energyPresentation.accumulationTotal}",
            RectF(650f, 905f, 895f, 1000f)
        )
        drawCompactMetric(
            canvas,
            c.getString(R.string.energy_expenditure_consumption),
            "${energyPresentation.expenditureTotal}",
            RectF(920f, 905f, 1182f, 1000f)
        )
        drawParagraph(
            canvas = canvas,
            text = c.getString(R.string.report_energy_help),
            bounds = RectF(650f, 1020f, 1182f, 1310f),
            textSize = 17f,
            color = Ink,
            maxLines = 9
        )
        drawEducationalNote(c, canvas, 1410f)
        drawFooter(c, canvas, 4)
        // currentPage is the one shared slot that startPage fills, so it must be finished here
        // before the next page builder calls startPage. PdfDocument also rejects starting a page
        // while another is still open. The same holds for every page builder below.
        document.finishPage(currentPage!!)
    }

    private fun drawFunctionalPortraitsPage(
        c: Context,
        document: PdfDocument,
        user: UserEntity,
        measurement: MeasurementEntity,
        presentation: MeasurementReportPresentation
    ) {
        val canvas = startPage(c, document, user, measurement, 5)
        sectionTitle(canvas, c.getString(R.string.mind_and_emotions), 280f, right = 555f)
        // The Context is required so that R.string entries can be resolved into the device
        // language.
        drawBrainMap(c, canvas, presentation.analysis.core.psi, RectF(58f, 315f, 555f, 675f), presentation.analysis.nortaTraModel)
        drawParagraph(canvas, c.getString(R.string.report_psycho_map_help), RectF(Margin, 690f, 555f, 800f), 15f, Ink, maxLines = 5)

        sectionTitle(canvas, c.getString(R.string.nervous_system_patterns), 280f, 650f)
        drawNervousSpectrum(canvas, presentation.analysis.nervousRhythms, RectF(650f, 315f, 1182f, 620f), presentation.analysis.nortaTraModel)
        drawNervousScoreList(c, canvas, presentation.analysis.nervousRhythms, RectF(670f, 640f, 1182f, 750f))
        drawParagraph(canvas, c.getString(R.string.report_nervous_spectrum_help), RectF(650f, 760f, 1182f, 820f), 13f, Ink, maxLines = 3)

        sectionTitle(canvas, c.getString(R.string.circulation_regulation), 885f)
        drawCirculationRegulation(
            c = c,
            canvas = canvas,
            presentation = presentation,
            bounds = RectF(58f, 920f, 1182f, 1125f)
        )
        drawEducationalNote(c, canvas, 1250f)
        drawFooter(c, canvas, 5)
        document.finishPage(currentPage!!)
    }

    private fun drawAgeForecastPage(
        c: Context,
        document: PdfDocument,
        user: UserEntity,
        measurement: MeasurementEntity,
        presentation: MeasurementReportPresentation
    ) {
        val canvas = startPage(c, document, user, measurement, 6)
        sectionTitle(canvas, c.getString(R.string.biological_age), 285f)
        // Below 21 the curve, the comparison and its help text are all replaced by a single notice
        // spanning both columns.
        if (presentation.calendarAge < 21) {
            drawBiologicalAgeUnavailable(c, canvas, RectF(Margin, 330f, 1182f, 750f))
        } else {
            drawAgeCurve(
                canvas = canvas,
                context = c,
                calendarAge = presentation.calendarAge,
                biologicalAge = presentation.analysis.biologicalAge,
                bounds = RectF(Margin, 330f, 765f, 750f)
            )
            drawAgeComparison(
                canvas = canvas,
                context = c,
                calendarAge = presentation.calendarAge,
                biologicalAge = presentation.analysis.biologicalAge,
                x = 805f,
                y = 430f
            )
            drawParagraph(
                canvas = canvas,
                text = c.getString(R.string.report_biological_age_help),
                bounds = RectF(805f, 575f, 1182f, 760f),
                textSize = 17f,
                color = Ink,
                maxLines = 7
            )
        }

        // Shared by the title, the chart and the description, so moving the forecast block only
        // needs this value changed.
        val forecastTop = 850f
        sectionTitle(canvas, c.getString(R.string.daily_forecast), forecastTop)
        drawDailyForecast(
            c = c,
            canvas = canvas,
            values = presentation.dailyForecastValues,
            generatedAtMillis = presentation.measuredAtEpochMs,
            bounds = RectF(Margin, forecastTop + 35f, 800f, 1420f)
        )
        drawParagraph(
            canvas = canvas,
            text = c.getString(R.string.daily_forecast_description),
            bounds = RectF(835f, forecastTop + 60f, 1182f, 1170f),
            textSize = 18f,
            color = Ink,
            maxLines = 9
        )
        drawEducationalNote(c, canvas, 1455f)
        drawFooter(c, canvas, 6)
        document.finishPage(currentPage!!)
    }

    private fun drawAuraChakraPage(
        c: Context,
        document: PdfDocument,
        user: UserEntity,
        measurement: MeasurementEntity,
        presentation: MeasurementReportPresentation
    ) {
        val canvas = startPage(c, document, user, measurement, 7)
        sectionTitle(canvas, c.getString(R.string.aura_and_chakras), 285f)
        sectionTitle(canvas, c.getString(R.string.aura_field), 345f)
        // The FINAL phase and calendar age are applied here. Colour and meaning are taken from
        // this result, while the aura drawing receives it as well.
        val aura = AuraFieldAnalyzer.analyze(
            rrIntervalsMs = presentation.rrIntervalsMs,
            rrClassifications = presentation.rrClassifications,
            signalQualityPercent = presentation.transportQualityPercent,
            phase = AuraFieldPhase.FINAL,
            ageYears = presentation.calendarAge
        )
        drawAura(c, canvas, presentation.analysis.core.fsi, user.gender, presentation.analysis.chakras,
            RectF(Margin, 385f, 610f, 920f), aura)

        // The colour is taken from the raw fsi, while the gauge value is clamped to 0..100. A
        // score outside that range therefore keeps its own colour but pins the needle at an end.
        val sharedFunctionalColor = auraPercentageArgb(presentation.analysis.core.fsi)
        drawGauge(
            canvas,
            c.getString(R.string.aura_functional_state_index),
            presentation.analysis.core.fsi.coerceIn(0, 100),
            870f,
            390f,
            92f,
            sharedFunctionalColor
        )
        // Inside this block the name presentation means the aura result, not the report
        // presentation. When analyze returns null, the colour swatch, name and meaning are left
        // out and the rest of the page still draws.
        aura?.let { presentation ->
            canvas.drawCircle(720f, 665f, 11f, Paint(Paint.ANTI_ALIAS_FLAG).apply { color = presentation.primaryColor.argb })
            canvas.drawCircle(720f, 665f, 11f, stroke(1429809950, 1.2f))
            drawParagraph(canvas, localizedAuraColorName(c, presentation.primaryColor.name), RectF(744f, 646f, 1182f, 690f), 22f, Ink, true, 1)
            drawParagraph(canvas, localizedAuraColorMeaning(c, presentation.primaryColor.name), RectF(720f, 700f, 1182f, 805f), 16f, Muted, maxLines = 4)
        }

        sectionTitle(canvas, c.getString(R.string.chakra_activity_map), 1000f)
        drawChakrasWithDescriptions(c, canvas, presentation.analysis.chakras, user.gender,
            RectF(Margin, 1025f, 1182f, 1655f))
        drawFooter(c, canvas, 7)
        document.finishPage(currentPage!!)
    }

    private fun drawEasternPage(
        c: Context,
        document: PdfDocument,
        user: UserEntity,
        measurement: MeasurementEntity,
        presentation: MeasurementReportPresentation
    ) {
        val canvas = startPage(c, document, user, measurement, 8)
        val localizedMeridians = presentation.analysis.meridians.map { score ->
            score.copy(name = localizedMeridianName(c, score.name))
        }
        sectionTitle(canvas, c.getString(R.string.meridian_chart), 285f)
        drawParagraph(
            canvas = canvas,
            text = c.getString(R.string.meridian_documented_scale),
            bounds = RectF(Margin, 320f, 1182f, 365f),
            textSize = 17f,
            color = -7970004,
            maxLines = 2
        )
        JournalPdfGraphics.meridians(
            context = c,
            canvas = canvas,
            bounds = RectF(Margin, 385f, 1182f, 1265f),
            profile = presentation.analysis.meridianActivityProfile(),
            meridianNames = localizedMeridians.map(NamedScore::name),
            activeClockIndex = activeMeridianIndexAt(presentation.measuredAtEpochMs),
            style = SharedReportChartNativeStyle(regularTypeface, boldTypeface),
            activeDotCount = 3
        )
        sectionTitle(canvas, c.getString(R.string.five_elements), 1315f)
        // The wheel is built from the unlocalized meridians so its element keys stay in English.
        // The localized copy above only supplies the chart labels.
        val localizedWheel = buildMeridianWheelPresentation(
            meridians = presentation.analysis.meridians,
            elements = presentation.analysis.elements
        ).elementValues
        // These English names are lookup keys, not labels. They are uppercased with Locale.US
        // because a Turkish locale would turn "Fire" into "FİRE" and miss the key. getValue throws
        // if the wheel lacks any of the five.
        listOf("Wood", "Metal", "Earth", "Fire", "Water").forEachIndexed { index, name ->
            val x = index * 227.2f + Margin
            drawCompactMetric(
                canvas,
                localizedElementName(c, name),
                "${localizedWheel.getValue(name.uppercase(Locale.US))}%",
                RectF(x, 1350f, 215.2f + x, 1450f)
            )
        }
        drawParagraph(
            canvas = canvas,
            text = c.getString(R.string.wellness_meridian_help),
            bounds = RectF(Margin, 1485f, 1182f, 1620f),
            textSize = 16f,
            color = Ink,
            maxLines = 6
        )
        drawFooter(c, canvas, 8)
        document.finishPage(currentPage!!)
    }

    private fun drawHeartPage(
        context: Context,
        document: PdfDocument,
        user: UserEntity,
        measurement: MeasurementEntity,
        rr: List<Int>,
        analysis: ReportAnalysis
    ) {
        val canvas = startPage(context, document, user, measurement, 1)
        drawEcg(context, canvas, measurement, RectF(Margin, 258f, 1182f, 500f))
        sectionTitle(canvas, "Rhythmogram", 548f)
        drawRhythmogram(canvas, rr, RectF(Margin, 570f, 1182f, 730f))
        drawValue(canvas, "Total R-R", measurement.totalRr.toString(), 930f, 545f)
        drawValue(canvas, "Calculated R-R", measurement.acceptedRr.toString(), 930f, 590f)

        sectionTitle(canvas, "Histogram R-R intervals", 780f)
        drawHistogram(context, canvas, rr, measurement.tensionIndex,
            RectF(Margin, 802f, 555f, 1020f))
        sectionTitle(canvas, "Scatterogram", 780f, columnX = 670f)
        drawScatter(context, canvas, rr, measurement.vegetativeHeartRhythmIndex, RectF(670f, 802f, 1182f, 1020f))

        sectionTitle(canvas, "Spectrum diagram", 1080f)
        drawSpectrum(
            canvas = canvas,
            values = analysis.frequencyPercent,
            totalPower = measurement.totalPower,
            totalPowerLabel = context.getString(R.string.total_power),
            bounds = RectF(Margin, 1105f, 480f, 1390f)
        )
        drawValue(canvas, "Total power", measurement.totalPower.roundToInt().toString(), 390f, 1110f)
        // Rows start at 1160 and step 48 beneath the total power row at 1110, which leaves room
        // for about five bands before the gauges at 1445.
        analysis.frequencyPercent.forEachIndexed { index, score ->
            drawValue(canvas, score.name, "${score.value}%", 390f, 1160f + index * 48f)
        }
        // Five gauges on a 230 step sit at x = 85, 315, 545, 775 and 1005.
        listOf(
            "Vegetative regulation" to analysis.core.vri,
            "Neurohumoral regulation" to analysis.core.nri,
            "Functional state" to analysis.core.fsi,
            "Psychoemotional state" to analysis.core.psi,
            "Adaptation" to analysis.core.api
        ).forEachIndexed { index, (name, value) ->
            drawGauge(canvas, name, value, 85f + index * 230f, 1445f)
        }

        drawFooter(canvas, 1)
        document.finishPage(currentPage!!)
    }

}
