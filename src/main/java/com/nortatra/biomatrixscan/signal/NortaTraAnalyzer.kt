/*
 * Scores a series of integer intervals, treated as milliseconds wherever they are divided by 1000,
 * into indicator values. A zig-zag split of the series (turns) feeds run statistics (runs) and
 * averaged rise and fall profiles (wave). nriPsi and core turn these, plus histogram statistics,
 * into eight indices through NortaTraTables lookups clamped to 1..100. analyze adds windowed
 * cores, lagged-difference scores (meridians), autocovariance and FFT band powers, a colour
 * portrait and summary statistics, all stored under string keys in an ordered map; preview returns
 * only the core indices. Each call builds its own arrays, and the object keeps no mutable state.
 */
package com.nortatra.biomatrixscan.signal

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.cos
import kotlin.math.sqrt

object NortaTraAnalyzer {
    const val VERSION: String = "BMS-NORTATRA-5.3.7-1"
    val CODES: List<String> = listOf("LU", "LI", "ST", "SP", "HT", "SI", "BL", "KD", "PC", "TE", "GB", "LR")
    /**
     * Position i names the score meridians() computes for lag offsets[i], so the order of this
     * list and that one must stay aligned.
     */
    private val nativeCodes = listOf("P", "GI", "E", "RP", "C", "IG", "V", "R", "MC", "TR", "VB", "F")
    /**
     * Same order as the eight values core returns; analyze pairs keys and values by index.
     */
    private val coreKeys = listOf(
        "vegetative_regulation",
        "neurohumoral_regulation",
        "psychoemotional_condition",
        "adaptation_possibilities",
        "functional_condition",
        "vegetative_regulation_reserves",
        "neurohumoral_regulation_reserves",
        "psychoemotional_condition_reserves",
    )

    /**
     * Rounds half away from zero, so 2.5 gives 3.0 and -2.5 gives -3.0; Math.round would give -2
     * for the latter.
     */
    private fun rounded(x: Double): Double =
        if (x >= 0) floor(x + 0.5) else ceil(x - 0.5)

    private fun score(x: Double): Double = x.coerceIn(1.0, 100.0)

    /**
     * Returns the fractional position of x in the ascending breakpoint table t: for a table
     * starting 0, 10, 20, x = 15 falls in segment 1 and gives 1 + 5/10 = 1.5. Values at or below
     * the first breakpoint give 0, and values at or above the last give 100 whatever the table's
     * length.
     */
    private fun lookup(t: DoubleArray, x: Double): Double {
        if (x <= t.first()) return 0.0
        if (x >= t.last()) return 100.0
        for (i in 0 until t.lastIndex) if (t[i] <= x && x < t[i + 1]) return i + (x - t[i]) / (t[i + 1] - t[i])
        return 0.0
    }

    /**
     * Zig-zag decomposition: v is the series with repeated neighbours collapsed, and p holds
     * indices into v of the start, each direction change and the end. Segment i runs from v[p[i]]
     * to v[p[i+1]], and consecutive segments alternate between rising and falling.
     */
    private data class Turns(val v: List<Int>, val p: List<Int>) {
        /**
         * Index of the first rising segment after the opening one: 1 when segment 0 falls,
         * otherwise 2, which skips a possibly incomplete first segment. It reads p[1], so p needs
         * at least two entries.
         */
        val first: Int get() = if (v[p[1]] < v[0]) 1 else 2
        /**
         * Exclusive bound that makes first until end stop on a falling segment: a trailing fall is
         * dropped together with the rise before it, and a trailing rise is dropped alone, leaving
         * whole rise-fall pairs.
         */
        val end: Int get() = p.lastIndex - if (v[p.last()] <= v[p[p.lastIndex - 1]]) 2 else 1
    }

    private fun turns(rr: List<Int>): Turns {
        // Keeps the last of each run of equal neighbours, so 800, 800, 820, 810 becomes 800, 820,
        // 810, and every remaining step is strictly up or down.
        val v = rr.filterIndexed { i, x -> i == rr.lastIndex || x != rr[i + 1] }
        if (v.size < 2) return Turns(v, listOf(0))
        val same = mutableListOf(0)
        for (i in 1 until v.lastIndex) {
            // Marks i when the steps into and out of it differ in direction; 800, 820, 810, 830
            // yields p = 0, 1, 2, 3.
            if ((v[i] > v[i - 1]) != (v[i + 1] > v[i])) same += i
        }
        same += v.lastIndex
        return Turns(v, same)
    }

    /**
     * Lists each complete segment as (rising, (length, amplitude)), where length counts samples of
     * the collapsed series and amplitude is the absolute change in value.
     */
    private fun runs(rr: List<Int>): List<Pair<Boolean, Pair<Int, Int>>> {
        val t = turns(rr)
        // At least five segments are required; a shorter series gives no runs, which core reads as
        // a factor of 0.
        if (t.p.size - 1 <= 4) return emptyList()
        return (t.first until t.end).mapNotNull { i ->
            val length = t.p[i + 1] - t.p[i]
            // Single-step segments are dropped; because segments alternate, an even distance from
            // first means a rise.
            if (length == 1) null else ((i - t.first) % 2 == 0) to (length to abs(t.v[t.p[i + 1]] - t.v[t.p[i]]))
        }
    }

    /**
     * For rises and falls separately, averages the value at each offset from segment start across
     * all complete segments. It returns the summed profile areas over offsets shared by more than
     * one segment, then the same over every offset seen.
     */
    private fun wave(rr: List<Int>): Pair<Double, Double> {
        val t = turns(rr)
        if (t.p.size < 3) return 0.0 to 0.0
        val n = max(60, rr.size)
        val local = Array(2) { DoubleArray(n) }
        val hits = Array(2) { IntArray(n) }
        for (i in t.first until t.end) {
            val half = (i - t.first) % 2
            var v = t.p[i]
            while (v <= t.p[i + 1]) {
                val offset = v - t.p[i]
                local[half][offset] += t.v[v].toDouble()
                hits[half][offset] += 1
                v++
            }
        }

        // Trapezoid sum of the min-shifted profile times its peak: 2, 4, 3 shifts to 0, 2, 1, the
        // trapezoids give 1 + 1.5 = 2.5, and times 2 this is 5. Gaps between kept offsets are
        // joined as if adjacent.
        fun area(values: List<Double>): Double {
            if (values.isEmpty()) return 0.0
            val minimum = values.min()
            val shifted = values.map { it - minimum }
            return shifted.zipWithNext { a, b -> (a + b) / 2.0 }.sum() * shifted.max()
        }

        var repetitive = 0.0
        var full = 0.0
        for (half in 0..1) {
            repetitive += area((hits[half].indices).filter { hits[half][it] > 1 }.map { local[half][it] / hits[half][it] })
            full += area((hits[half].indices).filter { hits[half][it] > 0 }.map { local[half][it] / hits[half][it] })
        }
        return repetitive to full
    }

    /**
     * Scores 57-sample windows of rr that start at offset3 and then every 11 samples; with 80
     * samples and offset3 = 3, the windows start at 3 and 14, since a start s needs s + 57 <=
     * rr.size.
     */
    private fun nriPsi(rr: List<Int>, offset3: Int): Triple<Double, Double, Double> {
        val windows = (offset3 until rr.size - 56 step 11).map { wave(rr.subList(it, it + 57)) }
        if (windows.isEmpty()) return Triple(0.0, 0.0, 0.0)
        val avg = windows.map { it.first }.average()
        // Population variance of the repetitive areas across windows.
        val nriReserve = windows.sumOf { (it.first - avg).pow(2) } / windows.size
        // A single window has zero variance, so that case uses a separate table keyed by the mean
        // alone.
        val nri = if (windows.size > 1) {
            lookup(NortaTraTables.neurohumoral, avg * nriReserve / 100_000_000.0)
        } else {
            lookup(NortaTraTables.neurohumoral_single_window, avg / 100.0)
        }
        val psi = lookup(NortaTraTables.psychoemotional, windows.map { it.second }.average() / 1000.0)
        val psiReserve = lookup(NortaTraTables.psychoemotional_reserve, nriReserve / 10_000.0)
        return Triple(nri, psi, psiReserve)
    }

    /**
     * Returns mean, population standard deviation, mode and mode share for 50 bins of width 40
     * starting at 320. maxBy keeps the lowest of tied bins, and the mode is that bin's lower edge,
     * so a mode of 1000 comes from bin 17.
     */
    private fun histogram(rr: List<Int>): DoubleArray {
        val average = rr.average()
        val standardDeviation = sqrt(rr.sumOf { (it - average).pow(2) } / rr.size)
        val bins = IntArray(50)
        for (x in rr) {
            // The difference is read as unsigned, so a value below 320 becomes very large and,
            // like anything from 2280 up, lands in bin 49.
            val index = min(49L, (x - 320).toUInt().toLong() / 40).toInt()
            bins[index] += 1
        }
        val modeIndex = bins.indices.maxBy { bins[it] }
        val mode = (320 + modeIndex * 40).toDouble()
        val amplitude = bins[modeIndex].toDouble() / rr.size
        return doubleArrayOf(average, standardDeviation, mode, amplitude)
    }

    /**
     * Produces the eight indices in coreKeys order: vegetative, neurohumoral, psychoemotional and
     * adaptation, their mean, then three reserves. It skips offset3 leading samples, and
     * includeSuperiors decides whether results are rounded.
     */
    private fun core(rr: List<Int>, offset3: Int = 3, includeSuperiors: Boolean = true): List<Double> {
        val x = rr.drop(offset3)
        val (average, standardDeviation, mode, amplitude) = histogram(x)
        val r = runs(x)
        val factor = if (r.isEmpty()) 0.0 else r.map { it.second.second.toDouble() }.average()
        // Sum over runs of length times amplitude over 100, each term rounded; a run of length 5
        // and amplitude 120 adds 6.
        val running = r.sumOf { rounded(it.second.first * it.second.second / 100.0) }

        val adaption = lookup(NortaTraTables.adaptation, factor)
        val autonomic = lookup(NortaTraTables.vegetative, 2.0 * standardDeviation * mode / amplitude / 10_000.0)
        // nriPsi gets the untrimmed list and applies offset3 itself, so its windows start at the
        // same sample as x.
        val (nri, psi, psiReserve) = nriPsi(rr, offset3)
        var values = listOf(
            autonomic,
            nri,
            psi,
            adaption,
            (autonomic + nri + psi + adaption) / 4.0,
            lookup(NortaTraTables.vegetative_reserve, standardDeviation / average / 0.01),
            lookup(NortaTraTables.neurohumoral_reserve, running / 2.0),
            psiReserve,
        )
        // Every value except index 6 is clamped to 1..100; index 6 keeps its raw lookup result,
        // which may be 0.
        values = values.mapIndexed { i, y -> if (i == 6) y else score(y) }
        // Rounding follows clamping, so preview and the main indicators get whole numbers, while
        // the windowed calls in analyze keep fractions.
        if (includeSuperiors) values = values.map(::rounded)
        return values
    }

    /**
     * Cleans the series in two in-place passes. The first replaces samples that differ from their
     * corrected predecessor by 30% of the mean or more; the second replaces isolated spikes and
     * dips with a local average. Lists under three samples come back unchanged.
     */
    private fun filter(rr: List<Int>): List<Int> {
        val values = rr.toMutableList()
        val count = values.size
        if (count < 3) return values

        var average = 0.0
        // Incremental mean of every sample but the last; it and the 30% threshold stay fixed
        // through the first pass.
        for (index in 0 until count - 1) average = (average * index + values[index]) / (index + 1)
        var threshold = 0.3 * average
        // With mean 800 the threshold is 240, so a first sample of 400 becomes 800.
        if (abs((average - values[0]).toInt()) > threshold) values[0] = average.toInt()

        // Samples 1 to count - 3 are compared with the already corrected previous one. If a sample
        // is off, it becomes the average of the previous sample and the nearer of the next two
        // that agrees with it, or else the mean. The last two samples are not checked here.
        for (index in 1 until count - 2) {
            val previous = values[index - 1]
            threshold = 0.3 * average
            when {
                abs(previous - values[index]) < threshold -> {}
                abs(previous - values[index + 1]) < threshold -> values[index] = (previous + values[index + 1]) / 2
                abs(previous - values[index + 2]) < threshold -> values[index] = (previous + values[index + 2]) / 2
                else -> values[index] = average.toInt()
            }
        }

        // The window holds windowCount trailing samples, growing to 5, and windowSize following
        // ones; windowSize drops by one per step once fewer than six samples remain, and the list
        // end also limits it.
        var windowSize = 5
        var windowCount = 0
        var index = 1
        while (index < count - 1) {
            if (count - index < 6) windowSize -= 1
            var localAverage = 0.0
            for (item in (index - windowCount) until minOf(count, index + 1 + windowSize)) {
                localAverage = (localAverage * (item - index + windowCount) + values[item]) / (item - index + windowCount + 1)
            }
            windowCount = min(5, windowCount + 1)
            // True for a sample more than about 5% below both neighbours, or with both neighbours
            // more than 5% below it.
            if ((values[index] * 1.05 < values[index - 1] && values[index] * 1.05 < values[index + 1]) ||
                (values[index - 1] < values[index] * 0.95 && values[index + 1] < values[index] * 0.95)
            ) values[index] = localAverage.toInt() and 65_535
            index += 1
        }
        return values
    }

    /**
     * For each lag, subtracts the filtered series shifted by that lag (wrapping at the end) from
     * itself, scales the difference and adds back the mean. Each derived series is then scored
     * with nriPsi's neurohumoral index.
     */
    private fun meridians(rr: List<Int>): List<Double> {
        val x = filter(rr.drop(3))
        val average = x.foldIndexed(0.0) { i, acc, value -> (acc * i + value) / (i + 1) }
        val offsets = listOf(1, 2, 3, 5, 8, 13, 21, 34, 55, 89, 144, 233)
        return offsets.mapIndexed { i, offset ->
            val multiplier = if (i == 7) 0.75 else 0.79
            // 820 against 800 with mean 810 and multiplier 0.79 gives 20 × 0.79 + 810 = 825.8,
            // truncated to 825. The derived list is one element shorter than the filtered one.
            val derived = (0 until x.lastIndex).map { ((x[it] - x[(it + offset) % x.size]) * multiplier + average).toInt() and 65_535 }
            val nri = score(nriPsi(derived, 3).first)
            // Only the first lag's score is raised by half and clamped again, so 40 becomes 60 and
            // 80 becomes 100.
            rounded(nri).let { if (i == 0) score(it * 1.5) else it }
        }
    }

    /**
     * Returns the biased autocovariance for every lag, with each sum divided by the full count,
     * together with the mean in seconds; both branches compute that mean.
     */
    private fun covariance(rr: List<Int>, waveMethod: Boolean = false): Pair<List<Double>, Double> {
        val x = rr.map { it / 1000.0 }
        val average = if (waveMethod) rr.average() / 1000.0 else x.average()
        val centered = x.map { it - average }
        val count = rr.size
        val values = (0 until count).map { lag ->
            (0 until count - lag).sumOf { centered[it] * centered[it + lag] } / count
        }
        return values to average
    }

    /**
     * Band powers from a 1024-point radix-2 FFT of the series without its first three samples,
     * repeated cyclically to fill 1024 points. ushr 22 keeps the top ten bits of the 32-bit
     * reversal, giving the reversed 10-bit index.
     */
    private fun powers(rr: List<Int>): List<Double> {
        val size = 1024
        val x = rr.drop(3)
        val real = DoubleArray(size)
        val imag = DoubleArray(size)
        // Input is stored in bit-reversed order for the in-place radix-2 FFT
        for (i in 0 until size) real[Integer.reverse(i) ushr 22] = x[i % x.size].toDouble()
        // Each stage doubles the butterfly span, from 2 up to 1024, and pairs elements half a span
        // apart within each block.
        var length = 2
        while (length <= size) {
            val angle = 2.0 * PI / length
            val c1 = cos(-2.0 * angle)
            val s1 = sin(-2.0 * angle)
            val cosStep = cos(-angle)
            val deltaImag = sin(-angle)
            val delta = 2.0 * cosStep
            var row = 0
            while (row < size) {
                // Twiddle factors are generated by the Chebyshev recurrence from the two previous values
                var prevC = c1
                var prevS = s1
                var c = cosStep
                var s = deltaImag
                val half = length / 2
                for (column in row until row + half) {
                    // The seeds are the cosine and sine at offsets -2 and -1, so stepping with
                    // 2cos(angle) yields cos(k·angle) and sin(k·angle) at column offset k = 0, 1,
                    // 2 and so on, starting from 1 and 0. For real input the power below does not
                    // depend on the exponent's sign.
                    val nextC = delta * c - prevC
                    val nextS = delta * s - prevS
                    val movingReal = real[column + half]
                    val movingImag = imag[column + half]
                    val comboReal = nextC * movingReal - nextS * movingImag
                    val comboImag = movingImag * nextC + movingReal * nextS
                    // Butterfly: both original values are read before either slot is written, then
                    // the upper slot takes the difference and the lower slot the sum.
                    real[column + half] = real[column] - comboReal
                    imag[column + half] = imag[column] - comboImag
                    real[column] += comboReal
                    imag[column] += comboImag

                    prevS = s
                    s = nextS
                    prevC = c
                    c = nextC
                }
                row += length
            }
            length *= 2
        }

        val spectrum = DoubleArray(3)
        for (index in 1 until size / 2) {
            // One-sided power: bins 1 to 511 are doubled to stand for their mirror bins, and bin 0
            // is skipped.
            val power = ((real[index] / size).pow(2) + (imag[index] / size).pow(2)) * 2.0
            // Cycles per sample: bin 4 (0.0039) opens the low band, bin 41 (0.0400) the middle
            // band and bin 154 the top band, while bin 410 falls outside all three.
            val frequency = index / 1024.0
            when {
                frequency > 0.003 && frequency <= 0.04 -> spectrum[0] += power
                frequency > 0.04 && frequency <= 0.15 -> spectrum[1] += power
                frequency > 0.15 && frequency <= 0.40 -> spectrum[2] += power
            }
        }
        return spectrum.toList()
    }

    fun preview(rr: List<Int>): Pair<CoreIndices, RegulationReserves> {
        require(rr.size in 60..299 && rr.all { it in 1..65_535 })
        // core has already rounded these values. They are passed in the order vegetative,
        // neurohumoral, functional, psychoemotional, adaptation, with the three reserves in a
        // separate object.
        val values = core(rr).map { it.toInt() }
        return CoreIndices(
            values[0],
            values[1],
            values[4],
            values[2],
            values[3]
        ) to RegulationReserves(values[5], values[6], values[7])
    }

    /**
     * Validates the inputs, then fills an ordered map from key to value list, storing each single
     * value as a one-element list. counts defaults to the sample count twice followed by two zeros
     * and is copied unchanged into core_state.
     */
    fun analyze(rr: List<Int>, age: Int, counts: List<Int> = listOf(rr.size, rr.size, 0, 0)): NortaTraModel {
        require(rr.size in 5..299 && rr.all { it in 1..65_535 })
        require(age in 0..150 && counts.size == 4 && counts.all { it >= 0 })
        val payload = linkedMapOf<String, List<Double>>()

        fun put(key: String, value: Double) {
            payload[key] = listOf(value)
        }

        fun putInts(key: String, values: List<Int>) {
            payload[key] = values.map { it.toDouble() }
        }

        val mainValues = core(rr)
        coreKeys.forEachIndexed { index, key -> put("main_indicators.$key", mainValues[index]) }
        val ageIndex = age.coerceIn(0, 99)
        // Up to age 20 the age is returned as is. Above that, the result moves by 0.7·age per unit
        // by which the reference row exceeds functional/100, then truncates; age 40 with a row of
        // 0.6 and functional 60 stays 40.
        val biologicalAge = if (age <= 20) age.toDouble() else {
            (ageIndex + 0.7 * ageIndex * (NortaTraTables.biological_age_reference[ageIndex] - mainValues[4] / 100.0)).toInt().toDouble()
        }
        put("main_indicators.biological_age", biologicalAge)
        put("main_indicators.functional_condition_norm", NortaTraTables.age_reference[ageIndex])

        // Unrounded core indices for 57-sample windows starting at 0 and then every 11 samples;
        // below 57 samples this list is empty.
        val windows = (0 until rr.size - 56 step 11).map { core(rr.subList(it, it + 57), offset3 = 0, includeSuperiors = false) }
        listOf(3, 0, 1, 2, 4).forEach { index ->
            payload["raw_statistics.${coreKeys[index]}"] = windows.map { it[index] }
        }
        val functionalValues = windows.map { it[4] }
        // 120 minus the spread of windowed functional values, capped at 100: 55 and 70 give 100,
        // while 55 and 90 give 85. Windowed values lie in 1..100, so the result stays at or above
        // 21.
        val reliability = if (functionalValues.size >= 2) min(100.0, 120.0 - (functionalValues.max() - functionalValues.min())) else 0.0
        put("main_indicators.reliability", reliability)

        val meridians = meridians(rr)
        nativeCodes.forEachIndexed { index, code -> put("ayurveda.meridians.$code", meridians[index]) }
        put("ayurveda.aura", mainValues[4])
        listOf("sahasrara" to 2, "ajna" to 7, "visuddha" to 1, "anahata" to 0, "manipura" to 6, "svadhisthana" to 5, "muladhara" to 3)
            .forEach { (code, index) -> put("ayurveda.chakras.$code", mainValues[index]) }
        // Averages fixed meridian groups, then expresses each average as a percentage of their
        // sum.
        val elements = listOf(
            (meridians[10] + meridians[11]) / 2.0,
            (meridians[4] + meridians[5] + meridians[8] + meridians[9]) / 4.0,
            (meridians[2] + meridians[3]) / 2.0,
            (meridians[0] + meridians[1]) / 2.0,
            (meridians[6] + meridians[7]) / 2.0,
        )
        val elementTotal = elements.sum()
        val denominator = if (elementTotal == 0.0) 1.0 else elementTotal
        listOf("wood", "fire", "earth", "metal", "water").forEachIndexed { index, code -> put("ayurveda.elements.$code", 100.0 * elements[index] / denominator) }

        // Thirteen-level histograms: a rising run fills accumulation from level 12 downward, and a
        // falling run fills expenditure from level 0 upward.
        val accumulation = IntArray(13)
        val expenditure = IntArray(13)
        runs(rr.drop(3)).forEach { (rising, pair) ->
            val (cycles, amplitude) = pair
            // Length 5 and amplitude 120 fill 6 levels; no run fills more than 13.
            val length = min(13, rounded(amplitude * cycles / 100.0).toInt())
            repeat(length) {
                if (rising) accumulation[12 - it] += 1 else expenditure[it] += 1
            }
        }
        putInts("energy_pyramid.accumulation", accumulation.toList())
        putInts("energy_pyramid.expenditure", expenditure.toList())
        val accumulationCount = accumulation.sum().toDouble()
        val expenditureCount = expenditure.sum().toDouble()
        val total = accumulationCount + expenditureCount
        put("energy_pyramid.accumulation_sum", accumulationCount)
        put("energy_pyramid.expenditure_sum", expenditureCount)
        put("energy_pyramid.total", total)
        put("energy_pyramid.ratio", if (accumulationCount > 0) expenditureCount / accumulationCount else 0.0)
        put("energy_pyramid.accumulation_perc", if (total > 0) 100.0 * accumulationCount / total else 0.0)
        put("energy_pyramid.expenditure_perc", if (total > 0) 100.0 * expenditureCount / total else 0.0)

        // Scores a 57-sample window at every start position, stride 1, from the repetitive wave
        // area.
        val matrixScores = (0 until rr.size - 56).map {
            score(lookup(NortaTraTables.neurohumoral_single_window, wave(rr.subList(it, it + 57)).first / 100.0))
        }
        // Percentage weight of one element, so the three category totals below add up to 100
        // whenever any element exists.
        val colorSlices = (if (matrixScores.isEmpty()) 0.0 else 100 / matrixScores.size.toDouble())
        payload["android.matrix_scores"] = matrixScores
        put("neurohumoral_matrix.violated_elements", matrixScores.count { it <= 33.0 } * colorSlices)
        put("neurohumoral_matrix.changed_elements", matrixScores.count { it > 33.0 && it <= 66.0 } * colorSlices)
        put("neurohumoral_matrix.normal_elements", matrixScores.count { it > 66.0 } * colorSlices)
        // 1 + floor(0.5 + 0.12·score) gives 1 for a score of 1, 7 for 50 and 13 for 100.
        putInts(
            "neurohumoral_matrix.element_color_indeces",
            matrixScores.map { 1 + (0.5 + 0.12 * it).toInt() },
        )

        val (covariance, averageRr) = covariance(rr, waveMethod = true)
        // Lag window 0.54 + 0.46·cos(π·lag/n), which is 1 at lag 0 and falls towards 0.08 at the
        // last lag.
        val windowedCovariance = covariance.mapIndexed { index, value -> value * (0.54 + 0.46 * cos(PI * index / rr.size)) }
        // Cosine transform of the tapered autocovariance at 150 frequencies of k·π/150 radians per
        // lag, scaled by twice the mean in seconds; at lag 0 the taper is 1, so the raw value
        // equals the tapered one.
        val spectrum = (0 until 150).map { k ->
            2.0 * averageRr * (covariance[0] + 2.0 * (1 until rr.size).sumOf { index ->
                windowedCovariance[index] * cos(k * (index * PI) / 150.0)
            })
        }
        payload["nervous_wave_spectrum_system.wave_spectrum"] = spectrum
        // Five groups of seven bins cover bins 0 to 34; the higher bins are stored but left out of
        // the percentages.
        val powerParts = (0 until 35 step 7).map { spectrum.subList(it, it + 7).sum() }
        val powerTotal = powerParts.sum()
        val normalizedDenominator = if (powerTotal == 0.0) 1.0 else powerTotal
        listOf("stress", "fresh", "active", "relax", "repose").forEachIndexed { index, name ->
            put("nervous_wave_spectrum_system.wave_spectrum_${name}_perc", 100.0 * powerParts[index] / normalizedDenominator)
        }

        val autocovariance = covariance(rr.drop(3)).first
        // A constant series has zero lag-0 variance and gives all zeros.
        val autocorrelation = autocovariance.map { if (autocovariance[0] == 0.0) 0.0 else it / autocovariance[0] }
        payload["autocorrelogram"] = autocorrelation
        put("additional_indicators.1k", if (1 < autocorrelation.size) autocorrelation[1] else 0.0)
        // First lag with a negative correlation, or 0 when none is negative.
        put("additional_indicators.m0", autocorrelation.indexOfFirst { it < 0.0 }.coerceAtLeast(0).toDouble())

        var startIndex = 0
        val intervals = rr.drop(3)
        val strokes = mutableListOf<Double>()
        // Fifty 57-sample windows advance by 11 and wrap around, so a short series is reused
        // cyclically.
        for (strokeIndex in 0 until 50) {
            startIndex %= intervals.size
            val window = (0 until 57).map { intervals[(it + startIndex) % intervals.size] }
            val value = score(lookup(NortaTraTables.psychoemotional, wave(window).second / 1000.0))
            strokes += value
            startIndex += 11
        }
        val saturatedStrokes = strokes.count { it >= 100.0 }
        payload["raw_splines.strokes_1"] = strokes.take(25)
        payload["raw_splines.strokes_2"] = strokes.drop(25)
        put("android.saturated_stroke_count", saturatedStrokes.toDouble())

        portrait(intervals).forEach { (name, values) -> payload["autocorrelation_portrait.$name"] = values }

        val trend = histogram(intervals)
        val (trendAverage, trendDeviation, trendMode, trendAmplitude) = trend
        val diffInner = intervals.max() - intervals.min()
        val successiveDifferences = intervals.zipWithNext { a, b -> b / 1000.0 - a / 1000.0 }
        // The differences are taken in seconds and squared back into the input's units, so the
        // root is their RMS in those units.
        val arithmeticMean = successiveDifferences.sumOf { it * it * 1_000_000.0 } / successiveDifferences.size
        val successiveDispersion = sqrt(arithmeticMean)
        // 800 then 860 counts, since the rounded difference of 60 exceeds 50; 800 then 850 does
        // not.
        val hiDisp = successiveDifferences.count { rounded(1000.0 * abs(it)) > 50 }

        val desynchronization = IntArray(175)
        intervals.filter { it in 280..1679 }.forEach { desynchronization[(it - 280) / 8] += 1 }
        // Sample count over the fullest bin's count, rounded: 200 samples with a peak bin of 20
        // give 10.
        val desynchronizationIndex = if (desynchronization.max() > 0) rounded(intervals.size.toDouble() / desynchronization.max()) else 0.0

        val spectrumPowers = powers(rr)
        val pSum = spectrumPowers.sum()
        val pSumPerc = spectrumPowers.map { if (pSum > 0) 100.0 * it / pSum else 0.0 }
        // Middle band as a percentage of the upper two bands; it is computed only when all three
        // band powers are positive.
        val vlfLfIndex = if (spectrumPowers.min() > 0) spectrumPowers[1] * 100.0 / (pSum - spectrumPowers[0]) else 0.0
        val vlfHfIndex = if (spectrumPowers.min() > 0) spectrumPowers[2] * 100.0 / (pSum - spectrumPowers[0]) else 0.0

        // Positional record of 31 numbers with no keys, so each value is identified only by its
        // place in this order.
        val coreState = buildList {
            addAll(listOf(intervals.min().toDouble(), intervals.max().toDouble()))
            addAll(counts.map { it.toDouble() })
            add(trendAverage)
            add(if (diffInner > 0) trendAmplitude / diffInner * 100_000.0 else 0.0)
            // The mode is at least 320, so this divisor is never zero.
            add(diffInner / trendMode)
            add(trendAmplitude / trendMode * 100_000.0)
            add(if (diffInner > 0) trendAmplitude / (2.0 * diffInner * trendMode) * 100_000_000.0 else 0.0)
            add(trendMode)
            add(100.0 * trendAmplitude)
            add(diffInner.toDouble())
            add(trendDeviation)
            add(successiveDispersion)
            add(100.0 * trendDeviation / trendAverage)
            add(hiDisp.toDouble())
            add(100.0 * hiDisp / intervals.size)
            add(desynchronizationIndex)
            add(if (spectrumPowers[0] > 0) (pSumPerc[1] + pSumPerc[2]) / pSumPerc[0] else 0.0)
            addAll(spectrumPowers)
            add(pSum)
            add(if (spectrumPowers[2] > 0) spectrumPowers[1] / spectrumPowers[2] else 0.0)
            addAll(pSumPerc)
            add(vlfLfIndex)
            add(vlfHfIndex)
        }
        payload["core_state"] = coreState

        // A NaN or infinite value anywhere in the payload makes require throw instead of
        // returning.
        require(payload.values.flatten().all { it.isFinite() })
        return NortaTraModel(payload.toMap())
    }

    /**
     * Walks out from the mode bin to the nearest empty bin on each side; lower stops at 0, and
     * upper stops at 35, one past the last bin, if no empty bin is met.
     */
    private fun portraitSupport(bins: IntArray): Triple<Int, Int, Int> {
        val modeIndex = bins.indices.maxBy { bins[it] }
        var lower = modeIndex
        while (lower > 0 && bins[lower] > 0) lower -= 1
        var upper = modeIndex
        while (upper < 35 && bins[upper] > 0) upper += 1
        return Triple(modeIndex, lower, upper)
    }

    /**
     * Computes a shape value Z from a 40-wide histogram, then maps a sorted bin-count profile onto
     * a colour ramp with matching reference positions.
     */
    private fun portrait(r: List<Int>): Map<String, List<Double>> {
        val bins1 = IntArray(35)
        for (x in r) Math.floorDiv(x - 280, 40).takeIf { it in 0..34 }?.let { bins1[it] += 1 }
        val (i1, l1, h1) = portraitSupport(bins1)
        val z = bins1[i1].toDouble() / r.size
        val x = r.max().toDouble() / 1000.0 - r.min().toDouble() / 1000.0
        val denominator = if (x == 0.0) 1.0 else x
        val d1 = (i1 - l1) * z
        // Mode bin 10, lower 6, upper 15, mode share 0.3 and range 0.4 give 0.4·5·100/1.2 ≈ 166.7;
        // when the mode bin is its own lower bound, Z is 0.
        val zOut = if (d1 == 0.0) 0.0 else denominator * (h1 - i1) * 100.0 / d1
        val bins0 = IntArray(35)
        // Two groupings share one array: 40-wide bins from 300 and 8-wide bins from 280 up to 559,
        // so a value in 300..559 increments two bins.
        for (v in r) {
            if (v in 300..1699) bins0[(v - 300) / 40] += 1
            if (v in 280..559) bins0[(v - 280) / 8] += 1
        }
        val (i0, l0, h0) = portraitSupport(bins0)
        // The empty bins around the mode's block are excluded, except that a mode in bin 0 keeps
        // bin 0 as the start.
        val start = l0 + if (i0 == 0) 0 else 1
        val end = if (i0 == 0) h0 else h0 - 1
        val width = (end - start + 1).coerceIn(0, 34)
        val values = bins0.toList().drop(start).take(width).sorted()
        val total = values.sum()

        // Five 256-step RGB ramps joined into 1280 colours: red to yellow, yellow to green, green
        // to cyan, cyan to blue, blue to black.
        val colorsA = (0..255).map { (it shl 8) or 0xFF0000 }.toMutableList()
        val colorsB = (0..255).map { ((255 - it) shl 16) or 0x00FF00 }
        val colorsC = (0..255).map { it or 0x00FF00 }.toMutableList()
        val colorsD = (0..255).map { ((255 - it) shl 8) or 0x0000FF }
        val colorsE = (0..255).map { 0xFF - it }.toMutableList()
        val all = colorsA + colorsB + colorsC + colorsD + colorsE
        // Narrower profiles start later in the palette: width 5 uses offset 384 and end 895, so d
        // = 511 and the slice covers colours 384..1151.
        val offset = when (width) {
            in 0..3 -> 768
            4 -> 576
            5 -> 384
            6 -> 192
            else -> 0
        }
        val normalizedEnd = when (width) {
            in 0..4 -> 1023
            5 -> 895
            else -> 767
        }
        val d = normalizedEnd - offset
        val colors = all.subList(offset, min(all.size, normalizedEnd + 257))

        val refs = mutableListOf<Double>()
        val mapped = mutableListOf<Double>()
        var oldI = 0
        var oldX = 0.0
        // Reference position, starting at 70.5 and shrinking with the counts still unused: with a
        // total of 50, a count of 5 leaves 70.5·45/50 = 63.45.
        var x0 = 70.5
        var yr = total
        fun color(i: Int) = colors[i.coerceIn(0, colors.lastIndex)].toDouble()
        for (y in values) {
            // With d = 767, a count of 98 gives 767·93/186 = 383.5, which rounds to 384.
            val i = rounded(d * (y - 5) / 186.0).toInt().coerceIn(0, d)
            var ym = oldI.toDouble()
            // Fills whole positions between the previous and the new reference, moving the palette
            // index by (i - oldI - 1) over the gap's length; on the first value oldX is 0, so
            // nothing is filled.
            var ty = oldX - 1
            while (ty >= x0) {
                val L = oldX - x0
                if (L >= 1) ym += (i - oldI - 1) / floor(L)
                refs += ty
                ym = ym.coerceIn(0.0, 1023.0)
                mapped += color(rounded(ym).toInt())
                ty -= 1
            }
            refs += x0
            mapped += color(i)
            oldI = i
            oldX = x0
            yr -= y
            if (total > 0) x0 = 70.5 * yr / total
        }
        var ym = oldI.toDouble()
        var ty = oldX - 1
        // After the last count yr is 0, so x0 is 0, and the tail down to position 0 advances the
        // index by 254 spread over that gap.
        while (ty >= 0) {
            val L = oldX - x0
            if (L < 1) ym = 0.0 else ym += 254.0 / floor(L)
            refs += ty
            val rounded = rounded(ym).toInt()
            if (rounded in 0..1023) mapped += color(rounded)
            ty -= 1
        }
        return mapOf("Z" to listOf(zOut), "reference_points" to refs, "colors" to mapped)
    }
}
