/*
 * Turns an analysis and its result into localized text for the HRV part of a report: a method
 * label, a quality label, an explanatory note and label–value metric rows. Which wording is picked
 * depends on whether nortaTraModel or hrvMethod is present on the analysis, with a legacy string
 * when neither is. Numbers are formatted with Locale.US, so the decimal separator is a point on
 * every device. The functions keep no state and can be called in any order.
 */
package com.nortatra.biomatrixscan.report

import android.content.Context
import com.nortatra.biomatrixscan.R
import com.nortatra.biomatrixscan.signal.ReportAnalysis
import com.nortatra.biomatrixscan.signal.secondaryHrv
import java.util.Locale

/**
 * Prefers the nortaTraModel version, then the hrvMethod version, else the legacy resource
 * string.
 */
fun hrvMethodLabel(context: Context, analysis: ReportAnalysis): String =
    analysis.nortaTraModel?.version
        ?: analysis.hrvMethod?.version
        ?: context.getString(R.string.hrv_legacy_method)

/**
 * A null analysis, or one without hrvMethod, gets the reliability label; only an analysis with
 * hrvMethod gets the recording quality label.
 */
fun hrvQualityLabel(context: Context, analysis: ReportAnalysis?): String =
    context.getString(
        if (analysis?.hrvMethod == null) R.string.reliability
        else R.string.recording_quality
    )

/**
 * nortaTraModel takes precedence over hrvMethod; with neither, the legacy note is returned.
 */
fun hrvMethodNote(context: Context, presentation: MeasurementReportPresentation): String =
    if (presentation.analysis.nortaTraModel != null) {
        // The SDNN and RMSSD in this note come from secondaryHrv, not from presentation.result, so
        // they can differ from the values in the metric rows.
        val result = presentation.analysis.secondaryHrv(presentation.result)
        context.getString(
            R.string.hrv_pc_method_details,
            "%.1f".format(Locale.US, result.sdnnMs),
            "%.1f".format(Locale.US, result.rmssdMs)
        )
    } else presentation.analysis.hrvMethod?.let { method ->
        context.getString(
            R.string.hrv_method_details,
            method.version, presentation.result.acceptedRr,
            method.adjacentPairCount,
            "%.1f".format(Locale.US, method.spectrumDurationSeconds)
        ) + "\n" + context.getString(
            if (method.spectrumAvailable) R.string.hrv_spectrum_caution
            else R.string.hrv_spectrum_unavailable
        )
    } ?: context.getString(R.string.hrv_legacy_note)

/**
 * Returns ten rows in a fixed order. With no hrvMethod, the spectral powers carry no unit, and the
 * availability flags below default to showing every value.
 */
fun hrvMetricRows(context: Context, presentation: MeasurementReportPresentation):
        List<Pair<String, String>> {
    val result = presentation.result
    val method = presentation.analysis.hrvMethod
    // A null method gives null != false, which is true, so legacy analyses still show VLF, LF, HF
    // and LF/HF.
    val spectralAvailable = method?.spectrumAvailable != false
    // An adjacentPairCount of 0 hides RMSSD and pNN50. A null count or method leaves them shown.
    val rrEvidenceAvailable = method?.adjacentPairCount?.let { it > 0 } != false
    // LF/HF is shown only when hfPower is above 1e-12, so a ratio over a near-zero HF power
    // becomes a dash.
    return listOf(
        context.getString(R.string.heart_rate) to formatMetric(result.heartRateBpm, " bpm"),
        context.getString(R.string.mean_rr) to formatMetric(result.meanRrMs, " ms"),
        context.getString(R.string.sdnn) to formatMetric(result.sdnnMs, " ms"),
        context.getString(R.string.rmssd) to formatMetric(
            result.rmssdMs, " ms", rrEvidenceAvailable
        ),
        context.getString(R.string.pnn50) to formatMetric(
            result.pnn50Percent, "%", rrEvidenceAvailable
        ),
        hrvQualityLabel(context, presentation.analysis) to
            formatMetric(result.reliabilityPercent, "%"),
        "VLF" to formatMetric(result.vlfPower, if (method == null) "" else " ms²", spectralAvailable),
        "LF" to formatMetric(result.lfPower, if (method == null) "" else " ms²", spectralAvailable),
        "HF" to formatMetric(result.hfPower, if (method != null) " ms²" else "", spectralAvailable),
        "LF/HF" to if (spectralAvailable && result.hfPower > 1e-12)
            "%.2f".format(Locale.US, result.lfHfRatio) else "—"
    )
}

/**
 * Hidden, NaN or infinite values become "—". Otherwise one decimal plus the unit, e.g. 72.36 with
 * " ms" gives "72.4 ms".
 */
private fun formatMetric(
    value: Double,
    unit: String = "",
    showValue: Boolean = true
): String = if (!showValue || !value.isFinite()) "—" else "%.1f%s".format(Locale.US, value, unit)
