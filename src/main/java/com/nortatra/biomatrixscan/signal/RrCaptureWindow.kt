/*
 * Collects up to a target count of consecutive r-r intervals for one measurement, from local
 * detection or from device r-r events. The first device event switches the window to device input
 * until reset. Device events are deduplicated by a wrapping 16-bit sequence number: one missing
 * event may be bridged with device timestamps, while larger gaps or sequence jumps clear the
 * window and count a restart. Every candidate passes through append, which refuses jumps and
 * analyzer-filtered values and records where refusals split the series. Call begin before feeding
 * intervals.
 */
package com.nortatra.biomatrixscan.signal

import kotlin.math.abs

internal class RrCaptureWindow(private val targetCount: Int) {
    /**
     * Stored intervals in milliseconds, in arrival order; the capacity leaves room for one beyond
     * the target.
     */
    val intervals = ArrayList<Int>(targetCount + 1)
    val classifications = ArrayList<Int>(targetCount + 1)
    /**
     * Indices into intervals where a new run starts after a refused value; e.g. 5 means
     * intervals[4] and intervals[5] are not adjacent in the beat series.
     */
    val breakBeforeIndices = ArrayList<Int>()
    private var pendingBreak = false
    var started = false
        private set
    var usingDeviceTransport = false
        private set
    var restartCount = 0
        private set
    var unresolvedMissingEvents = 0L
        private set
    /**
     * Device events seen since the first one or since the last large sequence jump; begin does not
     * clear it.
     */
    var seenDeviceEventCount = 0
        private set
    /**
     * The seen pair is the dedupe baseline, moved by every new device event even before begin or
     * after completion; the analysis pair is the last beat used as an interval boundary in this
     * window.
     */
    private var lastSeenDeviceSequence: Int? = null
    private var lastSeenDeviceTimestampMs: Long? = null
    private var lastAnalysisDeviceSequence: Int? = null
    private var lastAnalysisDeviceTimestampMs: Long? = null
    /**
     * When true, the next device beat only anchors the window, and its interval, which may span
     * time before the window, is dropped.
     */
    private var skipNextDeviceInterval = false
    // True once the capture window is anchored to a real boundary - the first
    // accepted local r-r interval or the first device r-r beat after start.
    // No heartbeats are reported before then.
    private var analysisBoundaryEstablished = false

    val complete: Boolean
        get() = intervals.size >= targetCount

    /**
     * N intervals span n+1 beats, capped at targetCount+1, so 3 intervals give 4; an anchor with
     * no interval yet counts as 1.
     */
    val relevantHeartbeatCount: Int
        get() = when {
            !started -> 0
            intervals.isNotEmpty() -> (intervals.size + 1).coerceAtMost(targetCount + 1)
            analysisBoundaryEstablished -> 1
            else -> 0
        }

    /**
     * Full reset, unlike begin, which keeps the transport choice, restart count and device dedupe
     * state.
     */
    fun reset() {
        intervals.clear()
        classifications.clear()
        breakBeforeIndices.clear()
        pendingBreak = false
        started = false
        usingDeviceTransport = false
        restartCount = 0
        unresolvedMissingEvents = 0L
        seenDeviceEventCount = 0
        lastSeenDeviceSequence = null
        lastSeenDeviceTimestampMs = null
        lastAnalysisDeviceSequence = null
        lastAnalysisDeviceTimestampMs = null
        skipNextDeviceInterval = false
        analysisBoundaryEstablished = false
    }

    fun begin() {
        intervals.clear()
        classifications.clear()
        breakBeforeIndices.clear()
        pendingBreak = false
        started = true
        unresolvedMissingEvents = 0L
        lastAnalysisDeviceSequence = null
        lastAnalysisDeviceTimestampMs = null
        analysisBoundaryEstablished = false
        skipNextDeviceInterval = usingDeviceTransport
    }

    /**
     * One-way switch until reset; afterwards acceptLocal refuses every interval.
     */
    fun useDeviceTransport() {
        if (usingDeviceTransport) return
        usingDeviceTransport = true

        // If measurement started before the first device r-r event, discard
        // uncertain local-only intervals but count the switch as one restart.
        if (started && intervals.isNotEmpty()) {
            restartCount++
            intervals.clear()
            classifications.clear()
            breakBeforeIndices.clear()
            pendingBreak = false
        }
        lastAnalysisDeviceSequence = null
        lastAnalysisDeviceTimestampMs = null
        skipNextDeviceInterval = started
        analysisBoundaryEstablished = false
    }

    fun acceptLocal(intervalMs: Int, artifactAccepted: Boolean = true): Boolean {
        if (!started || usingDeviceTransport || complete) return false
        val appended = append(intervalMs, artifactAccepted)
        if (appended) {
            analysisBoundaryEstablished = true
        }
        return appended
    }

    /**
     * Returns true only when this event's own interval is stored; duplicates, anchors, gaps and
     * refused values return false.
     */
    fun acceptDevice(
        eventSequence: Int,
        beatTimestampMs: Long,
        intervalMs: Int,
        artifactAccepted: Boolean,
    ): Boolean {
        if (!usingDeviceTransport) useDeviceTransport()
        val firstEventInApp = lastSeenDeviceSequence == null
        if (!firstEventInApp && lastSeenDeviceSequence == eventSequence) return false

        if (!firstEventInApp) {
            // Advance modulo 65536, e.g. from 65535 to 2 gives 3.
            val packetAdvance = unsignedSequenceAdvance(eventSequence, lastSeenDeviceSequence!!)
            if (packetAdvance == 0) return false
            // An advance above 0x7fff is read as the sequence going backward or restarting, so the
            // dedupe baseline restarts here and any running window is cleared.
            if (packetAdvance > MAX_FORWARD_SEQUENCE_ADVANCE) {
                lastSeenDeviceSequence = eventSequence
                lastSeenDeviceTimestampMs = beatTimestampMs
                seenDeviceEventCount = 1
                if (started) {
                    restartAtBoundary(0)
                }
                lastAnalysisDeviceSequence = eventSequence
                lastAnalysisDeviceTimestampMs = beatTimestampMs
                return false
            }
        }

        lastSeenDeviceSequence = eventSequence
        lastSeenDeviceTimestampMs = beatTimestampMs
        seenDeviceEventCount += 1

        if (!started || complete) return false

        // Accept the first visible r-r heartbeat as a boundary only; its
        // interval is not recorded.
        if (skipNextDeviceInterval) {
            skipNextDeviceInterval = false
            analysisBoundaryEstablished = true
            lastAnalysisDeviceSequence = eventSequence
            lastAnalysisDeviceTimestampMs = beatTimestampMs
            return false
        }

        val previousSequence = lastAnalysisDeviceSequence
        val previousTimestamp = lastAnalysisDeviceTimestampMs
        if (previousSequence != null) {
            // Events skipped since the last analysis boundary; an advance of 1 means none, 3 means
            // 2 missing.
            val missing = (unsignedSequenceAdvance(eventSequence, previousSequence) - 1)
                .coerceAtLeast(0)
            if (missing == 1) {
                // The device may drop an event, but the millisecond device clock
                // can bridge one missing event when the bridged interval is
                // physiologically plausible. Marking it accepted=false lets it
                // split the HRV sequence without contributing fake r-r values.
                val bridged = if (previousTimestamp != null) {
                    // E.g. previous beat at 1000 ms and this beat at 2700 ms with interval 850
                    // bridge 850 ms, inside 200..5000, so a break is marked and this event's 850
                    // is then appended after it.
                    unsignedMillisDelta(beatTimestampMs, previousTimestamp) - intervalMs
                } else {
                    0L
                }
                if (bridged !in MIN_DEVICE_RR_MS..MAX_DEVICE_RR_MS) {
                    restartAtBoundary(missing)
                    lastAnalysisDeviceSequence = eventSequence
                    lastAnalysisDeviceTimestampMs = beatTimestampMs
                    return false
                }
                append(bridged.toInt(), accepted = false)
            } else if (missing > 0) {
                // Two or more missing events cannot be bridged, so the window restarts with this
                // beat as anchor.
                restartAtBoundary(missing)
                lastAnalysisDeviceSequence = eventSequence
                lastAnalysisDeviceTimestampMs = beatTimestampMs
                return false
            }
        }

        val appended = append(intervalMs, artifactAccepted)
        lastAnalysisDeviceSequence = eventSequence
        lastAnalysisDeviceTimestampMs = beatTimestampMs
        return appended
    }

    /**
     * Clears the collected run but keeps the boundary established, since the caller's current beat
     * becomes the new anchor.
     */
    private fun restartAtBoundary(missingEvents: Int) {
        restartCount += 1
        unresolvedMissingEvents += missingEvents.toLong()
        intervals.clear()
        classifications.clear()
        breakBeforeIndices.clear()
        pendingBreak = false
        unresolvedMissingEvents = 0L
        analysisBoundaryEstablished = true
    }

    /**
     * Refuses non-accepted values, jumps above 180 ms from the last stored interval (800 then
     * 1000), and any value that makes the analyzer drop an element of the extended list; each
     * refusal sets pendingBreak.
     */
    private fun append(intervalMs: Int, accepted: Boolean): Boolean {
        if (complete) return false
        if (!accepted) {
            pendingBreak = true
            return false
        }

        val previous = intervals.lastOrNull()
        if (previous != null && abs(intervalMs - previous) > MAX_SCATTER_STEP_MS) {
            pendingBreak = true
            return false
        }

        val candidate = intervals + intervalMs
        if (HrvAnalyzer.acceptedIntervals(candidate).size != candidate.size) {
            pendingBreak = true
            return false
        }

        if (pendingBreak && intervals.isNotEmpty()) {
            breakBeforeIndices.add(intervals.size)
        }
        pendingBreak = false
        intervals.add(intervalMs)
        classifications.add(RrIntervalClassification.ACCEPTED)
        return true
    }

    /**
     * Difference modulo 2^32, so a counter wrapping at 2^32 still gives a small positive delta:
     * 0xFFFFFFF0 to 5 gives 21.
     */
    private fun unsignedMillisDelta(current: Long, previous: Long): Long =
        (current - previous) and 0xffffffffL

    private fun unsignedSequenceAdvance(current: Int, previous: Int): Int =
        (current - previous) and 0xffff

    private companion object {
        const val MIN_DEVICE_RR_MS = 200
        const val MAX_DEVICE_RR_MS = 5_000
        const val MAX_FORWARD_SEQUENCE_ADVANCE = 0x7fff
        const val MAX_SCATTER_STEP_MS = 180
    }
}
