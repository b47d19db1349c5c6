package com.nortatra.biomatrixscan

import com.nortatra.biomatrixscan.signal.CoreIndices
import com.nortatra.biomatrixscan.signal.HrvAnalyzer
import com.nortatra.biomatrixscan.signal.HrvResult
import com.nortatra.biomatrixscan.signal.ReportAnalyzer

private const val HISTORICAL_DYNAMICS_STEP = 4
private const val MANDALA_SCAN_RR_TIMEBASE_SCALE = 1.0052

fun boundedEcgSequenceAdvance(
    current: Int,
    previous: Int?,
    maximumForwardAdvance: Int = 500,
): Int? {
    // The first sample counts as a single step forward.
    if (previous == null) return 1
    // Masking to 16 bits handles counter wraparound, e.g. current 2 after previous 65534 gives an
    // advance of 4.
    val advance = (current - previous) and 0xFFFF
    return when {
        // A repeated sequence number returns null so the caller can drop the duplicate.
        advance == 0 -> null
        // Jumps larger than the limit, including backward steps that wrap to large values, count
        // as one step.
        advance > maximumForwardAdvance -> 1
        else -> advance
    }
}

/** True for non-empty ASCII text (printable or whitespace) that contains an 'R', 'G' or 'B'. */
internal fun ByteArray.isLegacyStatus(): Boolean =
    isNotEmpty() &&
        all { byte -> byte in 0x09..0x0D || byte in 0x20..0x7E } &&
        any { byte -> byte.toInt().toChar() in setOf('R', 'G', 'B') }

private fun estimateLiveIndices(result: HrvResult): ProvisionalIndices {
    val core = ReportAnalyzer.coreIndices(result)
    return ProvisionalIndices(core.vri, core.nri, core.fsi, core.psi, core.api)
}

/**
 * Rebuilds dynamics points from cumulative RR prefixes.
 */
fun rebuildPhysiologicalDynamics(
    rrIntervalsMs: List<Int>,
    reliabilityPercent: Double,
    rrClassifications: List<Int> = emptyList(),
): List<PhysiologicalDynamicsPoint> {
    if (HrvAnalyzer.acceptedIntervals(
            rrIntervalsMs,
            rrClassifications,
        ).size < 8
    ) return emptyList()
    // Prefix sizes are 8, 12, 16, and so on, always ending at the full length. For example, 18
    // intervals give 8, 12, 16, 18.
    val prefixSizes = buildList {
        var size = 8
        while (size < rrIntervalsMs.size) {
            add(size)
            size += HISTORICAL_DYNAMICS_STEP
        }
        if (lastOrNull() != rrIntervalsMs.size) add(rrIntervalsMs.size)
    }
    return prefixSizes.mapNotNull { size ->
        val prefix = rrIntervalsMs.take(size)
        val prefixFlags = if (rrClassifications.isEmpty()) emptyList() else rrClassifications.take(size)
        val acceptedAtPoint = HrvAnalyzer.acceptedIntervals(prefix, prefixFlags).size
        // A prefix can still hold fewer than 8 accepted intervals even when the whole list passes,
        // so that point is skipped.
        if (acceptedAtPoint < 8) null else PhysiologicalDynamicsPoint(
            acceptedRrCount = acceptedAtPoint,
            indices = estimateLiveIndices(HrvAnalyzer.analyze(prefix, reliabilityPercent, prefixFlags)),
        )
    }
}
