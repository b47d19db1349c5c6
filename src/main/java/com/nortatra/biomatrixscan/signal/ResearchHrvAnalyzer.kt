/*
 * Computes HRV metrics from an already accepted RR-interval window and merges them into the
 * results of HrvAnalyzer and ReportAnalyzer. analyze scales the intervals, skips successive
 * differences that cross declared breaks, and sends the longest unbroken segment to spectrum.
 * spectrum resamples beat times with naturalSpline, applies a Hann window, zero-pads to a power of
 * two, runs fft, and integrates three bands with spectrumIntegral. Band powers also become integer
 * tiers that always sum to 100 when any power exists.
 */
package com.nortatra.biomatrixscan.signal

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.sqrt

object ResearchHrvAnalyzer {
    const val VERSION = "BMS-HRV-2.0"
    const val RESAMPLE_HZ = 4.0
    /**
     * This is the shortest unbroken segment, in seconds of summed intervals, that gets band
     * powers. Shorter segments report zero for all three bands.
     */
    const val MIN_SPECTRUM_SECONDS = 66.66666666666667

    fun analyze(
        rrIntervalsMs: List<Int>,
        recordingQualityPercent: Double,
        calendarAge: Int,
        breakBeforeIndices: List<Int> = emptyList(),
        timingScale: Double = 1.0,
    ): EvidenceBasedResult {
        // The list must hold 5 to 299 intervals, so the sdnn divisor (size minus one) is never
        // zero.
        require(rrIntervalsMs.size in 5 until 300)
        require(recordingQualityPercent.isFinite())
        require(timingScale.isFinite() && timingScale > 0.0)
        // HrvAnalyzer.acceptedIntervals must return the list unchanged, so callers must pass a
        // window that is already filtered.
        require(HrvAnalyzer.acceptedIntervals(rrIntervalsMs) == rrIntervalsMs) {
            "Research analysis requires the already accepted capture window"
        }
        // A break at index i cuts the link between intervals i-1 and i. Index 0 is rejected, and
        // duplicates are removed next, so segment boundaries are strictly increasing.
        require(breakBeforeIndices.all { it in 1 until rrIntervalsMs.size })
        val breaks = breakBeforeIndices.distinct().sorted()
        val breakAt = breaks.toSet()
        // Scale before differencing.
        val scaled = rrIntervalsMs.map { it * timingScale }
        val mean = scaled.average()
        // Differences whose later index is a break are skipped. Example: scaled 800, 810, 790, 805
        // with a break at 2 gives only the differences 10 and 15.
        val successive = (1 until scaled.size).filterNot { breakAt.contains(it) }.map { scaled[it] - scaled[it - 1] }
        val sdnn = sqrt(scaled.sumOf { (it - mean) * (it - mean) } / (scaled.size - 1))
        val rmssd = if (successive.isEmpty()) 0.0 else sqrt(successive.sumOf { it * it } / successive.size)
        val boundaries = listOf(0) + breaks + listOf(scaled.size)
        val continuousSegments = boundaries.zipWithNext { start, end -> scaled.subList(start, end) }
        // Chooses the segment that spans the most time. The first interval is dropped because the
        // spectral time axis starts at that beat. The strict comparison keeps the earlier segment
        // on a tie.
        val spectrumSignal = continuousSegments.reduce { best, candidate -> if (candidate.drop(1).sum() > best.drop(1).sum()) candidate else best }
        val segmentSeconds = spectrumSignal.drop(1).sum() / 1000.0
        val spectrum = if (segmentSeconds >= MIN_SPECTRUM_SECONDS) spectrum(spectrumSignal)
            else doubleArrayOf(0.0, 0.0, 0.0)
        // The base result comes from the unscaled list with the scale passed through. Its timing
        // and spectral fields are overwritten below with the scaled values.
        val base = HrvAnalyzer.analyze(rrIntervalsMs, recordingQualityPercent, timingScale = timingScale)
        val heartRate = 60_000.0 / mean
        val expandedBase = base.copy(
            heartRateBpm = heartRate,
            meanRrMs = mean,
            minRrMs = scaled.minOrNull()!!,
            maxRrMs = scaled.maxOrNull()!!,
            sdnnMs = sdnn,
            rmssdMs = rmssd,
            pnn50Percent = successive.count { kotlin.math.abs(it) > 50.0 } * 100.0 / scaled.size,
            vlfPower = spectrum[0],
            lfPower = spectrum[1],
            hfPower = spectrum[2],
            totalPower = spectrum.sum(),
            lfHfRatio = if (spectrum[2] > 1e-12) spectrum[1] / spectrum[2] else 0.0,
            reliabilityPercent = recordingQualityPercent.coerceIn(0.0, 100.0),
        )

        // Reproducible power-tier allocation; confidence itself is produced by the shared calibrated form.
        val totalPower = spectrum.sum()
        val exactTier = spectrum.map { if (totalPower > 0.0) it * 100.0 / totalPower else 0.0 }
        // Each share is rounded half up, and the remainder goes to the largest band. Example:
        // 33.4, 33.4 and 33.2 each round to 33, which sums to 99. The first 33.4 becomes 34,
        // because maxByOrNull keeps the first maximum.
        val tiers = exactTier.map { kotlin.math.floor(it + 0.5).toInt() }.toMutableList()
        if (totalPower > 0.0) {
            val winner = exactTier.indices.maxByOrNull { exactTier[it] }!!
            tiers[winner] += 100 - tiers.sum()
        }

        // Confidence is calibrated from the unexpanded base and replaces its reliability before
        // interpretation.
        val confidence = ReportAnalyzer.reliabilityCalibrated(base)
        val bounded = base.copy(reliabilityPercent = confidence)
        val standardInterpretation = ReportAnalyzer.analyzeCalibrated(bounded, calendarAge, rrIntervalsMs)
        val interpretation = standardInterpretation.copy(
            frequencyPercent = listOf("VLF", "LF", "HF").mapIndexed { index, label -> NamedScore(label, tiers[index]) },
            hrvMethod = HrvMethodInfo(VERSION, timingScale, successive.size, segmentSeconds, breaks),
        )
        return EvidenceBasedResult(expandedBase, interpretation)
    }

    private fun spectrum(rr: List<Double>): DoubleArray {
        // A constant series has no variability, so it returns zero powers without resampling.
        if (rr.all { it == rr.first() }) return doubleArrayOf(0.0, 0.0, 0.0)
        val time = DoubleArray(rr.size)
        for (index in 1 until rr.size) time[index] = time[index - 1] + rr[index] / 1000.0
        // Example: beat times ending at 79.0 s give 317 samples at 0, 0.25 … 79.0 s. fftSize then
        // grows to 512, so bins are 4/512 Hz apart.
        val sampleCount = floor(time.last() * RESAMPLE_HZ).toInt() + 1
        val y = rr.toDoubleArray()
        val sampled = DoubleArray(sampleCount) { it / RESAMPLE_HZ }
        val resampled = naturalSpline(time, y, sampled)
        val mean = resampled.average()
        var fftSize = 1
        while (fftSize < sampleCount) fftSize *= 2
        val real = DoubleArray(fftSize)
        val imaginary = DoubleArray(fftSize)
        var windowEnergy = 0.0
        for (index in resampled.indices) {
            // The window spans only the real samples, and the padding stays zero. The summed
            // squared window normalizes the density below.
            val window = 0.5 - 0.5 * cos(2.0 * PI * index / sampleCount)
            real[index] = (resampled[index] - mean) * window
            windowEnergy += window * window
        }
        fft(real, imaginary)
        val bins = DoubleArray(fftSize / 2 + 1)
        for (index in bins.indices) {
            val density = (real[index] * real[index] + imaginary[index] * imaginary[index]) /
                (windowEnergy * RESAMPLE_HZ)
            // DC and Nyquist appear once in a real signal's spectrum. Every other bin is doubled
            // to fold in its negative-frequency twin.
            bins[index] = if (index == 0 || index == fftSize / 2) density else density * 2.0
        }
        val spectralResolution = RESAMPLE_HZ / fftSize
        return doubleArrayOf(
            spectrumIntegral(bins, spectralResolution, 0.0033, 0.04),
            spectrumIntegral(bins, spectralResolution, 0.04, 0.15),
            spectrumIntegral(bins, spectralResolution, 0.15, 0.4),
        )
    }

    /**
     * Integrates the piecewise-linear density by trapezoids, clipping each bin interval to the
     * band so that edge bins count only their overlap.
     */
    private fun spectrumIntegral(bins: DoubleArray, resolution: Double, lower: Double, upper: Double): Double {
        var area = 0.0
        for (index in 0 until bins.lastIndex) {
            val left = index * resolution
            val right = (index + 1) * resolution
            val start = max(lower, left)
            val end = min(upper, right)
            if (end > start) {
                val slope = (bins[index + 1] - bins[index]) / resolution
                val startValue = bins[index] + slope * (start - left)
                val endValue = bins[index] + slope * (end - left)
                area += 0.5 * (startValue + endValue) * (end - start)
            }
        }
        return area.coerceAtLeast(0.0)
    }

    /**
     * Natural cubic spline: the tridiagonal system for second derivatives is reduced forward here
     * and back-substituted below, with both end curvatures zero. Beat times must be strictly
     * increasing, because each h is a divisor.
     */
    private fun naturalSpline(x: DoubleArray, y: DoubleArray, targets: DoubleArray): DoubleArray {
        val n = x.size
        val h = DoubleArray(n - 1) { x[it + 1] - x[it] }
        val b = DoubleArray(n) { 1.0 }
        val c = DoubleArray(n)
        val d = DoubleArray(n)
        for (i in 1 until n - 1) {
            val l = h[i - 1] / b[i - 1]
            b[i] = 2.0 * (h[i - 1] + h[i]) - l * c[i - 1]
            c[i] = h[i]
            d[i] = 6.0 * ((y[i + 1] - y[i]) / h[i] - (y[i] - y[i - 1]) / h[i - 1]) - l * d[i - 1]
        }
        val curvature = DoubleArray(n)
        for (i in n - 2 downTo 1) {
            curvature[i] = (d[i] - c[i] * curvature[i + 1]) / b[i]
        }
        var cursor = 0
        return DoubleArray(targets.size) { target ->
            val t = targets[target].coerceIn(x.first(), x.last())
            // The cursor only moves forward, so targets must be ascending, as the evenly spaced
            // samples are.
            while (cursor < n - 2 && x[cursor + 1] < t) cursor++
            val width = h[cursor]
            val upper = (x[cursor + 1] - t) / width
            val lower = (t - x[cursor]) / width
            upper * y[cursor] + lower * y[cursor + 1] +
                ((upper * upper * upper - upper) * curvature[cursor] +
                    (lower * lower * lower - lower) * curvature[cursor + 1]) * width * width / 6.0
        }
    }

    /**
     * In-place radix-2 transform, so n must be a power of two. Bit reversal permutes only real, so
     * imaginary must be all zeros on entry, as spectrum supplies.
     */
    private fun fft(real: DoubleArray, imaginary: DoubleArray) {
        val n = real.size
        var bitReversed = 0
        for (input in 1 until n) {
            var bit = n shr 1
            while (bitReversed and bit != 0) {
                bitReversed = bitReversed xor bit
                bit = bit shr 1
            }
            bitReversed = bitReversed xor bit
            if (input < bitReversed) {
                val swapReal = real[input]; real[input] = real[bitReversed]; real[bitReversed] = swapReal
            }
        }
        var length = 2
        while (length <= n) {
            // The negative angle gives the forward transform. Each stage combines values half a
            // block apart using these twiddle factors.
            val angle = -2.0 * PI / length
            var block = 0
            while (block < n) {
                for (pair in 0 until length / 2) {
                    val left = block + pair
                    val right = left + length / 2
                    val nr = cos(angle * pair)
                    val ni = sin(angle * pair)
                    val tr = real[right] * nr - imaginary[right] * ni
                    val ti = real[right] * ni + imaginary[right] * nr
                    real[right] = real[left] - tr
                    imaginary[right] = imaginary[left] - ti
                    real[left] += tr
                    imaginary[left] += ti
                }
                block += length
            }
            length = length shl 1
        }
    }
}
