/*
 * Maps an age, an optional sex and two heart-rate variability values to reference percentiles.
 * `percentiles` picks the band covering the age, preferring one whose sex matches and otherwise
 * one with no sex set. It then places each value on that band's points by linear interpolation,
 * and if either interpolation fails the whole result is null.
 */
package com.nortatra.biomatrixscan.signal

data class CvrReferenceTable(
    val version: String,
    val bands: List<CvrReferenceBand>
) {
    companion object {
        /**
         * With no bands, `percentiles` always returns null for this table.
         */
        val EMPTY = CvrReferenceTable("unavailable", emptyList())

        private fun interpolatePercentile(valueMs: Double, points: List<CvrReferencePoint>): Double? {
            val sorted = points
                .filter { it.percentile.isFinite() && it.valueMs.isFinite() }
                .sortedBy { it.valueMs }
            if (sorted.size < 2) return null
            // Values outside the points' range clamp to the end percentile instead of
            // extrapolating.
            if (valueMs <= sorted.first().valueMs) return sorted.first().percentile.coerceIn(0.0, 100.0)
            if (valueMs >= sorted.last().valueMs) return sorted.last().percentile.coerceIn(0.0, 100.0)
            val upperIndex = sorted.indexOfFirst { valueMs <= it.valueMs }
            if (upperIndex <= 0) return sorted.first().percentile.coerceIn(0.0, 100.0)
            val lower = sorted[upperIndex - 1]
            val upper = sorted[upperIndex]
            val span = upper.valueMs - lower.valueMs
            if (span <= 0.0) return upper.percentile.coerceIn(0.0, 100.0)
            // For points (20 ms, 25) and (40 ms, 75), a value of 30 ms gives weight 0.5 and a
            // percentile of 50.
            val weight = (valueMs - lower.valueMs) / span
            return (lower.percentile + (weight * (upper.percentile - lower.percentile))).coerceIn(0.0, 100.0)
        }
    }

    /**
     * Returns reference percentiles in the range 0..100, or null when no band
     * matches the age/sex or a percentile cannot be interpolated.
     */
    internal fun percentiles(ageYears: Int, sex: String?, rmssdMs: Double, sdnnMs: Double): Pair<Double, Double>? {
        // Any string other than male or female becomes null, so only a band with no sex can match
        // it.
        val normalizedSex = sex?.trim()?.lowercase()?.takeIf { it == "male" || it == "female" }
        val candidates = bands.filter { it.minimumAge <= ageYears && ageYears <= it.maximumAge }
        val band = candidates.firstOrNull { it.sex?.lowercase() == normalizedSex }
            ?: candidates.firstOrNull { it.sex == null }
            ?: return null
        val rmssdPercentile = interpolatePercentile(rmssdMs, band.rmssdPoints) ?: return null
        val sdnnPercentile = interpolatePercentile(sdnnMs, band.sdnnPoints) ?: return null
        return rmssdPercentile to sdnnPercentile
    }
}
