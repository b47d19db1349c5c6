package com.nortatra.biomatrixscan.report

import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.text.Layout
import com.nortatra.biomatrixscan.R
import com.nortatra.biomatrixscan.signal.AuraFieldAnalyzer
import com.nortatra.biomatrixscan.signal.AuraFieldPhase
import com.nortatra.biomatrixscan.signal.CvrAnalyzer
import com.nortatra.biomatrixscan.signal.CvrStatus
import com.nortatra.biomatrixscan.signal.secondaryHrv
import com.nortatra.biomatrixscan.signal.secondaryMethod
import com.nortatra.biomatrixscan.signal.withRecordedHrv
import com.nortatra.biomatrixscan.ui.energyPyramidScreenBinCount
import java.util.Locale
import kotlin.math.abs

/**
 * A singleton, so the two typefaces below are shared by every export. The meridian wheel style
 * receives them as they are, including null.
 */
object SideBySideComparisonPdfExporter {
    private var regularTypeface: Typeface? = null
    private var boldTypeface: Typeface? = null

    private fun drawEnergySession(context: Context, canvas: Canvas, session: MeasurementReportPresentation, bounds: RectF) {
            val energyResources = session.analysis.energyResources
            // The column count comes from the same energyPyramidScreenBinCount function the ui
            // package uses.
            val energyPresentation = buildEnergyPyramidPresentation(
                samples = energyResources,
                balance = session.analysis.energyBalance,
                columns = energyPyramidScreenBinCount(energyResources),
                nortaTraModel = session.analysis.nortaTraModel
            )
            drawMetricGrid(
                canvas,
                listOf(
                    context.getString(R.string.energy_resources) to energyPresentation.resources.toString(),
                    context.getString(R.string.energy_balance) to String.format(Locale.US, "%.2f", energyPresentation.balance)
                ),
                RectF(bounds.left, bounds.top, bounds.right, bounds.top + 92f),
                2
            )
            // The figure fills the space between the metric grid (92 high plus a 20 gap) and the
            // summaries (92 high plus a 23 gap). A 500-high bounds leaves 500 - 112 - 115 = 273
            // for the figure.
            val energyFigureBounds = RectF(bounds.left + 8f, bounds.top + 112f, bounds.right - 8f, bounds.bottom - 115f)
            JournalPdfGraphics.energy(canvas, energyFigureBounds, energyPresentation, sharedStyle())
            val summaryGap = 14f
            // The two summaries share the width left after the 14 gap. A width of 300 gives each
            // (300 - 14) / 2 = 143.
            val summaryWidth = (bounds.width() - summaryGap) / 2f
            drawEnergySummary(
                canvas,
                context.getString(R.string.energy_accumulation_recovery),
                energyPresentation.accumulationTotal,
                0xFF1A5B4C.toInt(),
                RectF(bounds.left, bounds.bottom - 92f, bounds.left + summaryWidth, bounds.bottom)
            )
            // Anchored to the right edge, so the gap between the two summaries stays exactly 14.
            drawEnergySummary(
                canvas,
                context.getString(R.string.energy_expenditure_consumption),
                energyPresentation.expenditureTotal,
                0xFFBC5545.toInt(),
                RectF(bounds.right - summaryWidth, bounds.bottom - 92f, bounds.right, bounds.bottom)
            )
    }

    private fun drawMindSession(context: Context, canvas: Canvas, session: MeasurementReportPresentation, bounds: RectF) {
            val psychoemotionalPresentation = buildPsychoemotionalPortraitPresentation(
                session.analysis.core.psi,
                session.analysis.nortaTraModel
            )
            // The brain bitmap is decoded from resources on every call and is not cached here.
            val brain = BitmapFactory.decodeResource(context.resources, R.drawable.psycho_brain_v2)
            SharedReportPortraitRenderer.drawPsychoemotional(
                canvas = canvas,
                bounds = bounds,
                presentation = psychoemotionalPresentation,
                brainBitmap = brain
            )
    }

    private fun drawNervousSession(context: Context, canvas: Canvas, session: MeasurementReportPresentation, bounds: RectF) {
            // The spectrum stops 100 above the bottom and the score rows take the bottom 95, which
            // leaves a 5 gap between them.
            SharedReportChartRenderer.drawNervousSpectrum(
                canvas = canvas,
                bounds = RectF(bounds.left, bounds.top, bounds.right, bounds.bottom - 100f),
                presentation = buildNervousSpectrumChartPresentation(
                    session.analysis.nervousRhythms.map { it.value },
                    session.analysis.nortaTraModel
                ),
                style = sharedStyle()
            )
            drawScoreRows(
                context = context,
                canvas = canvas,
                scores = session.analysis.nervousRhythms,
                bounds = RectF(bounds.left, bounds.bottom - 95f, bounds.right, bounds.bottom),
                nervous = true
            )
    }

    private fun drawCvrSession(context: Context, canvas: Canvas, session: MeasurementReportPresentation, bounds: RectF) {
            // The CVR assessment is recomputed from the raw RR intervals on every export. It is
            // then passed through withRecordedHrv with the HRV value and method stored for the
            // session.
            val assessment = withRecordedHrv(
                assessment = CvrAnalyzer.analyze(
                    rrIntervalsMs = session.rrIntervalsMs,
                    classifications = session.rrClassifications,
                    calendarAge = session.calendarAge,
                    gender = session.gender
                ),
                recordedHrv = secondaryHrv(session.analysis, session.result),
                recordedMethod = secondaryMethod(session.analysis)
            )
            drawMetricGrid(
                canvas = canvas,
                metrics = buildList {
                    // The score is added only when non-null, so the grid holds four or five
                    // entries. With two columns, five entries leave the last row half filled.
                    assessment.score?.let { add(context.getString(R.string.circulation_regulation_score) to "$it%") }
                    // A missing RMSSD or SDNN shows as "-" so the entry and grid positions stay
                    // the same.
                    add("RMSSD" to (assessment.rmssdMs?.let { String.format(Locale.US, "%.1f ms", it) } ?: "-"))
                    add("SDNN" to (assessment.sdnnMs?.let { String.format(Locale.US, "%.1f ms", it) } ?: "-"))
                    // "%%" prints a literal percent sign and "%.0f" rounds, so 97.6 appears as
                    // "98%".
                    add(context.getString(R.string.valid_heartbeats) to String.format(Locale.US, "%.0f%%", assessment.validNnPercent))
                    add(context.getString(R.string.scan_confidence) to "${assessment.confidence}%")
                },
                bounds = RectF(bounds.left, bounds.top + 10f, bounds.right, bounds.top + 235f),
                columns = 2
            )
            // This when covers every CvrStatus, so a new status will not compile until it gets a
            // branch here. VALID and CALIBRATION_UNAVAILABLE draw no message.
            val statusMessage = when (assessment.status) {
                CvrStatus.INVALID_SIGNAL_QUALITY -> context.getString(R.string.cvr_signal_unreliable)
                CvrStatus.INSUFFICIENT_DATA -> context.getString(R.string.cvr_not_enough_data)
                CvrStatus.VALID, CvrStatus.CALIBRATION_UNAVAILABLE -> null
            }
            statusMessage?.let { message ->
                paragraph(
                    canvas = canvas,
                    text = message,
                    bounds = RectF(bounds.left, bounds.top + 260f, bounds.right, bounds.bottom),
                    size = 16f,
                    color = 0xFFDC5C5C.toInt(),
                    bold = true,
                    maxLines = 3
                )
            }
    }

    private fun drawAgeSession(context: Context, canvas: Canvas, session: MeasurementReportPresentation, bounds: RectF) {
        // Below 21 no chart is drawn. Two centered explanation paragraphs replace it, and the
        // return skips the chart and the delta line.
        if (session.calendarAge < 21) {
            paragraph(
                canvas = canvas,
                text = context.getString(R.string.biological_age_not_calculated),
                bounds = RectF(bounds.left + 24f, bounds.top + 85f, bounds.right - 24f, bounds.top + 140f),
                size = 23f,
                color = 0xFF86632C.toInt(),
                bold = true,
                maxLines = 2,
                alignment = Layout.Alignment.ALIGN_CENTER
            )
            paragraph(
                canvas = canvas,
                text = context.getString(R.string.biological_age_minimum_age),
                bounds = RectF(bounds.left + 45f, bounds.top + 175f, bounds.right - 45f, bounds.bottom - 50f),
                size = 16f,
                color = 0xFF243A33.toInt(),
                bold = false,
                maxLines = 6,
                alignment = Layout.Alignment.ALIGN_CENTER
            )
            return
        }
        val agePresentation = buildBiologicalAgeChartPresentation(
            chronologicalAge = session.calendarAge,
            biologicalAge = session.analysis.biologicalAge
        )
        JournalPdfGraphics.age(
            canvas = canvas,
            bounds = RectF(bounds.left, bounds.top, bounds.right, bounds.bottom - 70f),
            presentation = agePresentation,
            labels = BiologicalAgeChartLabels(
                chronologicalLabel = context.getString(R.string.age_at_measurement),
                biologicalLabel = context.getString(R.string.biological_age),
                chronologicalValue = ReportLocalePolicy.westernizeDigits(context.getString(R.string.years_value, session.calendarAge)),
                biologicalValue = ReportLocalePolicy.westernizeDigits(context.getString(R.string.years_value, session.analysis.biologicalAge)),
                xTicks = agePresentation.xTicks.map {
                    // Tick labels go through westernizeDigits like the two value labels, so every
                    // number on the chart uses the same digits.
                    ReportLocalePolicy.westernizeDigits(context.getString(R.string.age_axis_year_short, it))
                }
            ),
            style = sharedStyle()
        )
        // A positive delta means the biological age is above the calendar age. Calendar 40 and
        // biological 35 give -5, shown as 5 years younger in green. Zero is also green.
        val delta = session.analysis.biologicalAge - session.calendarAge
        paragraph(
            canvas = canvas,
            text = when {
                delta < 0 -> context.getString(R.string.years_younger, abs(delta))
                delta > 0 -> context.getString(R.string.years_older, delta)
                else -> context.getString(R.string.ages_aligned)
            },
            bounds = RectF(bounds.left, bounds.bottom - 55f, bounds.right, bounds.bottom),
            size = 17f,
            color = if (delta <= 0) 0xFF3F9854.toInt() else 0xFFDC5C5C.toInt(),
            bold = true,
            maxLines = 2,
            alignment = Layout.Alignment.ALIGN_CENTER
        )
    }

    private fun drawForecastSession(context: Context, canvas: Canvas, session: MeasurementReportPresentation, bounds: RectF) {
            // The forecast is built from the measurement time, not the export time, so the chart
            // stays anchored to the scan.
            JournalPdfGraphics.forecast(
                context = context,
                canvas = canvas,
                bounds = bounds,
                presentation = buildDailyForecastChartPresentation(
                    values = session.dailyForecastValues,
                    measuredAtEpochMs = session.measuredAtEpochMs
                ),
                scanLabel = context.getString(R.string.scan_time),
                style = sharedStyle()
            )
    }

    private fun drawAuraSession(context: Context, canvas: Canvas, session: MeasurementReportPresentation, bounds: RectF) {
            // Run with the FINAL phase. The result can be null, and the code below then falls back
            // to the static portrait and an empty color name.
            val auraInstrument = AuraFieldAnalyzer.analyze(
                rrIntervalsMs = session.rrIntervalsMs,
                classifications = session.rrClassifications,
                qualityPercent = session.transportQualityPercent,
                phase = AuraFieldPhase.FINAL,
                calendarAge = session.calendarAge
            )
            val fallbackPortrait = buildAuraPortraitPresentation(
                fsi = session.analysis.core.fsi,
                gender = session.gender,
                chakras = session.analysis.chakras
            )
            val portraitBounds = RectF(bounds.left, bounds.top, bounds.right, bounds.bottom - 92f)
            // Clamped to 0..100 before it feeds the gauge, its color and the aura renderer, so 130
            // becomes 100. The fallback portrait above still receives the unclamped value.
            val fsi = session.analysis.core.fsi.coerceIn(0, 100)
            // Without an analyzed aura field the static portrait is drawn instead.
            if (auraInstrument != null) {
                JournalAuraPdfRenderer.draw(
                    context = context,
                    canvas = canvas,
                    bounds = portraitBounds,
                    presentation = auraInstrument,
                    fsi = fsi,
                    chakras = session.analysis.chakras,
                    gender = session.gender
                )
            } else {
                SharedAuraPortraitRenderer.draw(
                    canvas = canvas,
                    bounds = portraitBounds,
                    presentation = fallbackPortrait
                )
            }
            drawSmallGauge(canvas, fsi, auraPercentageArgb(fsi), bounds.left + 48f, bounds.bottom - 45f, 27f)
            // The swatch color comes from the analyzer when present, otherwise from the fallback
            // palette, so the swatch is always drawn.
            val colorArgb = auraInstrument?.primaryColor?.argb ?: fallbackPortrait.palette.figureArgb
            // The fill is drawn first and the 1-wide outline second, with the same center and
            // radius, so the outline sits on top of the fill.
            canvas.drawCircle(bounds.left + 98f, bounds.bottom - 57f, 8f, Paint(Paint.ANTI_ALIAS_FLAG).apply { color = colorArgb })
            canvas.drawCircle(
                bounds.left + 98f,
                bounds.bottom - 57f,
                8f,
                stroke(0x55392B1E, 1f)
            )
            // Without an analyzer result there is no name, and the paragraph receives an empty
            // string.
            val colorName = auraInstrument?.primaryColor?.name?.let { localizedAuraColorName(context, it) }
            paragraph(
                canvas = canvas,
                text = colorName ?: "",
                bounds = RectF(bounds.left + 112f, bounds.bottom - 70f, bounds.right, bounds.bottom - 42f),
                size = 15f,
                color = 0xFF243A33.toInt(),
                bold = true,
                maxLines = 1
            )
            paragraph(
                canvas = canvas,
                text = auraInstrument?.primaryColor?.name?.let { localizedAuraColorMeaning(context, it) }.orEmpty(),
                bounds = RectF(bounds.left + 92f, bounds.bottom - 39f, bounds.right, bounds.bottom - 3f),
                size = 11f,
                color = 0xFF68736E.toInt(),
                maxLines = 2
            )
    }

    private fun drawChakraSession(context: Context, canvas: Canvas, session: MeasurementReportPresentation, bounds: RectF) {
            // The chakra art takes the top 68% of the height, so 400 gives 272. The score rows
            // start 8 below it.
            val chakraArt = RectF(bounds.left, bounds.top, bounds.right, bounds.top + bounds.height() * 0.68f)
            SharedEasternReportRenderer.drawChakraArt(
                canvas = canvas,
                bounds = chakraArt,
                presentation = buildChakraMapPresentation(session.analysis.chakras),
                gender = session.gender
            )
            drawScoreRows(
                context = context,
                canvas = canvas,
                scores = session.analysis.chakras,
                bounds = RectF(bounds.left, chakraArt.bottom + 8f, bounds.right, bounds.bottom),
                nervous = false
            )
    }

    private fun drawMeridianWheel(context: Context, canvas: Canvas, session: MeasurementReportPresentation, bounds: RectF) {
            SharedEasternReportRenderer.drawMeridianWheel(
                canvas = canvas,
                bounds = bounds,
                presentation = buildMeridianWheelPresentation(session.analysis.meridians, session.analysis.elements),
                wheelLabels = listOf(
                    context.getString(R.string.element_wood),
                    context.getString(R.string.element_metal),
                    context.getString(R.string.element_earth),
                    context.getString(R.string.element_fire),
                    context.getString(R.string.element_water)
                ),
                activeMeridianIndex = activeMeridianIndexAt(session.measuredAtEpochMs),
                style = SharedEasternNativeStyle(regularTypeface, boldTypeface, 1.1f)
            )
    }

}
