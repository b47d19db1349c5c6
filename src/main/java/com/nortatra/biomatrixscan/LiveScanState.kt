/*
 * Holds one immutable snapshot of a live measurement: session flags and timing, counters for
 * incoming data, calibration figures, a window of signal samples, beat intervals, provisional
 * scores, and the finished and saved results, all defaulting to an idle, empty state.
 */
package com.nortatra.biomatrixscan

import com.nortatra.biomatrixscan.device.CoherenceState
import com.nortatra.biomatrixscan.signal.AuraFieldPresentation
import com.nortatra.biomatrixscan.signal.HrvResult
import com.nortatra.biomatrixscan.signal.NamedScore
import com.nortatra.biomatrixscan.signal.ReportAnalysis

/**
 * Every field has a default, so LiveScanState() is the state before any scan, with 250 Hz as the
 * assumed rate and nulls for values not yet known; changes come through copy(). The generated
 * equals and hashCode compare visibleSamples by array reference, not contents, so a copy holding a
 * new array with the same samples is not equal to the old state.
 */
data class LiveScanState(
    val isRecording: Boolean = false,
    val isCalibrating: Boolean = false,
    val isFinalizing: Boolean = false,
    val measurementUserId: Long? = null,
    val calibrationProgress: Float = 0f,
    val startedAtEpochMs: Long = 0L,
    val elapsedMs: Long = 0L,
    val sampleRateHz: Int = 250,
    val startCommandSent: Boolean = false,
    val notificationCount: Int = 0,
    val receivedByteCount: Long = 0L,
    val validPacketCount: Int = 0,
    val receivedSampleCount: Long = 0L,
    val lastDataAtEpochMs: Long? = null,
    val calibrationSignalRange: Int? = null,
    val calibrationDetectedBeats: Int = 0,
    val legacyStatusDetected: Boolean = false,
    val coherenceState: CoherenceState = CoherenceState.Initializing,
    val heartbeatEventCount: Int = 0,
    val lastHeartbeatAtEpochMs: Long? = null,
    val visibleSamples: ShortArray = ShortArray(0),
    val ecgSourceAvailable: Boolean? = null,
    val rrIntervalsMs: List<Int> = emptyList(),
    val rrClassifications: List<Int> = emptyList(),
    val heartRateBpm: Double? = null,
    val reliabilityPercent: Double = 0.0,
    val provisionalIndices: ProvisionalIndices? = null,
    val provisionalAura: AuraFieldPresentation? = null,
    val provisionalChakras: List<NamedScore> = emptyList(),
    val coherenceDynamics: List<CoherenceDynamicsPoint> = emptyList(),
    val physiologicalDynamics: List<PhysiologicalDynamicsPoint> = emptyList(),
    val completedResult: HrvResult? = null,
    val savedMeasurementId: Long? = null,
    val savedBiologicalAge: Int? = null,
    val savedReportSnapshot: ReportAnalysis? = null,
    val savedDailyForecastValues: List<Double>? = null
)
