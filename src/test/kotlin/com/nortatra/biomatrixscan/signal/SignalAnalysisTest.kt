/*
 * Tests the signal chain on synthetic data: ECG calibration and R-peak detection, and the RR
 * capture window fed by local beats or numbered device events. They also cover HRV values,
 * artifact filtering, the primary report with its model, meridians and chakras, the aura field,
 * and the meridian bands. Most tests share one RR series and compare analyzer output with values
 * recomputed here or with fixed counts. Input that is too short is expected to throw
 * IllegalArgumentException, except for the aura preview, which gives null.
 */
package com.nortatra.biomatrixscan.signal

import com.nortatra.biomatrixscan.Synthetic
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import kotlin.math.abs

class SignalAnalysisTest {
    /**
     * The tests treat this as 299 intervals with a mean between 840 and 860 ms.
     */
    private val rr = Synthetic.rr()

    @Test
    fun calibrationAndDetectorFindTheBeatsOfAnEcg() {
        val beats = rr.take(12)
        val samples = Synthetic.ecg(beats).toList()
        val result = EcgCalibration.evaluate(samples, 250)
        assertTrue(result.stable)
        assertTrue(result.detectedRr.isNotEmpty())
        // Peaks are found to the sample: 4 ms at 250 Hz.
        val found = RPeakDetector(250).accept(samples.toShortArray())
        assertEquals(beats.size, found.size)
        // Each detected interval is paired with the given one in order, and the pair's difference
        // is shown if the check fails.
        found.zip(beats).forEach { (detected, given) -> assertTrue("$detected vs $given", abs(detected - given) <= 4) }
    }

    @Test
    fun calibrationOfAFlatLineIsUnstableAndNeedsEightSeconds() {
        // At 250 Hz, 2000 samples are exactly 8 s; a flat line has no beats, so it is not stable.
        assertFalse(EcgCalibration.evaluate(List(2000) { 512.toShort() }, 250).stable)
        // 1999 samples fall one short of 8 s, which is rejected.
        assertThrows(IllegalArgumentException::class.java) { EcgCalibration.evaluate(List(1999) { 512.toShort() }, 250) }
    }

    @Test
    fun captureWindowCompletesAtItsTarget() {
        val window = RrCaptureWindow(299)
        window.begin()
        rr.forEach { window.acceptLocal(it) }
        assertTrue(window.complete)
        assertEquals(299, window.intervals.size)
        // Once the window is complete, it refuses further intervals.
        assertFalse(window.acceptLocal(rr.first()))
    }

    @Test
    fun captureWindowMarksABreakAfterAnArtifactAndRestartsOnLostDeviceEvents() {
        val window = RrCaptureWindow(299)
        window.begin()
        listOf(850, 860, 1300, 870).forEach { window.acceptLocal(it) }
        // 1300 is dropped as an artifact, and the break is recorded before index 2, where 870 now
        // sits.
        assertEquals(listOf(850, 860, 870), window.intervals)
        assertEquals(listOf(2), window.breakBeforeIndices)

        val device = RrCaptureWindow(299)
        device.begin()
        device.acceptDevice(1, 1_000, 850, true) // anchors the window only
        device.acceptDevice(2, 1_850, 850, true)
        device.acceptDevice(3, 2_700, 850, true)
        // After the anchor, events 2 and 3 each add one 850 ms interval.
        assertEquals(2, device.intervals.size)
        // 5250 is 2700 plus three intervals of 850 ms, and the sequence jumps from 3 to 6.
        device.acceptDevice(6, 5_250, 850, true) // two events lost: start over here
        assertEquals(0, device.intervals.size)
        assertEquals(1, device.restartCount)
    }

    @Test
    fun hrvAnalyzerGivesTheLiveValues() {
        val result = HrvAnalyzer.analyze(rr, 95.0)
        assertEquals(299, result.totalRr)
        // For example, a mean of 850 ms gives 60000 / 850 ≈ 70.6 bpm.
        assertEquals(60_000.0 / result.meanRrMs, result.heartRateBpm, 1e-9)
        assertTrue(result.meanRrMs in 840.0..860.0)
        assertTrue(result.sdnnMs in 20.0..60.0 && result.rmssdMs > 20.0)
        assertTrue(result.tensionIndex > 0.0 && result.totalPower > 0.0)
        // The vegetative rhythm index is 1 / (mode × range), both in seconds.
        assertEquals(1.0 / (result.modeMs / 1000.0 * result.variationRangeMs / 1000.0), result.vegetativeHeartRhythmIndex, 1e-9)
        // Four intervals are too few for an analysis.
        assertThrows(IllegalArgumentException::class.java) { HrvAnalyzer.analyze(listOf(800, 810, 820, 830), 95.0) }
    }

    @Test
    fun artifactsAreLeftOutOfTheAcceptedIntervals() {
        val withArtifacts = Synthetic.rr(artifactsAt = listOf(50, 51, 200))
        val accepted = HrvAnalyzer.acceptedIntervals(withArtifacts)
        // The three artifact indices are removed: 299 − 3 = 296.
        assertEquals(296, accepted.size)
        assertTrue(accepted.none { it == 420 || it == 1650 })
        // The classification drops a beat the device marked abnormal.
        assertEquals(2, HrvAnalyzer.acceptedIntervals(listOf(800, 810, 820), listOf(0, 1, 0)).size)
    }

    @Test
    fun primaryAnalysisGivesHrvIndicesModelMeridiansAndChakras() {
        val result = PrimaryReportAnalyzer.analyze(rr, 95.0, 40)
        assertEquals(299, result.hrv.totalRr)
        assertTrue(result.hrv.sdnnMs > 10.0)
        val core = result.report.core
        // Each of the five core indices lies in 1..100.
        listOf(core.vri, core.nri, core.fsi, core.psi, core.api).forEach { assertTrue(it in 1..100) }
        val model = assertNotNull(result.report.nortaTraModel).let { result.report.nortaTraModel!! }
        assertEquals(31, model.series("core_state").size)
        // The integer FSI must sit within 0.5 of the model's functional condition.
        assertEquals(core.fsi.toDouble(), model.scalar("main_indicators.functional_condition"), 0.5)
        assertEquals(12, result.report.meridians.size)
        assertEquals(listOf("Sahasrara", "Ajna", "Visuddha", "Anahata", "Manipura", "Svadhisthana", "Muladhara"), result.report.chakras.map { it.name })
        assertEquals(5, result.report.elements.size)
        assertEquals(12, result.report.meridianActivityProfile().channels.size)
    }

    @Test
    fun moreVariabilityScoresHigherThanAFlatRhythm() {
        // The flat series repeats 800, 801, 802.
        val flat = NortaTraAnalyzer.analyze(List(299) { 800 + it % 3 }, 40)
        val varied = NortaTraAnalyzer.analyze(rr, 40)
        assertTrue(varied.scalar("main_indicators.functional_condition") > flat.scalar("main_indicators.functional_condition"))
        assertThrows(IllegalArgumentException::class.java) { NortaTraAnalyzer.analyze(rr.take(4), 40) }
        // 1k is the lag-one autocorrelation of the intervals after the first three, every sample counted.
        val centered = rr.drop(3).map { it / 1000.0 }.let { x -> x.map { it - x.average() } }
        val lagOne = centered.zipWithNext { a, b -> a * b }.sum() / centered.sumOf { it * it }
        assertEquals(lagOne, varied.scalar("additional_indicators.1k"), 1e-9)
        // Unlike acceptedIntervals, which drops artifacts, the primary analysis rejects a series
        // with even one artifact.
        assertThrows(IllegalArgumentException::class.java) { PrimaryReportAnalyzer.analyze(Synthetic.rr(artifactsAt = listOf(10)), 95.0, 40) }
    }

    @Test
    fun auraForFinalAndLivePreviewAndNoneFromTooFewBeats() {
        val final = AuraFieldAnalyzer.analyze(rr, reliabilityPercent = 95.0, phase = AuraFieldPhase.FINAL, ageYears = 40)!!
        assertEquals(AuraFieldStatus.FINAL, final.status)
        assertEquals(299, final.acceptedNnCount)
        assertEquals(1.0, final.progress, 0.0)
        val live = AuraFieldAnalyzer.analyze(rr.take(40), reliabilityPercent = 95.0, phase = AuraFieldPhase.LIVE_PREVIEW)!!
        assertEquals(AuraFieldStatus.PREVIEW, live.status)
        // 40 beats yield a preview with progress below 0.2, while 7 beats yield no result.
        assertTrue(live.progress < 0.2)
        assertNull(AuraFieldAnalyzer.analyze(rr.take(7), reliabilityPercent = 95.0, phase = AuraFieldPhase.LIVE_PREVIEW))
    }

    @Test
    fun meridianBandsFollowTheDocumentedScale() {
        val base = PrimaryReportAnalyzer.preview(rr.take(120), 40)
        // Scores 49, 50, 59, 60, 80 and 81 probe each band edge: below 50 is cold, 50–59 is a
        // slight imbalance, 60–80 is balanced, and 81 is heat.
        val scores = listOf(49, 50, 59, 60, 80, 81).mapIndexed { index, value -> NamedScore("M$index", value) }
        val profile = base.copy(meridians = scores).meridianActivityProfile()
        assertEquals(
            listOf(MeridianActivityBand.COLD, MeridianActivityBand.SLIGHT_IMBALANCE, MeridianActivityBand.SLIGHT_IMBALANCE,
                MeridianActivityBand.BALANCED, MeridianActivityBand.BALANCED, MeridianActivityBand.HEAT),
            profile.channels.map { it.band },
        )
        // Score 59 is in the slight-imbalance band, yet its state reads COLD.
        assertEquals(MeridianActivityState.COLD, profile.channels[2].state)
        assertEquals(MeridianActivityState.HEAT, profile.channels[5].state)
    }
}
