package com.nortatra.biomatrixscan

/**
 * Counts the device's heartbeat events of the measured session, capped at targetCount. Events are
 * told apart by their 16-bit sequence number; calibration events only set the starting point.
 */
internal class ScanHeartbeatCounter(private val targetCount: Int = BioMatrixViewModel.TARGET_HEARTBEAT_COUNT) {
    var count = 0
        private set
    private var lastSequence: Int? = null
    private var started = false

    fun reset() {
        count = 0
        lastSequence = null
        started = false
    }

    /** The measured session starts; events seen during calibration are not counted. */
    fun begin() {
        count = 0
        started = true
    }

    fun observeCalibrationDeviceEvent(sequence: Int) {
        lastSequence = sequence
    }

    /** The session started over at this event, which is its first heartbeat. */
    fun restartAtDeviceEvent(sequence: Int) {
        started = true
        count = 1
        lastSequence = sequence
    }

    fun acceptDeviceEvent(sequence: Int) {
        val previous = lastSequence
        lastSequence = sequence
        if (!started) return
        // A repeated sequence is the same event; a gap counts every event the device numbered.
        val advance = if (previous == null) 1 else (sequence - previous) and 0xFFFF
        count = (count + advance).coerceAtMost(targetCount)
    }
}
