/*
 * Builds the data model for a before/after comparison of two saved measurements. It orders the
 * measurements, checks that they are distinct and belong to one user, and pairs each metric's two
 * values into a ComparisonMetricPresentation with its own chart scale. A scale is either a fixed
 * lower..upper pair or is derived by sharedComparisonScale from both values and reference limits,
 * so the two bars of a metric always share one axis. Named score lists are merged by name through
 * pairComparisonScores. The rhythm chart gets one scale across the RR intervals of both
 * measurements.
 */
package com.nortatra.biomatrixscan.report

import com.nortatra.biomatrixscan.data.local.MeasurementEntity
import com.nortatra.biomatrixscan.data.local.UserEntity
import com.nortatra.biomatrixscan.signal.NamedScore
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min

const val COMPARISON_REPORT_PAGE_COUNT = 12

/**
 * Produces a proportionate scale pair shared by two chart series.
 *
 * The result never depends on measurement order, only on the combined set of
 * displayed values together with explicit reference limits. When [includeZero]
 * is set, zero is always kept inside the range so the chart retains a visible baseline.
 */
fun sharedComparisonScale(
    values: Iterable<Double>,
    includeZero: Boolean,
    referenceMinimum: Double? = null,
    referenceMaximum: Double? = null,
    paddingFraction: Double = 0.08,
): ComparisonChartScale {
    // NaN and infinite values are dropped so that the minimum and maximum below stay finite.
    val finiteValues = values.filter(Double::isFinite)
    // With no finite values, the range falls back to the reference limits, and then to 0..1.
    var minimum = finiteValues.minOrNull() ?: referenceMinimum ?: 0.0
    var maximum = finiteValues.maxOrNull() ?: referenceMaximum ?: 1.0
    // Reference limits can only widen the range, never narrow it. For example, values 70 and 80
    // with referenceMaximum 140 give a maximum of 140, while a value of 150 would stay the
    // maximum.
    referenceMinimum?.takeIf(Double::isFinite)?.let { minimum = min(minimum, it) }
    referenceMaximum?.takeIf(Double::isFinite)?.let { maximum = max(maximum, it) }

    // This makes sure zero lies inside the range. For example, values 20 and 30 become 0..30.
    if (includeZero) {
        minimum = min(0.0, minimum)
        maximum = max(0.0, maximum)
    }

    // Handles an empty span, which happens when all values are equal. It opens the span by 10% of
    // the magnitude, but by at least 1. For example, 50 and 50 give 45..55, and 0 and 0 give
    // -1..1.
    if (maximum <= minimum) {
        val epsilon = max(abs(maximum) * 0.1, 1.0)
        minimum = maximum - epsilon
        maximum += epsilon
    }

    // Padding is a fraction of the final span. A negative paddingFraction is treated as no
    // padding.
    val padding = (maximum - minimum) * paddingFraction.coerceAtLeast(0.0)
    // When zero is included and the range does not go below zero, the lower edge stays at zero so
    // the baseline sits on the axis. Otherwise the lower edge is padded downward like the upper
    // edge. Example: values 70 and 80, includeZero, references 0 and 140, and fraction 0.06 give
    // 0..148.4.
    if (!includeZero || minimum < 0.0) minimum -= padding
    if (includeZero && minimum > 0.0) minimum = 0.0
    maximum += padding
    return ComparisonChartScale(minimum, maximum)
}

/**
 * Pairs two named-score lists into one row per name.
 */
fun pairComparisonScores(
    before: List<NamedScore>,
    after: List<NamedScore>,
): List<ComparisonNamedScorePresentation> {
    // The LinkedHashSet removes duplicate names but keeps first-seen order. Names from before come
    // first, then names that appear only in after.
    val names = LinkedHashSet<String>()
    before.forEach { names += it.name }
    after.forEach { names += it.name }
    // A name missing from one side gets 0 on that side. If a list repeats a name, only its first
    // entry is used.
    return names.map { name ->
        ComparisonNamedScorePresentation(
            name = name,
            before = before.firstOrNull { it.name == name }?.value ?: 0,
            after = after.firstOrNull { it.name == name }?.value ?: 0,
        )
    }
}

/**
 * Entry point for stored entities. It converts both measurements to presentations and then defers
 * to the overload below, which runs all the other checks.
 */
fun buildComparisonReportPresentation(
    user: UserEntity,
    first: MeasurementEntity,
    second: MeasurementEntity,
): ComparisonReportPresentation {
    val chronology = normalizeComparisonMeasurements(first, second)
    // Only the before measurement is compared with user here. The delegated overload then requires
    // both presentations to share a userId.
    require(chronology.before.userId == user.id) {
        "Comparison measurements must belong to the selected user"
    }
    return buildComparisonReportPresentation(
        before = MeasurementReportPresentation.fromSaved(user, chronology.before),
        after = MeasurementReportPresentation.fromSaved(user, chronology.after),
    )
}

/**
 * Precondition failures throw IllegalArgumentException. Equal timestamps pass the chronology
 * check, but the two measurements must have different, non-null measurement ids.
 */
fun buildComparisonReportPresentation(
    before: MeasurementReportPresentation,
    after: MeasurementReportPresentation,
): ComparisonReportPresentation {
    require(before.userId == after.userId) {
        "Comparison presentations must belong to the same user"
    }
    require(
        before.measurementId != null &&
            after.measurementId != null &&
            before.measurementId != after.measurementId,
    ) { "Comparison presentations must represent distinct saved measurements" }
    require(before.measuredAtEpochMs <= after.measuredAtEpochMs) {
        "Comparison presentations must be chronological"
    }

    val beforeResult = before.result
    val afterResult = after.result
    val beforeCore = before.analysis.core
    val afterCore = after.analysis.core
    // RR intervals of both measurements are pooled, so both rhythm plots are drawn on one axis.
    val rrValues = (before.rrIntervalsMs + after.rrIntervalsMs).map { it.toDouble() }

    // Uses lower..upper exactly as the scale, with no padding. The scale does not depend on the
    // two values.
    fun fixed(
        key: ComparisonMetricKey,
        leftValue: Number,
        rightValue: Number,
        lower: Double,
        upper: Double,
    ) = ComparisonMetricPresentation(
        key = key,
        before = leftValue.toDouble(),
        after = rightValue.toDouble(),
        scale = ComparisonChartScale(lower, upper),
    )

    // Derives the scale from both values with 6% padding. Zero is forced into the range only when
    // lower is exactly 0.0, which is also the default. With no upper limit, the top of the scale
    // is the larger value plus padding. For example, mean RR values of 800 and 900 give 0..954. A
    // given upper only raises the top, so values above it still fit.
    fun dynamic(
        key: ComparisonMetricKey,
        leftValue: Number,
        rightValue: Number,
        lower: Double? = 0.0,
        upper: Double? = null,
    ) = ComparisonMetricPresentation(
        key = key,
        before = leftValue.toDouble(),
        after = rightValue.toDouble(),
        scale = sharedComparisonScale(
            values = listOf(leftValue.toDouble(), rightValue.toDouble()),
            includeZero = lower == 0.0,
            referenceMinimum = lower,
            referenceMaximum = upper,
            paddingFraction = 0.06,
        ),
    )

    // With no RR intervals at all, the rhythm scale falls back to 600..1200. The 8% padding on
    // both sides then gives 552..1248. For calendar and biological age, the upper limit is the
    // larger age rounded up to a multiple of ten. For example, ages 43 and 44 give 50, and padding
    // then makes the scale 0..53. Frequency shares are looked up by name in frequencyPercent, and
    // a missing band becomes 0. The remaining sections pair their score lists by name.
    return ComparisonReportPresentation(
        before = before,
        after = after,
        rhythmScale = sharedComparisonScale(
            values = rrValues,
            includeZero = false,
            referenceMinimum = if (rrValues.isEmpty()) 600.0 else null,
            referenceMaximum = if (rrValues.isEmpty()) 1_200.0 else null,
            paddingFraction = 0.08,
        ),
        metadata = listOf(
            dynamic(
                ComparisonMetricKey.HeartRate,
                beforeResult.heartRateBpm,
                afterResult.heartRateBpm,
                lower = 0.0,
                upper = 140.0,
            ),
            fixed(
                ComparisonMetricKey.Reliability,
                beforeResult.reliabilityPercent,
                afterResult.reliabilityPercent,
                0.0,
                100.0,
            ),
            dynamic(
                ComparisonMetricKey.TotalIntervals,
                beforeResult.totalRr,
                afterResult.totalRr,
                lower = 0.0,
                upper = 300.0,
            ),
            dynamic(
                ComparisonMetricKey.AcceptedIntervals,
                beforeResult.acceptedRr,
                afterResult.acceptedRr,
                lower = 0.0,
                upper = 299.0,
            ),
        ),
        core = listOf(
            fixed(ComparisonMetricKey.VegetativeRegulation, beforeCore.vri, afterCore.vri, 0.0, 100.0),
            fixed(ComparisonMetricKey.NeurohumoralRegulation, beforeCore.nri, afterCore.nri, 0.0, 100.0),
            fixed(ComparisonMetricKey.FunctionalState, beforeCore.fsi, afterCore.fsi, 0.0, 100.0),
            fixed(ComparisonMetricKey.PsychoemotionalState, beforeCore.psi, afterCore.psi, 0.0, 100.0),
            fixed(ComparisonMetricKey.Adaptation, beforeCore.api, afterCore.api, 0.0, 100.0),
        ),
        hrv = listOf(
            dynamic(ComparisonMetricKey.MeanRr, beforeResult.meanRrMs, afterResult.meanRrMs),
            dynamic(ComparisonMetricKey.MinimumRr, beforeResult.minRrMs, afterResult.minRrMs),
            dynamic(ComparisonMetricKey.MaximumRr, beforeResult.maxRrMs, afterResult.maxRrMs),
            dynamic(ComparisonMetricKey.Sdnn, beforeResult.sdnnMs, afterResult.sdnnMs),
            dynamic(ComparisonMetricKey.Rmssd, beforeResult.rmssdMs, afterResult.rmssdMs),
            dynamic(ComparisonMetricKey.Pnn50, beforeResult.pnn50Percent, afterResult.pnn50Percent, 0.0, 100.0),
            dynamic(ComparisonMetricKey.TensionIndex, beforeResult.tensionIndex, afterResult.tensionIndex, 0.0, 100.0),
            dynamic(
                ComparisonMetricKey.VegetativeBalance,
                beforeResult.vegetativeBalanceIndex,
                afterResult.vegetativeBalanceIndex,
                lower = 0.0,
                upper = 145.0,
            ),
            dynamic(
                ComparisonMetricKey.VegetativeRhythm,
                beforeResult.vegetativeHeartRhythmIndex,
                afterResult.vegetativeHeartRhythmIndex,
                lower = 0.0,
                upper = 0.6,
            ),
            dynamic(
                ComparisonMetricKey.RegulationAdequacy,
                beforeResult.regulationAdequacyIndicator,
                afterResult.regulationAdequacyIndicator,
            ),
            dynamic(ComparisonMetricKey.TotalPower, beforeResult.totalPower, afterResult.totalPower),
            dynamic(ComparisonMetricKey.LfHfRatio, beforeResult.lfHfRatio, afterResult.lfHfRatio),
        ),
        frequency = listOf(
            fixed(
                ComparisonMetricKey.Vlf,
                namedScore(before.analysis.frequencyPercent, "VLF"),
                namedScore(after.analysis.frequencyPercent, "VLF"),
                0.0,
                100.0,
            ),
            fixed(
                ComparisonMetricKey.Lf,
                namedScore(before.analysis.frequencyPercent, "LF"),
                namedScore(after.analysis.frequencyPercent, "LF"),
                0.0,
                100.0,
            ),
            fixed(
                ComparisonMetricKey.Hf,
                namedScore(before.analysis.frequencyPercent, "HF"),
                namedScore(after.analysis.frequencyPercent, "HF"),
                0.0,
                100.0,
            ),
        ),
        functional = listOf(
            dynamic(
                ComparisonMetricKey.EnergyResources,
                before.analysis.energyResources,
                after.analysis.energyResources,
                lower = 0.0,
                upper = 600.0,
            ),
            dynamic(
                ComparisonMetricKey.EnergyBalance,
                before.analysis.energyBalance,
                after.analysis.energyBalance,
                lower = 0.0,
                upper = 2.5,
            ),
            dynamic(
                ComparisonMetricKey.CalendarAge,
                before.calendarAge.toDouble(),
                after.calendarAge.toDouble(),
                lower = 0.0,
                upper = ceil(max(before.calendarAge, after.calendarAge).toDouble() / 10.0) * 10.0,
            ),
            dynamic(
                ComparisonMetricKey.BiologicalAge,
                before.analysis.biologicalAge.toDouble(),
                after.analysis.biologicalAge.toDouble(),
                lower = 0.0,
                upper = ceil(
                    max(before.analysis.biologicalAge, after.analysis.biologicalAge).toDouble() / 10.0,
                ) * 10.0,
            ),
        ),
        neurodynamic = pairComparisonScores(
            before.analysis.neurodynamic,
            after.analysis.neurodynamic,
        ),
        nervousRhythms = pairComparisonScores(
            before.analysis.nervousRhythms,
            after.analysis.nervousRhythms,
        ),
        chakras = pairComparisonScores(before.analysis.chakras, after.analysis.chakras),
        meridians = pairComparisonScores(before.analysis.meridians, after.analysis.meridians),
    )
}

/** Value of the first score with the given name, or 0 when there is none. */
private fun namedScore(scores: List<NamedScore>, name: String): Int =
    scores.firstOrNull { it.name == name }?.value ?: 0
