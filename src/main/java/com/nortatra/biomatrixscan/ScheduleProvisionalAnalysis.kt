/*
 * Builds a provisional analysis from the RR-interval snapshot gathered so far in a live scan. HRV
 * rates and a report supply the indices and chakras, and the aura field is computed only on some
 * passes and is null otherwise.
 */
package com.nortatra.biomatrixscan

import com.nortatra.biomatrixscan.signal.AuraFieldAnalyzer
import com.nortatra.biomatrixscan.signal.AuraFieldPhase
import com.nortatra.biomatrixscan.signal.HrvAnalyzer
import com.nortatra.biomatrixscan.signal.PrimaryReportAnalyzer
import com.nortatra.biomatrixscan.signal.ReportAnalyzer

internal suspend fun BioMatrixViewModel.scheduleProvisionalAnalysis(
    snapshot: List<Int>,
    reliability: Double,
    classificationSnapshot: List<Int>,
    timingScale: Double,
    calendarAge: Int?,
    acceptedSnapshotCount: Int,
): LiveProvisionalAnalysis {
    val rates = HrvAnalyzer.analyze(
        rrIntervalsMs = snapshot,
        reliabilityPercent = reliability,
        classifications = classificationSnapshot,
        timingScale = timingScale,
    )
    // With 60 or more intervals the primary preview works from the raw intervals, and shorter
    // snapshots fall back to the rate-based report. A missing age defaults to 40.
    val reportAnalysis = if (snapshot.size >= 60) {
        PrimaryReportAnalyzer.preview(snapshot, calendarAge ?: 40)
    } else {
        ReportAnalyzer.analyze(rates, calendarAge ?: 40)
    }
    // Recompute the aura on the first pass, every fifth accepted snapshot, or near the end of the scan
    val needsAura = (_liveScan.value.provisionalAura == null || acceptedSnapshotCount % 5 == 0 || snapshot.size >= 299)
    // The aura is null unless needsAura holds: an accepted count of 10 or a 299-interval snapshot
    // recomputes it, while a count of 7 with an existing aura gives null.
    return LiveProvisionalAnalysis(
        indices = ProvisionalIndices(
            vri = reportAnalysis.core.vri,
            nri = reportAnalysis.core.nri,
            fsi = reportAnalysis.core.fsi,
            psi = reportAnalysis.core.psi,
            api = reportAnalysis.core.api,
        ),
        aura = if (needsAura) AuraFieldAnalyzer.analyze(
            snapshot, classificationSnapshot, reliability, AuraFieldPhase.LIVE_PREVIEW, timingScale, calendarAge,
        ) else null,
        chakras = reportAnalysis.chakras,
    )
}
