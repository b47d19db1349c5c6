/*
 * Converts values into a clamped 0 to 1 fraction of a validated chart range.
 */
package com.nortatra.biomatrixscan.report

data class ComparisonChartScale(
    val minimum: Double,
    val maximum: Double
) {
    /**
     * Bounds must be finite and strictly increasing, which keeps the divisor below positive.
     */
    init {
        require(
            minimum.isFinite() &&
                maximum.isFinite() &&
                maximum > minimum
        ) { "Comparison chart scale must have finite increasing bounds" }
    }

    fun fraction(value: Double): Float {
        // NaN or infinite input becomes minimum, so it yields 0.
        val source = value.takeIf(Double::isFinite) ?: minimum
        // With bounds 40..100, the value 70 gives 0.5 and 130 clamps to 1.
        return ((source - minimum) / (maximum - minimum)).coerceIn(0.0, 1.0).toFloat()
    }
}
