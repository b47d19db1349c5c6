/*
 * Detects R peaks in a stream of unsigned 16-bit samples and returns the RR intervals between them
 * in milliseconds. Each sample's distance from a slowly tracking baseline is compared with an
 * adaptive noise threshold. A run of samples above the threshold keeps its largest point as the
 * candidate peak, and the candidate is confirmed once the signal falls well below the threshold.
 * All state carries over between accept calls, so an interval can span two buffers. reset, prime
 * and skipSamples change that state between calls.
 */
package com.nortatra.biomatrixscan.signal

import kotlin.math.abs

class RPeakDetector(
    sampleRateHz: Int = 1_000
) {
    private var sampleRateHz = sampleRateHz
    private var sampleIndex = 0L
    /**
     * While this is null, the next sample only seeds the baseline and cannot yield a peak.
     */
    private var baseline: Double? = null
    private var noiseMean = 4.0
    private var noiseDeviation = 2.0
    private var candidatePeak = 0.0
    private var candidateIndex = 0L
    private var trackingCandidate = false
    private var lastPeakIndex = -1L

    fun reset(newSampleRateHz: Int = sampleRateHz) {
        sampleRateHz = newSampleRateHz
        sampleIndex = 0L
        baseline = null
        noiseMean = 4.0
        noiseDeviation = 2.0
        candidatePeak = 0.0
        candidateIndex = 0L
        trackingCandidate = false
        lastPeakIndex = -1L
    }

    /**
     * Floors keep the threshold meaningful for low calibrated noise. For example, noise 6 gives a
     * mean of 6 and a deviation of 3, so the threshold is max(12, 6 + 3 * 4.5) = 19.5.
     */
    fun prime(calibratedBaseline: Double, calibratedNoise: Double) {
        baseline = calibratedBaseline
        noiseMean = calibratedNoise.coerceAtLeast(2.0)
        noiseDeviation = (calibratedNoise * 0.5).coerceAtLeast(1.0)
    }

    /**
     * The index still advances, so the next interval includes the skipped time. Any open candidate
     * is dropped, but lastPeakIndex is kept.
     */
    fun skipSamples(count: Int) {
        if (count <= 0) return
        sampleIndex += count.toLong()
        trackingCandidate = false
        candidatePeak = 0.0
    }

    fun accept(samples: ShortArray): List<Int> {
        val peaks = mutableListOf<Int>()
        for (rawSample in samples) {
            // Samples are read as unsigned 16-bit values.
            val sample = rawSample.toInt() and 0xffff
            val current = baseline
            if (current == null) {
                baseline = sample.toDouble()
                sampleIndex++
                continue
            }
            // The baseline moves only 0.2% of the way toward each sample, so it follows slow drift
            // rather than a QRS spike.
            val updatedBaseline = current + (sample - current) * 0.002
            baseline = updatedBaseline

            val moment = abs(sample - updatedBaseline)
            val noiseThreshold = maxOf(12.0, noiseMean + noiseDeviation * 4.5)
            if (moment >= noiseThreshold) {
                // Within one run above the threshold, only the largest moment and its index are
                // kept.
                if (!trackingCandidate || moment > candidatePeak) {
                    candidatePeak = moment
                    candidateIndex = sampleIndex
                }
                trackingCandidate = true
            } else {
                // Noise statistics learn only from samples below the threshold, so peaks do not
                // raise their own threshold.
                noiseMean += (moment - noiseMean) * 0.01
                noiseDeviation += (abs(moment - noiseMean) - noiseDeviation) * 0.01
                // Hysteresis means samples between 55% and 100% of the threshold keep the
                // candidate open instead of closing it.
                if (trackingCandidate && moment < noiseThreshold * 0.55) {
                    // Peaks closer than 250 ms to the previous one are ignored.
                    val refractory = sampleRateHz * 250L / 1_000L
                    val lastPeak = lastPeakIndex
                    // A candidate inside the refractory window is dropped without moving
                    // lastPeakIndex.
                    if (lastPeak < 0L || candidateIndex - lastPeak >= refractory) {
                        if (lastPeak >= 0L) {
                            // For example, at 500 Hz with peaks 400 samples apart, the interval is
                            // 400 * 1000 / 500 = 800 ms. An interval outside 300 to 2000 ms is not
                            // emitted, but the peak still becomes the new reference.
                            val intervalMs = ((candidateIndex - lastPeak) * 1_000L / sampleRateHz).toInt()
                            if (intervalMs in 300..2_000) peaks.add(intervalMs)
                        }
                        lastPeakIndex = candidateIndex
                    }
                    trackingCandidate = false
                    candidatePeak = 0.0
                }
            }
            sampleIndex++
        }
        return peaks
    }
}
