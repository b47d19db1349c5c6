/*
 * Turns a series of R-R intervals into a description of a colored field: quality and rescan
 * reasons, a normalized state, two colors, scale, texture, opacity, a center shift, a 61-point
 * contour and a hash. analyze is the entry point. It filters and scales the intervals, then
 * derives quality, features and state, and passes the state on to the color, shift and contour
 * helpers. Whether an age is supplied decides two things: free legacy hues or named anchor colors,
 * and the algorithm version string, which is also hashed. The object keeps no mutable state, and
 * the private helpers are pure calculations on lists and angles.
 */
package com.nortatra.biomatrixscan.signal

import java.security.MessageDigest
import java.util.Locale
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.floor
import kotlin.math.ln
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt

internal object AuraFieldAnalyzer {
    /**
     * Number of raw intervals counted as a complete capture; it sets progress, the
     * INCOMPLETE_CAPTURE reason and the availability factor of the center shift.
     */
    const val TARGET_RR_COUNT = 299

    /**
     * Version reported and hashed when no age is given; the fixed 35/50 ms references and
     * legacyColors are used then.
     */
    const val LEGACY_ALGORITHM_VERSION = "1.0.1-bms299-shift"

    /**
     * Version reported and hashed when an age is given, together with age-adjusted references and
     * ageAwareColors.
     */
    const val ALGORITHM_VERSION = "1.2.0-bms299-age12-shift"

    /**
     * Ages below this bound are raised to it before the references are computed.
     */
    private const val MIN_REFERENCE_AGE_YEARS = 20.0

    /**
     * Ages above this bound are lowered to it, so every age over 75 gets the 75-year references.
     */
    private const val MAX_REFERENCE_AGE_YEARS = 75.0

    /**
     * Age at which the references equal their 35 ms RMSSD and 50 ms SDNN bases.
     */
    private const val REFERENCE_AGE_YEARS = 40.0

    /**
     * Length of every contour returned, including the all-zero fallbacks.
     */
    private const val CONTOUR_POINT_COUNT = 61

    /**
     * With fewer accepted intervals than this, analyze returns null and fieldCenterShift returns a
     * zero shift.
     */
    private const val MIN_PREVIEW_NN_COUNT = 8

    /**
     * @param rrIntervalsMs Raw R-R intervals in milliseconds.
     * @param classifications Per-interval classifications; must be empty or match the interval count.
     * @param timingScale Positive multiplier applied to every accepted interval.
     */
    fun analyze(
        rrIntervalsMs: List<Int>,
        classifications: List<Int> = emptyList(),
        reliabilityPercent: Double,
        phase: AuraFieldPhase,
        timingScale: Double = 1.0,
        ageYears: Int? = null,
    ): AuraFieldPresentation? {
        // A non-positive, NaN or infinite scale throws IllegalArgumentException instead of
        // producing a null result.
        require(timingScale.isFinite() && timingScale > 0.0) { "Timing scale must be positive" }
        // Classifications are paired index by index with the intervals, so a length mismatch
        // throws; an empty list is passed on unchanged.
        require(classifications.isEmpty() || classifications.size == rrIntervalsMs.size) {
            "R-R classifications must be empty or match the interval count"
        }

        // Scaling happens after filtering, so durations, features, contour and hash all see the
        // scaled values as Doubles.
        val accepted = HrvAnalyzer.acceptedIntervals(rrIntervalsMs, classifications)
            .map { it * timingScale }
        // This also guarantees at least two successive differences and a nonzero n − 1 divisor in
        // features.
        if (accepted.size < MIN_PREVIEW_NN_COUNT) return null

        // Only accepted intervals count toward duration; 300 accepted intervals of 800 ms give 240
        // s.
        val durationSeconds = accepted.sum() / 1_000.0
        // Share of raw intervals that were not accepted: 299 raw and 284 accepted gives about
        // 0.05. An empty raw list counts as all artifacts, which also avoids dividing by zero.
        val artifactFraction = if (rrIntervalsMs.isEmpty()) {
            1.0
        } else {
            (1.0 - accepted.size.toDouble() / rrIntervalsMs.size).coerceIn(0.0, 1.0)
        }
        // Computed once because it feeds both the confidence and the stability value of the state.
        val stationarity = stationarityQuality(accepted)
        val quality = quality(
            acceptedCount = accepted.size,
            totalCount = rrIntervalsMs.size,
            durationSeconds = durationSeconds,
            artifactFraction = artifactFraction,
            signalQuality = reliabilityPercent / 100.0,
            stationarityQuality = stationarity,
            phase = phase,
        )
        // ageYears only moves the variability references; every other state value ignores it.
        val state = state(
            features = features(accepted),
            stationarityQuality = stationarity,
            durationSeconds = durationSeconds,
            ageYears = ageYears,
        )
        // A null age selects the legacy palette and any age the named anchors; the same choice
        // picks the version below, so the hash also tells the two paths apart.
        val colors = if (ageYears == null) {
            legacyColors(state, quality.confidence)
        } else {
            ageAwareColors(state, quality.confidence)
        }
        // Shift and contour depend only on the accepted, scaled intervals, not on age or quality.
        val shift = fieldCenterShift(accepted)
        val contour = contourFingerprint(accepted)
        val algorithmVersion = if (ageYears == null) {
            LEGACY_ALGORITHM_VERSION
        } else {
            ALGORITHM_VERSION
        }
        // Detail scale spans 0.86 to 1.14, the maximal terms summing exactly to the upper clamp.
        // Texture amplitude likewise spans 0.018 to 0.078 and is largest for an unorganized,
        // complex rhythm.
        val detailScale = (0.86 + state.variability * 0.2 + state.rhythmicOrganization * 0.08)
            .coerceIn(0.86, 1.14)
        // Texture amplitude grows with irregularity and with complexity.
        val textureAmplitude = (
            0.018 +
                (1.0 - state.rhythmicOrganization) * 0.06 *
                (0.4 + state.complexity * 0.6)
        ).coerceIn(0.018, 0.078)
        // Opacity terms span 0.40 to 0.80. Progress counts raw intervals against TARGET_RR_COUNT,
        // so 150 raw intervals give about 0.50.
        return AuraFieldPresentation(
            status = when {
                // A live preview is always PREVIEW. Reason codes are only produced in the FINAL
                // phase, so RESCAN_REQUIRED can only arise there.
                phase == AuraFieldPhase.LIVE_PREVIEW -> AuraFieldStatus.PREVIEW
                quality.reasonCodes.isNotEmpty() -> AuraFieldStatus.RESCAN_REQUIRED
                else -> AuraFieldStatus.FINAL
            },
            quality = quality,
            state = state,
            primaryColor = colors.first,
            secondaryColor = colors.second,
            fieldScale = detailScale,
            roughness = textureAmplitude,
            fieldOpacity = (0.4 + quality.confidence * 0.28 + state.stability * 0.12)
                .coerceIn(0.38, 0.80),
            fieldCenterShiftX = shift.x,
            fieldCenterShiftY = shift.y,
            contourVertical = contour,
            contourSourceHash = contourHash(accepted, algorithmVersion),
            acceptedNnCount = accepted.size,
            totalRrCount = rrIntervalsMs.size,
            progress = (rrIntervalsMs.size.toDouble() / TARGET_RR_COUNT).coerceIn(0.0, 1.0),
            durationSeconds = durationSeconds,
            algorithmVersion = algorithmVersion,
        )
    }

    /**
     * x follows the drift between the opening and closing thirds of the series. y follows where in
     * time the beat-to-beat changes concentrate. Both shrink while few intervals exist.
     */
    private fun fieldCenterShift(nnMs: List<Double>): FieldCenterShift {
        if (nnMs.size < MIN_PREVIEW_NN_COUNT) {
            return FieldCenterShift(0.0, 0.0)
        }

        val medianInterval = median(nnMs)
        val deviations = nnMs.map { kotlin.math.abs(it - medianInterval) }
        // Robust spread is the median absolute deviation times 1.4826, floored at 2% of the
        // median; with median 800 ms and MAD 20 ms it is about 29.7 ms.
        val scale = max(median(deviations) * 1.4826, medianInterval * 0.02)
        // Each edge block is a third of the intervals but at least two; 299 intervals give blocks
        // of 99.
        val edgeCount = max(2, nnMs.size / 3)
        val begin = median(nnMs.take(edgeCount))
        val end = median(nnMs.takeLast(edgeCount))
        // Drift is measured in units of 2.5 spreads: with begin 780 ms, end 820 ms and the spread
        // above, 40 / 74.1 ≈ 0.54.
        val horizontal = ((end - begin) / max(scale * 2.5, 1.0)).coerceIn(-1.0, 1.0)

        // Vertical is the center of mass of absolute successive differences over normalized time:
        // late changes push it toward +1, early ones toward −1.
        val differences = nnMs.zipWithNext { before, after -> kotlin.math.abs(after - before) }
        val total = differences.sum()
        // A constant series has no differences to weigh, so the vertical term is zero.
        val vertical = if (total <= 1e-9) {
            0.0
        } else {
            val weightedCenter = differences.mapIndexed { index, value ->
                value * ((index + 0.5) / differences.size)
            }.sum() / total
            ((weightedCenter - 0.5) * 2.0).coerceIn(-1.0, 1.0)
        }

        // Availability is the square root of progress, so 75 intervals give about 0.50; the shift
        // never exceeds 0.085 horizontally and 0.040 vertically.
        val availability = sqrt((nnMs.size.toDouble() / TARGET_RR_COUNT).coerceIn(0.0, 1.0))
        return FieldCenterShift(
            x = horizontal * 0.085 * availability,
            y = vertical * 0.040 * availability,
        )
    }

    /**
     * Time-domain statistics are computed here; spectral and entropy measures are delegated and
     * may be null for short or flat series.
     */
    private fun features(nnMs: List<Double>): AuraFeatures {
        val mean = nnMs.average()
        val successiveDifferences = nnMs.zipWithNext { before, after -> after - before }
        // RMSSD is the root mean square of successive differences; SDNN below uses the sample n −
        // 1 divisor.
        val rmssd = sqrt(successiveDifferences.sumOf { it * it } / successiveDifferences.size)
        val sdnn = sqrt(
            nnMs.sumOf { interval -> (interval - mean).pow(2.0) } / (nnMs.size - 1)
        )
        val spectrum = spectrumFeatures(nnMs)
        // Heart rate in beats per minute is 60 000 over the mean interval in ms, so 800 ms gives
        // 75 bpm.
        return AuraFeatures(
            meanHeartRate = 60_000.0 / mean,
            rmssdMs = rmssd,
            sdnnMs = sdnn,
            peakConcentration = spectrum?.peakConcentration,
            sampleEntropy = sampleEntropy(nnMs),
            lfFraction = spectrum?.lfFraction,
            hfFraction = spectrum?.hfFraction,
        )
    }

    /**
     * Combines signal, acceptance, duration and stationarity into one confidence and, in the final
     * phase, a list of rescan reasons.
     */
    private fun quality(
        acceptedCount: Int,
        totalCount: Int,
        durationSeconds: Double,
        artifactFraction: Double,
        signalQuality: Double,
        stationarityQuality: Double,
        phase: AuraFieldPhase,
    ): AuraFieldQuality {
        val qualityValue = signalQuality.clamp()
        // Acceptance quality falls linearly to zero at 10% artifacts, so 5% gives 0.5.
        val noiseQuality = (1.0 - artifactFraction / 0.10).clamp()
        // Duration quality ramps from 0 at 180 s to 1 at 300 s; 240 s gives 0.5.
        val durationQuality = ((durationSeconds - 180.0) / 120.0).clamp()
        val smoothedStationarity = stationarityQuality.clamp()
        // The weights sum to 1, so the clamped inputs keep raw confidence within 0..1.
        val rawConfidence =
            0.35 * qualityValue +
                0.30 * noiseQuality +
                0.20 * durationQuality +
                0.15 * smoothedStationarity
        // Under 240 s or over 5% artifacts, confidence cannot exceed 0.79 even with perfect
        // inputs.
        var confidence = if (durationSeconds < 240.0 || artifactFraction > 0.05) {
            rawConfidence.coerceAtMost(0.79)
        } else {
            rawConfidence
        }
        if (phase == AuraFieldPhase.LIVE_PREVIEW) {
            // The factor is 0.35 plus 0.65 times the square root of progress, with 299 matching
            // TARGET_RR_COUNT; 75 raw intervals give about 0.68.
            val provisional = (0.35 + 0.65 * sqrt((totalCount / 299.0).coerceIn(0.0, 1.0)))
            confidence *= provisional
        }
        confidence = confidence.clamp()

        // LOW_SCAN_CONFIDENCE is added only when confidence is below 0.65 and no more specific
        // reason was found.
        val reasons = buildList {
            if (phase == AuraFieldPhase.FINAL) {
                if (totalCount < TARGET_RR_COUNT) add("INCOMPLETE_CAPTURE")
                if (durationSeconds < 180.0) add("DURATION_TOO_SHORT")
                if (artifactFraction > 0.10) add("EXCESSIVE_ARTIFACTS")
                if (qualityValue < 0.50) add("LOW_SIGNAL_QUALITY")
                if (smoothedStationarity < 0.35) add("NON_STATIONARY_RECORDING")
                if (confidence < 0.65 && isEmpty()) add("LOW_SCAN_CONFIDENCE")
            }
        }
        return AuraFieldQuality(
            signalQuality = qualityValue,
            acceptanceQuality = noiseQuality,
            durationQuality = durationQuality,
            stationarityQuality = smoothedStationarity,
            confidence = confidence,
            reasonCodes = reasons.distinct(),
        )
    }

    /**
     * Maps features to five values in 0..1. Heart rate gives activation, RMSSD and SDNN give
     * variability, spectral peak concentration gives rhythmic organization, entropy gives
     * complexity and stationarity gives stability.
     */
    private fun state(
        features: AuraFeatures,
        stationarityQuality: Double,
        durationSeconds: Double,
        ageYears: Int?,
    ): AuraFieldState {
        // Logistic centered at 72 bpm with a 12 bpm scale: 84 bpm gives about 0.73, 60 bpm about
        // 0.27.
        val activation = sigmoid((features.meanHeartRate - 72.0) / 12.0)
        val ageReferences = ageAdjustedReferences(ageYears)
        // Log ratios to the references make a value at the reference score 0.5, and doubling RMSSD
        // (ln 2 / 0.55 ≈ 1.26) raises its term to about 0.78. Values under 1 ms are raised to 1 to
        // keep the log finite.
        val variability = (
            0.60 * sigmoid((ln(features.rmssdMs.coerceAtLeast(1.0)) - ln(ageReferences.rmssdMs)) / 0.55) +
                0.40 * sigmoid((ln(features.sdnnMs.coerceAtLeast(1.0)) - ln(ageReferences.sdnnMs)) / 0.50)
            ).clamp()
        // Without a spectrum, organization is neutral at 0.5.
        val organization = features.peakConcentration
            ?.let { smoothstep(0.10, 0.50, it) }
            ?: 0.5
        // Organization only takes effect as duration goes from 180 to 240 s; at 210 s the result
        // lies halfway between 0.5 and organization.
        val phaseStability =
            (0.5 + ((durationSeconds - 180.0) / 60.0).clamp() * (organization - 0.5))
                .clamp()
        // Missing entropy also defaults to the neutral 0.5.
        val complexity = (features.sampleEntropy?.let { smoothstep(0.50, 2.0, it) } ?: 0.5).clamp()
        return AuraFieldState(
            activation = activation.clamp(),
            variability = variability,
            rhythmicOrganization = phaseStability,
            complexity = complexity,
            stability = stationarityQuality.clamp(),
        )
    }

    /**
     * Returns age-adjusted RMSSD and SDNN references. Ages are coerced to the 20-75 year
     * range; without an age the fixed references of 35 ms and 50 ms are used.
     */
    private fun ageAdjustedReferences(ageYears: Int?): AgeAdjustedReferences {
        if (ageYears == null) {
            return AgeAdjustedReferences(rmssdMs = 35.0, sdnnMs = 50.0)
        }

        val age = ageYears.toDouble()
            .coerceIn(MIN_REFERENCE_AGE_YEARS, MAX_REFERENCE_AGE_YEARS)

        // RMSSD declines faster up to 60 years, then more gently.
        val rmssdMs = if (age <= 60.0) {
            // Age 20 gives about 44.0 ms, age 40 exactly 35 ms and age 60 about 27.8 ms.
            35.0 * exp((age - REFERENCE_AGE_YEARS) * -0.0115)
        } else {
            // Starting from the 60-year value keeps the curve continuous; age 75 gives about 27.0
            // ms.
            35.0 * exp((60.0 - REFERENCE_AGE_YEARS) * -0.0115) * exp((age - 60.0) * -0.0020)
        }

        // SDNN keeps the 35:50 ratio at age 40 and follows the square root of the RMSSD change.
        val sdnnMs = 50.0 * sqrt(rmssdMs / 35.0)
        // At 60 years SDNN is 50 × √(27.8 / 35) ≈ 44.6 ms.
        return AgeAdjustedReferences(rmssdMs = rmssdMs, sdnnMs = sdnnMs)
    }

    /**
     * Places variability and activation on a plane centered at 0.5/0.5 and reads a hue from the
     * direction of that point.
     */
    private fun legacyColors(
        state: AuraFieldState,
        confidence: Double,
    ): Pair<AuraFieldColor, AuraFieldColor> {
        val horizontal = state.variability * 2.0 - 1.0
        val vertical = state.activation * 2.0 - 1.0
        // Distance from the center is clamped to 1, so corners are no more intense than edge
        // midpoints.
        val intensity = sqrt(horizontal * horizontal + vertical * vertical).clamp()
        val angle = Math.toDegrees(atan2(vertical, horizontal))

        // Hue starts at neutral green (120 degrees) and moves toward the
        // direction-dependent hue as the intensity grows.
        val directionalHue = directionalHue(angle)
        // Below intensity 0.15 the hue stays at 120 degrees; from 0.90 on it equals the
        // directional hue.
        val baseHue = circularLerp(
            start = 120.0,
            end = directionalHue,
            fraction = smoothstep(0.15, 0.90, intensity),
        )
        // Saturation stays within 0.35-0.88 and brightness within 0.58-0.95; confidence only
        // affects saturation.
        val saturation = ((0.52 + state.rhythmicOrganization * 0.30) * (0.70 + confidence * 0.30))
            .coerceIn(0.35, 0.88)
        val brightness = (0.60 + state.variability * 0.22 + state.rhythmicOrganization * 0.10 + state.stability * 0.05)
            .coerceIn(0.58, 0.95)
        // Complexity turns the secondary hue by up to 18 degrees either way; 0.5 leaves it at the
        // primary hue.
        val secondaryHue = wrapDegrees(baseHue + (state.complexity * 2.0 - 1.0) * 18.0)

        // The secondary color is 12% less saturated and 0.06 brighter, capped at 1.
        return makeColor(baseHue, saturation, brightness) to
            makeColor(secondaryHue, saturation * 0.88, (brightness + 0.06).coerceAtMost(1.0))
    }

    /**
     * Snaps the legacy hue to a named anchor, then lightly adjusts its saturation and brightness
     * from confidence and state.
     */
    private fun ageAwareColors(
        state: AuraFieldState,
        confidence: Double,
    ): Pair<AuraFieldColor, AuraFieldColor> {
        val horizontal = state.variability * 2.0 - 1.0
        val vertical = state.activation * 2.0 - 1.0
        val intensity = sqrt(horizontal * horizontal + vertical * vertical).clamp()
        val angle = Math.toDegrees(atan2(vertical, horizontal))
        // Near-neutral activation and variability with an organized, stable rhythm give white.
        // Otherwise the hue is snapped to the closest of the eleven anchors.
        val anchor = if (intensity <= 0.20 && state.rhythmicOrganization >= 0.58 && state.stability >= 0.55) {
            whiteBodyColor
        } else {
            val directionalHue = directionalHue(angle)
            val baseHue = circularLerp(
                start = 120.0,
                end = directionalHue,
                fraction = smoothstep(0.15, 0.90, intensity),
            )
            // On equal distances minBy keeps the earlier anchor in the list.
            bodyColorAnchors.minBy { circularDistance(baseHue, it.hueDegrees) }
        }

        // Confidence scales the saturation.
        val saturationScale = (0.82 + confidence.clamp() * 0.18)
        // Brightness moves at most ±0.06 around the anchor value; makeColor clamps the final
        // values into 0..1.
        val brightnessAdjustment =
            (state.variability - 0.5) * 0.05 +
            (state.rhythmicOrganization - 0.5) * 0.04 +
            (state.stability - 0.5) * 0.03
        val inner = makeColor(
            hue = anchor.hueDegrees,
            saturation = anchor.saturation * saturationScale,
            brightness = anchor.brightness + brightnessAdjustment,
            name = anchor.name,
        )
        // White keeps hue 0 for the outer color, while other anchors turn by up to 10 degrees with
        // complexity. The outer color is 18% less saturated and 0.05 brighter, and both colors
        // carry the anchor name.
        val outer = makeColor(
            hue = if (anchor.name == "White") 0.0 else wrapDegrees(
                anchor.hueDegrees + (state.complexity * 2.0 - 1.0) * 10.0
            ),
            saturation = anchor.saturation * saturationScale * 0.82,
            brightness = anchor.brightness + brightnessAdjustment + 0.05,
            name = anchor.name,
        )
        return inner to outer
    }

    /**
     * Describes how power is spread within 0.04-0.40 Hz after resampling to 4 Hz. Returns null
     * below 30 intervals, below 30 s or when the band has no power.
     */
    private fun spectrumFeatures(nnMs: List<Double>): SpectrumFeatures? {
        val durationSeconds = nnMs.sum() / 1_000.0
        if (nnMs.size < 30 || durationSeconds < 30.0) return null

        // Resample to an even 4 Hz clock.
        val rate = 4.0
        // A 300 s series gives 1200 samples and a bin spacing of 4/1200 ≈ 0.0033 Hz.
        val sampleCount = floor(durationSeconds * rate).toInt().coerceAtLeast(2)
        // times[i] is the start of interval i in seconds, the sum of all earlier intervals.
        val times = DoubleArray(nnMs.size)
        var elapsed = 0.0
        nnMs.forEachIndexed { index, interval ->
            times[index] = elapsed
            elapsed += interval / 1_000.0
        }

        val samples = DoubleArray(sampleCount)
        // Sample times only increase, so the interval index only moves forward and the scan stays
        // linear overall.
        var intervalIndex = 1
        repeat(sampleCount) { sampleIndex ->
            val time = sampleIndex / rate
            // Stops at the first interval starting at or after the sample time, or at the last
            // interval.
            while (intervalIndex < times.lastIndex && times[intervalIndex] < time) {
                intervalIndex++
            }
            val left = (intervalIndex - 1).coerceAtLeast(0)
            val startTime = times[left]
            val endTime = times[intervalIndex]
            // Interpolates between the values of the neighbouring intervals; equal times fall back
            // to the left value.
            val fraction = if (endTime <= startTime) {
                0.0
            } else {
                (time - startTime) / (endTime - startTime)
            }
            samples[sampleIndex] =
                nnMs[left] * (1.0 - fraction) + nnMs[intervalIndex] * fraction
        }

        // The mean is subtracted from every sample so the zero-frequency component does not leak
        // into the band.
        val mean = samples.average()
        val denominator = (sampleCount - 1).toDouble()
        val spectrum = mutableListOf<Pair<Double, Double>>()
        // Runs a direct DFT over all samples for in-band bins only; with 1200 samples these are
        // bins 12 through 119.
        for (frequencyBin in 1..(sampleCount / 2)) {
            val frequency = frequencyBin * rate / sampleCount
            // Only the 0.04-0.40 Hz band is kept.
            if (frequency < 0.04) continue
            if (frequency >= 0.40) break
            var real = 0.0
            var imaginary = 0.0
            for (index in 0 until sampleCount) {
                // A Hann taper, zero at both ends, reduces leakage from the finite window.
                val taper = if (sampleCount <= 1) {
                    1.0
                } else {
                    0.5 - 0.5 * cos(2.0 * PI * index / denominator)
                }
                val angle = 2.0 * PI * frequencyBin * index / sampleCount
                val centeredSample = (samples[index] - mean) * taper
                real += centeredSample * cos(angle)
                imaginary -= centeredSample * sin(angle)
            }
            // Power of a bin is the squared magnitude of the tapered, mean-removed sum.
            spectrum += frequency to (real * real + imaginary * imaginary)
        }

        val total = spectrum.sumOf { it.second }
        // No band power leaves no peak to measure.
        if (total <= 1e-12) return null
        val dominantFrequency = spectrum.maxBy { it.second }.first
        // Peak concentration is the share of band power within 0.015 Hz of the strongest bin,
        // which is ±4 bins at 1200 samples.
        val peakPower = spectrum
            .filter { kotlin.math.abs(it.first - dominantFrequency) <= 0.015 }
            .sumOf { it.second }
        // Every bin lies on one side of 0.15 Hz, so the lf and hf fractions sum to 1.
        val lf = spectrum.filter { it.first < 0.15 }.sumOf { it.second }
        val hf = spectrum.filter { it.first >= 0.15 }.sumOf { it.second }
        val lfHfTotal = lf + hf

        return SpectrumFeatures(
            peakConcentration = (peakPower / total).clamp(),
            lfFraction = if (lfHfTotal > 0.0) (lf / lfHfTotal).clamp() else 0.5,
            hfFraction = if (lfHfTotal > 0.0) (hf / lfHfTotal).clamp() else 0.5,
        )
    }

    /**
     * Sample entropy is −ln of the ratio between (dimension + 1)-point and dimension-point
     * template matches, with tolerance 0.2 SD. Returns null below 20 values, for flat data or when
     * either count is zero.
     */
    private fun sampleEntropy(values: List<Double>, dimension: Int = 2): Double? {
        if (values.size < 20) return null
        val mean = values.average()
        val standardDeviation = sqrt(values.sumOf { (it - mean).pow(2.0) } / (values.size - 1))
        val tolerance = 0.20 * standardDeviation
        if (tolerance <= 1e-9) return null

        // Counts pairs of windows whose points all lie within tolerance, position by position; the
        // cost grows with the square of the length.
        fun matches(length: Int): Long {
            val windows = values.size - length
            var count = 0L
            for (left in 0 until windows) {
                // Template matching must not use self-matches as additional evidence.
                for (right in left + 1..windows) {
                    val matched = (0 until length).all { offset ->
                        kotlin.math.abs(values[left + offset] - values[right + offset]) <= tolerance
                    }
                    if (matched) count++
                }
            }
            return count
        }

        val templateMatches = matches(dimension)
        val extendedMatches = matches(dimension + 1)
        if (templateMatches == 0L || extendedMatches == 0L) return null
        // Losing matches on extension raises the value: 100 template and 40 extended matches give
        // −ln 0.4 ≈ 0.92.
        return -ln(extendedMatches.toDouble() / templateMatches.toDouble())
    }

    /**
     * Splits the recording into five equal time segments, turns each into a mean heart rate and
     * scores how little those rates differ.
     */
    private fun stationarityQuality(nnMs: List<Double>): Double {
        val totalMs = nnMs.sum()
        if (totalMs <= 0.0) return 0.0
        val segments = MutableList(5) { mutableListOf<Double>() }
        var elapsed = 0.0
        nnMs.forEach { interval ->
            // Assign each interval by its center time.
            val center = elapsed + interval / 2.0
            // The segment is the center's share of total time times five; the coercion keeps the
            // index within 0..4.
            val index = floor(center / totalMs * segments.size).toInt()
                .coerceIn(0, segments.lastIndex)
            segments[index] += interval
            elapsed += interval
        }
        val means = segments.filter { it.isNotEmpty() }.map { 60_000.0 / it.average() }
        // With a single filled segment there is nothing to compare, so a neutral 0.5 is returned.
        if (means.size < 2) return 0.5
        val average = means.average().takeIf { it > 0.0 } ?: return 0.0
        val variance = means.sumOf { (it - average).pow(2.0) } / (means.size - 1)
        val coefficient = sqrt(variance) / average
        // A coefficient of variation of 10% or more scores 0. Rates of 60, 62, 64, 66 and 68 bpm
        // give about 0.049 and a score of about 0.51.
        return (1.0 - coefficient / 0.10).clamp()
    }

    /**
     * Builds a 61-point shape of beat-to-beat deviations. The steps are local detrending, robust
     * scaling, resampling and smoothing, then centering and scaling until the largest magnitude is
     * exactly 1.
     */
    private fun contourFingerprint(nnMs: List<Double>): List<Double> {
        if (nnMs.isEmpty()) return List(CONTOUR_POINT_COUNT) { 0.0 }

        // Subtracts a running median over up to 21 intervals, fewer at the ends, so slow drifts do
        // not dominate.
        val trend = nnMs.indices.map { index ->
            val start = max(0, index - 10)
            val end = min(nnMs.size, index + 11)
            nnMs[index] - median(nnMs.subList(start, end))
        }
        val center = median(trend)
        // Scores use the median absolute deviation times 1.4826, floored at 1 ms, and are clipped
        // at ±3 and divided by 3 into −1..1.
        val spread = median(trend.map { abs(it - center) }).times(1.4826).coerceAtLeast(1.0)
        val robustScores = trend.map { ((it - center) / spread).coerceIn(-3.0, 3.0) / 3.0 }
        // Resampling to 61 points makes series of different lengths comparable; sigma is measured
        // in output points.
        val smoothed = gaussianSmoothReflected(
            values = resampleLinear(robustScores, CONTOUR_POINT_COUNT),
            sigma = 2.5,
        )
        // Removing the mean and dividing by the peak magnitude removes offset and scale; a flat
        // result stays all zeros.
        val independentValues = smoothed.map { it - smoothed.average() }
        val amplitude = independentValues.maxOfOrNull { abs(it) } ?: 0.0
        if (amplitude <= 1e-12) return List(CONTOUR_POINT_COUNT) { 0.0 }
        return independentValues.map { (it / amplitude).coerceIn(-1.0, 1.0) }
    }

    /**
     * Hashes the version followed by the accepted, scaled intervals rounded to one decimal, so
     * version, order and count all change the input string.
     */
    private fun contourHash(nnMs: List<Double>, algorithmVersion: String): String {
        val canonical = buildString {
            append(algorithmVersion)
            append('|')
            nnMs.forEachIndexed { index, value ->
                if (index > 0) append(',')
                // Locale.US keeps a dot as decimal separator whatever the device locale, so equal
                // data yields equal strings.
                append(String.format(Locale.US, "%.1f", value))
            }
        }
        val digest = MessageDigest.getInstance("SHA-256")
            .digest(canonical.toByteArray(Charsets.UTF_8))
        // Each byte is masked to 0..255 and written as two lowercase hex digits, giving 64 digits
        // after the prefix.
        return "sha256:" + digest.joinToString(separator = "") { byte ->
            "%02x".format(byte.toInt() and 0xff)
        }
    }

    /**
     * At 45, 135, 225 and 315 degrees the hue is 70, 15, 280 and 205, interpolated along the
     * shorter arc in between.
     */
    private fun directionalHue(angleDegrees: Double): Double {
        val angle = wrapDegrees(angleDegrees)
        return when {
            // The first and last branches cover the same segment across 0 degrees and both give
            // 137.5 there, so the mapping is continuous.
            angle < 45.0 -> circularLerp(205.0, 70.0, (angle + 45.0) / 90.0)
            angle < 135.0 -> circularLerp(70.0, 15.0, (angle - 45.0) / 90.0)
            angle < 225.0 -> circularLerp(15.0, 280.0, (angle - 135.0) / 90.0)
            angle < 315.0 -> circularLerp(280.0, 205.0, (angle - 225.0) / 90.0)
            else -> circularLerp(205.0, 70.0, (angle - 315.0) / 90.0)
        }
    }

    /**
     * Converts HSV to an opaque ARGB int and an uppercase #RRGGBB string after wrapping hue and
     * clamping saturation and brightness.
     */
    private fun makeColor(
        hue: Double,
        saturation: Double,
        brightness: Double,
        name: String? = null,
    ): AuraFieldColor {
        val h = wrapDegrees(hue)
        val s = saturation.clamp()
        val v = brightness.clamp()
        val chroma = v * s
        // Each 60-degree sector puts chroma, the intermediate value x and zero into a different
        // channel order.
        val sector = h / 60.0
        val x = chroma * (1.0 - kotlin.math.abs(sector % 2.0 - 1.0))
        val (red, green, blue) = when {
            sector < 1.0 -> Triple(chroma, x, 0.0)
            sector < 2.0 -> Triple(x, chroma, 0.0)
            sector < 3.0 -> Triple(0.0, chroma, x)
            sector < 4.0 -> Triple(0.0, x, chroma)
            sector < 5.0 -> Triple(x, 0.0, chroma)
            else -> Triple(chroma, 0.0, x)
        }
        // Adding v − chroma lifts every channel so the largest equals v; hue 120, s 0.5, v 0.8
        // gives #66CC66.
        val match = v - chroma
        val r = ((red + match) * 255.0).roundToInt().coerceIn(0, 255)
        val g = ((green + match) * 255.0).roundToInt().coerceIn(0, 255)
        val b = ((blue + match) * 255.0).roundToInt().coerceIn(0, 255)
        val argb = (0xFF shl 24) or (r shl 16) or (g shl 8) or b
        // Without an explicit name the color gets the nearest legacy hue name, as in legacyColors.
        return AuraFieldColor(
            hueDegrees = h,
            saturation = s,
            brightness = v,
            argb = argb,
            hex = String.format(Locale.US, "#%02X%02X%02X", r, g, b),
            name = name ?: nearestLegacyColorName(h),
        )
    }

    /**
     * Returns the closest of nine reference hues by circular distance; on equal distances the
     * earlier entry wins.
     */
    private fun nearestLegacyColorName(hue: Double): String =
        listOf(
            "Red" to 0.0,
            "Orange" to 30.0,
            "Yellow" to 60.0,
            "Green" to 120.0,
            "Turquoise" to 175.0,
            "Blue" to 215.0,
            "Indigo" to 250.0,
            "Violet" to 285.0,
            "Magenta" to 325.0,
        ).minBy { circularDistance(hue, it.second) }.first

    /**
     * Interpolates along the shorter arc: from 350 to 10 at fraction 0.5 the delta is +20 and the
     * result 0, not 180.
     */
    private fun circularLerp(start: Double, end: Double, fraction: Double): Double {
        val a = wrapDegrees(start)
        val b = wrapDegrees(end)
        // delta lies in −180 up to but excluding 180, the signed shortest turn from a to b.
        val delta = ((b - a + 540.0) % 360.0) - 180.0
        return wrapDegrees(a + delta * fraction.clamp())
    }

    /**
     * Shortest angular distance, from 0 to 180.
     */
    private fun circularDistance(first: Double, second: Double): Double {
        val difference = kotlin.math.abs(wrapDegrees(first) - wrapDegrees(second))
        return min(difference, 360.0 - difference)
    }

    /**
     * Kotlin's % keeps the dividend's sign, so negative remainders are shifted: −30 becomes 330
     * and 360 becomes 0.
     */
    private fun wrapDegrees(angle: Double): Double {
        val remainder = angle % 360.0
        return if (remainder < 0.0) remainder + 360.0 else remainder
    }

    /**
     * Logistic map into (0, 1), with 0 mapping to 0.5.
     */
    private fun sigmoid(value: Double): Double = 1.0 / (1.0 + exp(-value))

    /**
     * Cubic ease from 0 at edge0 to 1 at edge1; equal edges become a hard step.
     */
    private fun smoothstep(edge0: Double, edge1: Double, value: Double): Double {
        if (edge0 == edge1) return if (value < edge0) 0.0 else 1.0
        val fraction = ((value - edge0) / (edge1 - edge0)).clamp()
        return fraction * fraction * (3.0 - 2.0 * fraction)
    }

    /**
     * The defaults clamp to 0..1, the range of every quality and state value.
     */
    private fun Double.clamp(minimum: Double = 0.0, maximum: Double = 1.0): Double =
        coerceIn(minimum, maximum)

    /**
     * Empty input yields 0.0; even counts average the two middle values.
     */
    private fun median(values: List<Double>): Double {
        if (values.isEmpty()) return 0.0
        val sorted = values.sorted()
        val center = sorted.size / 2
        return if (sorted.size % 2 == 0) {
            (sorted[center - 1] + sorted[center]) / 2.0
        } else {
            sorted[center]
        }
    }

    /**
     * Stretches values to outputCount points with both ends aligned: with 3 inputs and 61 outputs,
     * output 15 sits at position 0.5, halfway between the first two.
     */
    private fun resampleLinear(values: List<Double>, outputCount: Int): List<Double> {
        if (values.isEmpty()) return List(outputCount) { 0.0 }
        if (values.size == 1 || outputCount == 1) return List(outputCount) { values.first() }
        val sourceCount = values.size
        val sourceLastIndex = sourceCount - 1
        return List(outputCount) { outputIndex ->
            val position = sourceLastIndex.toDouble() * outputIndex / (outputCount - 1)
            val lower = position.toInt().coerceIn(0, sourceLastIndex)
            val upper = (lower + 1).coerceAtMost(sourceLastIndex)
            val fraction = position - lower
            values[lower] * (1.0 - fraction) + values[upper] * fraction
        }
    }

    /**
     * Normalized Gaussian blur with radius ceil(3 sigma), 8 for sigma 2.5. Edges are mirrored so
     * the ends are not pulled toward zero.
     */
    private fun gaussianSmoothReflected(values: List<Double>, sigma: Double): List<Double> {
        if (values.isEmpty() || sigma <= 0.0) return values
        val radius = ceil(3.0 * sigma).toInt()
        val weights = (-radius..radius).map { offset ->
            exp(-0.5 * (offset / sigma).pow(2.0))
        }
        val weightSum = weights.sum()
        return values.indices.map { center ->
            var weighted = 0.0
            for (offset in -radius..radius) {
                val sourceIndex = reflectedIndex(center + offset, values.size)
                weighted += values[sourceIndex] * weights[offset + radius]
            }
            weighted / weightSum
        }
    }

    /**
     * Mirrors without repeating the edge element: −1 maps to 1 and size maps to size − 2. The loop
     * repeats for offsets beyond the list, so size 3 turns −8 into 0.
     */
    private fun reflectedIndex(index: Int, size: Int): Int {
        if (size <= 1) return 0
        var value = index
        while (value < 0 || value >= size) {
            value = if (value < 0) -value else (2 * size - value - 2)
        }
        return value
    }

    /**
     * Reference RMSSD and SDNN in ms that variability is measured against.
     */
    private data class AgeAdjustedReferences(
        val rmssdMs: Double,
        val sdnnMs: Double,
    )

    private data class FieldCenterShift(
        val x: Double,
        val y: Double,
    )

    private data class AuraFeatures(
        val meanHeartRate: Double,
        val rmssdMs: Double,
        val sdnnMs: Double,
        val peakConcentration: Double?,
        val sampleEntropy: Double?,
        val lfFraction: Double?,
        val hfFraction: Double?,
    )

    private data class SpectrumFeatures(
        val peakConcentration: Double,
        val lfFraction: Double,
        val hfFraction: Double,
    )

    /**
     * Saturation and brightness are base values that ageAwareColors scales and shifts before
     * conversion.
     */
    private data class BodyColorAnchor(
        val name: String,
        val hueDegrees: Double,
        val saturation: Double,
        val brightness: Double,
    )

    // Named hue anchors used by the age-aware colors.
    private val bodyColorAnchors = listOf(
        BodyColorAnchor("Deep Red", 350.0, 0.88, 0.62),
        BodyColorAnchor("Red", 5.0, 0.82, 0.84),
        BodyColorAnchor("Orange", 28.0, 0.82, 0.90),
        BodyColorAnchor("Orange-Yellow", 45.0, 0.78, 0.92),
        BodyColorAnchor("Yellow", 60.0, 0.72, 0.94),
        BodyColorAnchor("Green", 118.0, 0.68, 0.80),
        BodyColorAnchor("Deep Green", 148.0, 0.78, 0.62),
        BodyColorAnchor("Blue", 215.0, 0.72, 0.86),
        BodyColorAnchor("Indigo", 248.0, 0.72, 0.72),
        BodyColorAnchor("Violet", 282.0, 0.62, 0.84),
        BodyColorAnchor("Lavender", 310.0, 0.34, 0.94),
    )

    /**
     * Used only in the near-center, organized and stable case of ageAwareColors; its near-zero
     * saturation renders almost white.
     */
    private val whiteBodyColor = BodyColorAnchor(
        name = "White",
        hueDegrees = 0.0,
        saturation = 0.04,
        brightness = 0.98,
    )
}
