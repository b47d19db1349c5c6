/*
 * Turns a list of accepted RR intervals into twelve meridian channels, each with a score and two
 * bar heights. analyze cleans the series with modelFilter. For each native code it then builds a
 * lagged difference series with channelTransform and scores it with nativeScore, which maps
 * windowed waveSignature statistics through a lookup table. It also measures rising against
 * falling movement with seriesBalance, and splitBars divides the score by that ratio. A channel's
 * position in nativeCodes selects its lag and any special weighting, and the result is returned in
 * DISPLAY_CODES order; the object keeps no mutable state.
 */
package com.nortatra.biomatrixscan.signal

/**
 * Mandalas meridian transform.
 *
 * Preserves the BMS-native PC/TE/GB/LR/LU/LI/ST/SP/HT/SI/BL/KD analysis set,
 * reorders only the rendered bars to Mandalas GB/LR/LU/LI/ST/SP/HT/SI/BL/KD/PC/TE order, and emits two
 * bars per channel: circulating-hormone estimate and autonomic-hormone estimate.
 */
object MandalasMeridianAnalyzer {
    const val VERSION = "BMS-MERIDIAN-MANDALAS-1.1.2-NATIVE-1"

    // Native order: Pericardium, Triple Energizer, Gall Bladder, Liver, Lung, Large Intestine,
    // Stomach, Spleen, Heart, Small Intestine, Bladder, Kidney. Render order is a Mandalas layout only.
    val DISPLAY_CODES: List<String> = listOf(
        "GB", "LR", "LU", "LI", "ST", "SP", "HT", "SI", "BL", "KD", "PC", "TE",
    )

    /**
     * Position matters here: index 0 (PC) gets a 1.5× score, index 7 (SP) a smaller transform
     * weight, and each index picks the lag at the same position in lags.
     */
    private val nativeCodes = listOf("PC", "TE", "GB", "LR", "LU", "LI", "ST", "SP", "HT", "SI", "BL", "KD")
    /**
     * One lag per native code, in nativeCodes order.
     */
    private val lags = intArrayOf(1, 2, 3, 5, 8, 13, 21, 34, 55, 89, 144, 233)
    /**
     * Ascending breakpoints read by lookup when more than one scoring window exists; the probe is
     * average × variance / 100,000,000.
     */
    private val neurohumoral = doubleArrayOf(
        0.25, 0.382, 0.535, 0.711, 0.915, 1.307, 1.74, 2.734, 4.377, 5.332,
        8.551, 12.505, 13.523, 18.557, 24.253, 32.746, 38.575, 43.979, 58.988, 66.38,
        69.132, 78.409, 96.778, 103.947, 125.45, 153.34, 174.582, 203.424, 262.595, 293.455,
        339.714, 361.524, 419.304, 442.836, 536.901, 609.771, 693.567, 769.823, 901.672, 1_010.0,
        1_160.0, 1_270.0, 1_470.0, 1_610.0, 1_780.0, 2_080.0, 2_560.0, 2_790.0, 3_400.0, 4_020.0,
        4_540.0, 5_410.0, 5_900.0, 6_610.0, 7_370.0, 9_140.0, 9_470.0, 10_800.0, 12_400.0, 14_000.0,
        17_700.0, 19_000.0, 22_500.0, 25_300.0, 31_800.0, 37_100.0, 40_000.0, 47_600.0, 61_100.0,
        74_200.0, 87_300.0, 112_000.0, 153_000.0, 168_000.0, 201_000.0, 221_000.0, 250_000.0,
        295_000.0, 350_000.0, 377_000.0, 425_000.0, 504_000.0, 582_000.0, 683_000.0, 707_000.0,
        787_000.0, 957_000.0, 1_040_000.0, 1_110_000.0, 1_190_000.0, 1_380_000.0, 1_550_000.0,
        1_970_000.0, 2_150_000.0, 2_310_000.0, 2_530_000.0, 2_790_000.0, 3_170_000.0, 3_800_000.0,
        6_860_000.0, 10_000_000.0,
    )
    /**
     * Ascending breakpoints read by lookup when only one window fits; the probe is the average
     * signature / 100.
     */
    private val singleWindow = doubleArrayOf(
        4.0, 4.609, 5.051, 6.012, 6.547, 7.802, 9.078, 10.073, 10.469, 11.269,
        13.07, 14.261, 15.356, 16.077, 17.534, 18.42, 19.762, 20.969, 23.009, 24.619,
        25.941, 27.657, 29.728, 30.474, 31.438, 32.745, 35.747, 37.014, 38.437, 40.594,
        42.711, 44.411, 46.408, 47.634, 49.022, 50.921, 53.342, 54.379, 58.018, 61.391,
        65.166, 69.404, 71.725, 74.619, 76.211, 80.084, 87.298, 91.29, 96.895, 100.609,
        103.27, 107.962, 115.808, 121.448, 123.799, 130.278, 134.145, 139.229, 144.073, 149.847,
        154.156, 164.727, 175.108, 187.054, 198.062, 209.606, 220.19, 226.09, 243.743, 261.804,
        276.842, 287.293, 300.91, 319.122, 331.054, 348.881, 381.303, 399.521, 412.439, 423.074,
        430.628, 443.368, 455.341, 462.666, 483.51, 524.551, 545.606, 562.387, 580.024, 600.211,
        641.844, 669.954, 704.875, 740.37, 791.056, 833.183, 906.49, 948.449, 984.606, 1_030.0,
        1_100.0,
    )

    /**
     * Returns null when fewer than 61 intervals are given. With 61 the transformed series has 60
     * values, which leaves exactly one 57-sample scoring window starting at offset 3.
     */
    fun analyze(acceptedRrMs: List<Int>): MandalasMeridianModel? {
        // Too many intervals, or any value outside 1..65,535, throws IllegalArgumentException
        // rather than returning null.
        require(acceptedRrMs.size <= 299)
        acceptedRrMs.forEach { require(it in 1..65_535) }
        if (acceptedRrMs.size < 61) return null

        val filtered = modelFilter(acceptedRrMs)
        val channels = nativeCodes.mapIndexed { index, code ->
            val transformed = channelTransform(filtered, index)
            val score = nativeScore(transformed, index)
            val balance = seriesBalance(transformed)
            val (circulating, autonomic) = splitBars(score, balance.ratio)
            code to MandalasMeridianChannel(code, score, circulating, autonomic)
        }.toMap()
        // getValue relies on DISPLAY_CODES holding the same codes as nativeCodes; an unknown code
        // would throw.
        val rendered = DISPLAY_CODES.map { code -> channels.getValue(code) }
        return MandalasMeridianModel(VERSION, rendered)
    }

    /**
     * Works on a copy in three passes: repair the first value, replace jumps from the previous
     * value, then flatten isolated spikes and dips with a local mean.
     */
    internal fun modelFilter(rr: List<Int>): List<Int> {
        val values = rr.toMutableList()
        require(values.size >= 3)
        val last = values.lastIndex
        var mean = 0.0
        // This running mean covers every value except the last one.
        for (index in 0 until last) {
            mean = ((index * mean) + values[index]) / (index + 1).toDouble()
        }
        if (kotlin.math.abs((mean - values[0]).toInt()) > 0.3 * mean) values[0] = mean.toInt()
        // Each step compares against the already-repaired previous value, so one bad beat is not
        // used as the reference for the next.
        for (index in 1 until last - 1) {
            val previous = values[index - 1]
            if (kotlin.math.abs(previous - values[index]) < 0.3 * mean) continue
            values[index] = when {
                kotlin.math.abs(previous - values[index + 1]) < 0.3 * mean -> (previous + values[index + 1]) / 2
                kotlin.math.abs(previous - values[index + 2]) < 0.3 * mean -> (previous + values[index + 2]) / 2
                else -> mean.toInt()
            }
        }
        // The window reaches up to five values back, growing by one per step, and five ahead; the
        // forward reach shrinks once fewer than six values remain.
        var windowSpan = 5
        var windowStart = 0
        for (index in 1 until last) {
            if (values.size - index < 6) windowSpan -= 1
            var accumulator = 0.0
            // Running mean over the window: the new value is added as (acc × k + v)/(k + 1), where
            // k is its position in the window.
            for (source in (index - windowStart) until minOf(values.size, index + windowSpan + 1)) {
                accumulator = ((accumulator * (source - index + windowStart)) + values[source]) /
                    (source - index + windowStart + 1).toDouble()
            }
            windowStart = minOf(5, windowStart + 1)
            // Only a local extreme more than 5% away from both neighbours is replaced. For
            // example, 700 between 800 and 780 gives 735 < 780, so it takes the window mean.
            if ((values[index] * 1.05 < values[index - 1] && values[index] * 1.05 < values[index + 1]) ||
                values[index - 1] < values[index] * .95 && values[index + 1] < values[index] * .95
            ) values[index] = accumulator.toInt()
        }
        return values
    }

    /**
     * Produces size − 1 values: mean + weight × (x[i] − x[i + lag]), with the lagged index
     * wrapping around. For example, mean 800, x[i] 820, lagged 780 and weight 0.79 give 831.6,
     * truncated to 831.
     */
    internal fun channelTransform(filtered: List<Int>, index: Int): List<Int> {
        require(index in nativeCodes.indices)
        val mean = filtered.foldIndexed(0.0) { i, acc, value -> (i * acc + value) / (i + 1) }
        val weight = if (index == 7) 0.75 else 0.79
        return List(filtered.size - 1) { i ->
            val lagged = filtered[(i + lags[index]) % filtered.size]
            (mean + weight * (filtered[i] - lagged)).toInt()
        }
    }

    /**
     * Scores 57-sample windows starting at 3 and stepping by 11. From analyze there is always at
     * least one window, and at most 22 for a 298-value series.
     */
    private fun nativeScore(transformed: List<Int>, index: Int): Double {
        val windowSize = 57
        val starts = 3..(transformed.size - windowSize) step 11
        val values = starts.map { start -> waveSignature(transformed.subList(start, start + windowSize)) }
        if (values.isEmpty()) return 0.0
        val average = values.sum() / values.size
        val variance = values.sumOf { (it - average) * (it - average) } / values.size
        // Several windows use the population variance of their signatures together with their
        // mean; a single window uses its mean alone.
        val power = if (values.size > 1) {
            lookup(neurohumoral, average * variance / 100_000_000.0)
        } else {
            lookup(singleWindow, average / 100.0)
        }
        // The PC boost can push the value above 100, so the result is clamped afterwards.
        return (if (index == 0) power * 1.5 else power).coerceIn(0.0, 100.0)
    }

    /**
     * Averages the rising half-waves (slot 0) and the falling ones (slot 1) by sample offset, then
     * scores each averaged shape. Inputs of 57 samples keep every offset below the 60 slots.
     */
    internal fun waveSignature(rr: List<Int>): Double {
        if (rr.size < 2) return 0.0
        // Collapses runs of equal values to one, so every neighbour differs and each interior
        // direction change is a strict turning point.
        val leveled = rr.zipWithNext().filterNot { (a, b) -> a == b }.map { it.first } + rr.last()
        if (leveled.size < 3) return 0.0
        val extrema = (1 until leveled.lastIndex).filter { i ->
            (leveled[i] > leveled[i - 1]) != (leveled[i + 1] > leveled[i])
        }
        val boundaries = listOf(0) + extrema + leveled.lastIndex
        if (boundaries.size < 3) return 0.0
        val periods = 2
        val duration = 60
        // Starts at the first trough and stops after the last full half-wave. This makes even
        // cursors rising and odd cursors falling.
        val first = if (leveled[boundaries[1]] < leveled[0]) 1 else 2
        val stop = boundaries.lastIndex - if (leveled[boundaries.last()] > leveled[boundaries[boundaries.lastIndex - 1]]) 1 else 2
        val sum = Array(periods) { DoubleArray(duration) }
        val count = Array(periods) { IntArray(duration) }
        for (cursor in first until stop) {
            val slot = (cursor - first) % periods
            for (x in boundaries[cursor]..boundaries[cursor + 1]) {
                val y = x - boundaries[cursor]
                sum[slot][y] += leveled[x]
                count[slot][y]++
            }
        }
        var score = 0.0
        for (slot in 0 until periods) {
            // An offset is averaged only if at least two half-waves reach it. Counts can only fall
            // as the offset grows, so the kept offsets form a prefix.
            val averages = count[slot].indices.filter { count[slot][it] > 1 }
                .map { x -> sum[slot][x] / count[slot][x] }
            if (averages.isEmpty()) continue
            val base = averages.minOrNull()!!
            val shape = averages.map { it - base }
            // Trapezoid area with unit spacing. For example, shape [0,4,2] gives 2 + 3 = 5; times
            // its peak 4 this adds 20.
            val area = shape.zipWithNext().sumOf { (a, b) -> 0.5 * (a + b) }
            score += area * (shape.maxOrNull() ?: 0.0)
        }
        return score
    }

    /**
     * Splits the series at turning points into alternating rising and falling runs and sums the
     * height each run covers.
     */
    internal fun seriesBalance(rr: List<Int>): SeriesBalance {
        require(rr.size >= 2)
        var rising = rr[0] < rr[1]
        var length = -2
        val runs = IntArray(2)
        // Starting both totals at 1.0 keeps the ratio defined when no run of one direction
        // qualifies.
        val brightness = doubleArrayOf(1.0, 1.0)
        var previous = 0
        var peak = 0
        var current = 0
        // One extra pass past the last sample closes the final run.
        for (i in 0..rr.size) {
            if (i < rr.size) {
                length += 1
                previous = peak
                peak = current
                current = rr[i]
            }
            // Previous, peak and current form a sliding triple; a run closes when the middle value
            // turns against the current direction, and on the last two passes.
            if (i >= 2 && (
                    rising && (peak == previous || peak != current && previous < peak) && current < peak ||
                        !rising && (peak == previous || peak != current && peak < previous) && peak < current ||
                        i == rr.lastIndex || i == rr.size
                    )
            ) {
                length += 1
                val bucket = if (rising) 0 else 1
                if (runs[bucket] < 200 && length > 3) {
                    val start = i - length
                    // The step differences telescope to last − first over at most the first 149
                    // ordered values. Reversing a falling run makes its drop count as positive:
                    // [700,720,760,790] adds 90.
                    val segment = (start until i).map { index -> rr.getOrElse(index) { 0 } }
                    val ordered = if (rising) segment else segment.asReversed()
                    (1 until minOf(149, ordered.size)).forEach { step ->
                        brightness[bucket] += (ordered[step] - ordered[step - 1]).toDouble()
                    }
                }
                runs[bucket] += 1
                length = 0
                rising = rising.not()
            }
        }
        return SeriesBalance(brightness[0], brightness[1])
    }

    /**
     * A negative or non-finite ratio, or a score outside 0..100, throws.
     */
    internal fun splitBars(score: Double, ratio: Double): Pair<Double, Double> {
        require(score.isFinite() && score in 0.0..100.0)
        require(ratio.isFinite() && ratio >= 0.0)
        // Before capping, the circulating bar is score × ratio/(1 + ratio) and the autonomic bar
        // is score/(1 + ratio), so together they add up to the score. For example, score 60 with
        // ratio 2 gives 40 and 20.
        val autonomic = score * 2.0 / (1.0 + ratio)
        // The min and the coercion keep each bar in 1..50, and the Float round trip reduces it to
        // float precision.
        val circulating = minOf(50.0, ratio * autonomic * 0.5).toFloat().coerceIn(1.0f, 100.0f).toDouble()
        val autonomicBar = minOf(50.0, autonomic * 0.5).toFloat().coerceIn(1.0f, 100.0f).toDouble()
        return circulating to autonomicBar
    }

    /**
     * Returns a fractional table position: a probe halfway between table[2] and table[3] gives
     * 2.5. Probes at or beyond either end map to 0 or 100.
     */
    private fun lookup(table: DoubleArray, probe: Double): Double {
        if (probe <= table.first()) return 0.0
        if (probe >= table.last()) return 100.0
        for (index in 0 until table.lastIndex) {
            if (table[index] <= probe && probe < table[index + 1]) {
                return index + ((probe - table[index]) / (table[index + 1] - table[index]))
            }
        }
        return 0.0
    }

    data class SeriesBalance(val rising: Double, val falling: Double) {
        /**
         * Rising total over falling total; a value above 1 gives the circulating bar the larger
         * share.
         */
        val ratio: Double get() = rising / falling
    }
}
