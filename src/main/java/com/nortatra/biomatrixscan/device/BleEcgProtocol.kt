/*
 * Builds command frames for a BLE biosignal device and parses its byte stream back into packets.
 * Commands go out through encodeFrame, which wraps a payload in sync bytes, a length and a
 * checksum. Parser keeps unconsumed bytes between calls, finds the sync pair, checks the length
 * and checksum, then picks the ECG, combined ECG/PPG or RR-interval decoder by mode byte. A bad
 * length or checksum drops a single byte and rescans. A valid frame whose mode is unknown, or
 * whose payload a decoder rejects, is consumed with no output.
 */
package com.nortatra.biomatrixscan.device

object BleEcgProtocol {
    private const val SYNC_1 = 0xAA
    private const val SYNC_2 = 0x55
    private const val MAX_PAYLOAD_SIZE = 512
    /**
     * Sync pair, mode, two length bytes and checksum; for example ECG_FRAME_SIZE is 14 + 6 = 20.
     */
    private const val FIXED_OVERHEAD = 6

    const val MODE_SESSION_COMMAND = 0x10
    const val MODE_ECG = 0x11
    const val MODE_COMBINED_BIOSIGNAL = 0x12
    const val MODE_RR_INTERVAL = 0x13
    const val COMMAND_STOP = 0x00
    const val COMMAND_START = 0x01
    const val COMMAND_START_COMBINED = 0x02

    const val LEGACY_ECG_PAYLOAD_SIZE = 13
    const val LEGACY_ECG_FRAME_SIZE = LEGACY_ECG_PAYLOAD_SIZE + FIXED_OVERHEAD
    const val ECG_PAYLOAD_SIZE = 14
    const val ECG_FRAME_SIZE = ECG_PAYLOAD_SIZE + FIXED_OVERHEAD
    const val SAMPLES_PER_FRAME = 4
    const val FLAG_LEAD_OFF = 0x01
    const val FLAG_HEARTBEAT = 0x02
    const val FLAG_ECG_SOURCE_VALID = 0x04
    const val FLAG_PPG_BEAT_SOURCE = 0x08
    const val FLAG_DIGITAL_HEARTBEAT_ECG_SOURCE = 0x40
    /**
     * Equals 0x4F, so bits 4–5 (the combined frame's coherence field) and bit 7 never reach a
     * packet's flags.
     */
    const val METADATA_FLAG_MASK = FLAG_LEAD_OFF or
            FLAG_HEARTBEAT or
            FLAG_ECG_SOURCE_VALID or
            FLAG_PPG_BEAT_SOURCE or
            FLAG_DIGITAL_HEARTBEAT_ECG_SOURCE
    private const val METADATA_COHERENCE_SHIFT = 4
    /**
     * Two sequence bytes, one metadata byte, then five packed bytes each for ECG and PPG.
     */
    const val COMBINED_PAYLOAD_SIZE = 13
    const val COMBINED_FRAME_SIZE = COMBINED_PAYLOAD_SIZE + FIXED_OVERHEAD
    const val COMBINED_SAMPLE_RATE_HZ = 125
    /**
     * Two sequence bytes, four timestamp bytes, two interval bytes and one flags byte.
     */
    const val RR_INTERVAL_PAYLOAD_SIZE = 9
    const val RR_INTERVAL_FRAME_SIZE = RR_INTERVAL_PAYLOAD_SIZE + FIXED_OVERHEAD
    const val RR_FLAG_ARTIFACT_ACCEPTED = 0x01

    fun startCommand(): ByteArray = encodeFrame(
        mode = MODE_SESSION_COMMAND,
        payload = byteArrayOf(COMMAND_START.toByte())
    )

    fun legacyEcgStartCommand(): ByteArray = startCommand()

    fun stopCommand(): ByteArray = encodeFrame(
        mode = MODE_SESSION_COMMAND,
        payload = byteArrayOf(COMMAND_STOP.toByte())
    )

    // Frame layout: sync (2), mode (1), payload length big-endian (2), payload, XOR checksum over mode..payload (1).
    fun encodeFrame(mode: Int, payload: ByteArray): ByteArray {
        // Both checks throw IllegalArgumentException, since the mode must fit one byte and the
        // parser refuses lengths above 512.
        require(mode in 0..0xFF)
        require(payload.size <= MAX_PAYLOAD_SIZE)
        return ByteArray(FIXED_OVERHEAD + payload.size).also { frame ->
            frame[0] = SYNC_1.toByte()
            frame[1] = SYNC_2.toByte()
            frame[2] = mode.toByte()
            // The length is big-endian; a 300-byte payload writes 0x01 then 0x2C.
            frame[3] = (payload.size ushr 8).toByte()
            frame[4] = payload.size.toByte()
            payload.copyInto(frame, destinationOffset = 5)
            // The checksum covers mode, length and payload, the same range Parser recomputes
            // before decoding.
            frame[frame.lastIndex] = xorChecksum(frame, start = 2, endExclusive = frame.lastIndex).toByte()
        }
    }

    private fun decodeRrInterval(frame: ByteArray, payloadSize: Int): RrIntervalPacket? {
        if (payloadSize != RR_INTERVAL_PAYLOAD_SIZE) return null
        // Offsets count from the frame start, so the payload begins at index 5.
        val sequence = frame.unsigned(5).shl(8) or frame.unsigned(6)
        val timestampUs = frame.unsigned(7).toLong().shl(24) or
            frame.unsigned(8).toLong().shl(16) or
            frame.unsigned(9).toLong().shl(8) or
            frame.unsigned(10).toLong()
        val intervalMs = frame.unsigned(11).shl(8) or frame.unsigned(12)
        val flags = frame.unsigned(13)
        // Only intervals of 200–5000 ms pass; for example bytes 0x03 0x20 give 800 ms. The 32-bit
        // microsecond timestamp is cut to milliseconds by integer division.
        if (intervalMs !in 200..5_000) return null
        return RrIntervalPacket(
            eventSequence = sequence,
            beatTimestampMs = timestampUs / 1_000,
            intervalMs = intervalMs,
            flags = flags
        )
    }

    private fun decodeCombined(frame: ByteArray, payloadSize: Int): CombinedBiosignalPacket? {
        if (payloadSize != COMBINED_PAYLOAD_SIZE) return null
        val sequence = frame.unsigned(5).shl(8) or frame.unsigned(6)
        val metadata = frame.unsigned(7)
        // Metadata 0x25 gives coherence (0x25 >>> 4) and 3 = 2, Normal, while the stored flags
        // become 0x25 and 0x4F = 0x05.
        val coherenceState = CoherenceState.fromWireValue(
            (metadata ushr METADATA_COHERENCE_SHIFT) and 0x03
        )
        // ECG occupies frame bytes 8–12 and PPG 13–17, leaving byte 18 for the checksum of the
        // 19-byte frame.
        val ecgSamples = unpackFourTenBitSamples(frame, offset = 8)
        val ppgSamples = unpackFourTenBitSamples(frame, offset = 13)
        return CombinedBiosignalPacket(
            sequence = sequence,
            sampleRateHz = COMBINED_SAMPLE_RATE_HZ,
            flags = metadata and METADATA_FLAG_MASK,
            coherenceState = coherenceState,
            ecgSamples = ecgSamples,
            ppgSamples = ppgSamples
        )
    }

    // Four 10-bit samples packed big-endian into five bytes.
    private fun unpackFourTenBitSamples(bytes: ByteArray, offset: Int): ShortArray {
        // Each result lies in 0..1023; bytes FF C0 give a first sample of (0xFF shl 2) or (0xC0
        // ushr 6) = 1023.
        val b0 = bytes.unsigned(offset)
        val b1 = bytes.unsigned(offset + 1)
        val b2 = bytes.unsigned(offset + 2)
        val b3 = bytes.unsigned(offset + 3)
        val b4 = bytes.unsigned(offset + 4)
        return shortArrayOf(
            ((b0 shl 2) or (b1 ushr 6)).toShort(),
            (((b1 and 0x3F) shl 4) or (b2 ushr 4)).toShort(),
            (((b2 and 0x0F) shl 6) or (b3 ushr 2)).toShort(),
            (b4 or ((b3 and 0x03) shl 8)).toShort()
        )
    }

    /**
     * The payload holds a 2-byte sequence, a 2-byte sample rate, a flags byte, an optional
     * coherence byte, then 1–4 big-endian 16-bit samples.
     */
    private fun decodeEcg(frame: ByteArray, payloadSize: Int): EcgPacket? {
        // Newer firmware adds a coherence byte to the metadata; older frames omit it.
        val hasPpgRate = when {
            // Even payload lengths take the 6-byte metadata and odd ones the 5-byte metadata: 14
            // gives (14 - 6) / 2 = 4 samples, and 13 gives (13 - 5) / 2 = 4.
            payloadSize >= 8 && (payloadSize - 6) % 2 == 0 -> true
            payloadSize >= 7 && (payloadSize - 5) % 2 == 0 -> false
            else -> return null
        }
        val metadataSize = if (hasPpgRate) 6 else 5
        val sampleCount = (payloadSize - metadataSize) / 2
        // A payload of 16 would imply 5 samples and is rejected, as is anything shorter than 7.
        if (sampleCount !in 1..4) return null
        val sequence = frame.unsigned(5).shl(8) or frame.unsigned(6)
        val sampleRateHz = frame.unsigned(7).shl(8) or frame.unsigned(8)
        val flags = frame.unsigned(9)
        val coherenceState = if (hasPpgRate) {
            CoherenceState.fromWireValue(frame.unsigned(10))
        } else {
            CoherenceState.Initializing
        }
        // The rate must be 100–2000 Hz.
        if (sampleRateHz !in 100..2_000) return null
        val samples = ShortArray(sampleCount) { index ->
            val offset = 5 + metadataSize + index * 2
            ((frame.unsigned(offset) shl 8) or frame.unsigned(offset + 1)).toShort()
        }
        return EcgPacket(
            sequence = sequence,
            sampleRateHz = sampleRateHz,
            flags = flags,
            coherenceState = coherenceState,
            samples = samples
        )
    }

    /**
     * Returns 0..255, and 0 for an empty range.
     */
    fun xorChecksum(bytes: ByteArray, start: Int, endExclusive: Int): Int {
        var checksum = 0
        for (index in start until endExclusive) {
            checksum = checksum xor bytes.unsigned(index)
        }
        return checksum
    }

    private fun findSync(bytes: ByteArray): Int {
        // The loop stops one byte early so index + 1 stays in range; buffers shorter than two
        // bytes return -1.
        for (index in 0 until bytes.lastIndex) {
            if (bytes.unsigned(index) == SYNC_1 && bytes.unsigned(index + 1) == SYNC_2) {
                return index
            }
        }
        return -1
    }

    private fun ByteArray.unsigned(index: Int): Int = this[index].toInt() and 0xFF

    private fun Byte.unsigned(): Int = toInt() and 0xFF

    class Parser {
        /**
         * Holds bytes not yet consumed; it persists across append calls until reset.
         */
        private var buffer = ByteArray(0)

        /**
         * Frames of other types decoded from the same chunk are consumed and are not returned.
         */
        fun append(bytes: ByteArray): List<EcgPacket> {
            return appendFrames(bytes).filterIsInstance<EcgPacket>()
        }

        fun appendBiosignals(bytes: ByteArray): List<BiosignalPacket> {
            return appendFrames(bytes).filterIsInstance<BiosignalPacket>()
        }

        fun appendFrames(bytes: ByteArray): List<BleDeviceFrame> {
            // An empty chunk returns at once, so a buffered partial frame waits for more data.
            if (bytes.isEmpty()) return emptyList()

            buffer += bytes

            val frames = mutableListOf<BleDeviceFrame>()
            while (true) {
                val syncIndex = findSync(buffer)
                if (syncIndex < 0) {
                    // Keep a trailing first sync byte so a sync split across chunks is still found.
                    buffer = if (buffer.lastOrNull()?.unsigned() == SYNC_1) {
                        byteArrayOf(buffer.last())
                    } else {
                        ByteArray(0)
                    }
                    break
                }
                // Trimming puts the sync at index 0, and the header reads and decoders depend on
                // that.
                if (syncIndex > 0) {
                    buffer = buffer.copyOfRange(syncIndex, buffer.size)
                }
                if (buffer.size < FIXED_OVERHEAD) break

                val payloadSize = buffer.unsigned(3).shl(8) or buffer.unsigned(4)
                // A length this large means a false sync; dropping one byte lets the next scan
                // start past the old 0xAA.
                if (payloadSize > MAX_PAYLOAD_SIZE) {
                    buffer = buffer.copyOfRange(1, buffer.size)
                    continue
                }
                val frameSize = FIXED_OVERHEAD + payloadSize
                // An incomplete frame stays buffered until later chunks complete it.
                if (buffer.size < frameSize) break

                val checksumOffset = FIXED_OVERHEAD - 1 + payloadSize
                val expectedChecksum = buffer.unsigned(checksumOffset)
                // On a mismatch only one byte is skipped, because the length itself may be corrupt
                // and a real frame could start inside this span.
                if (expectedChecksum != xorChecksum(buffer, start = 2, endExclusive = checksumOffset)) {
                    buffer = buffer.copyOfRange(1, buffer.size)
                    continue
                }

                when (buffer.unsigned(2)) {
                    MODE_ECG -> decodeEcg(buffer, payloadSize)?.let(frames::add)
                    MODE_COMBINED_BIOSIGNAL -> decodeCombined(buffer, payloadSize)?.let(frames::add)
                    MODE_RR_INTERVAL -> decodeRrInterval(buffer, payloadSize)?.let(frames::add)
                }
                // The frame is consumed whether or not a decoder accepted it.
                buffer = buffer.copyOfRange(frameSize, buffer.size)
            }
            return frames
        }

        /**
         * Discards any buffered partial frame.
         */
        fun reset() {
            buffer = ByteArray(0)
        }
    }
}
