/*
 * Converts measurement data to and from little-endian byte blobs: 16-bit samples, RR intervals,
 * per-interval classification bytes and dynamics series. Dynamics are written with a 16-byte
 * header (magic, version, physiological count, coherence count), then all physiological points,
 * then all coherence points. decodeDynamics checks the first four bytes against the magic to
 * choose between that layout and a headerless blob holding only physiological points. Dynamics
 * decoding never throws: malformed input yields empty lists. Indices are clamped to 0..100 both
 * when written and when read.
 */
package com.nortatra.biomatrixscan.data.local

import com.nortatra.biomatrixscan.CoherenceDynamicsPoint
import com.nortatra.biomatrixscan.PhysiologicalDynamicsPoint
import com.nortatra.biomatrixscan.ProvisionalIndices
import com.nortatra.biomatrixscan.device.CoherenceState
import java.nio.ByteBuffer
import java.nio.ByteOrder

object MeasurementCodec {
    /**
     * Written as the header's first int; decodeDynamics compares a blob's first four bytes with it
     * to pick the headed layout.
     */
    private const val DYNAMICS_MAGIC = 0x44534D42
    private const val DYNAMICS_VERSION = 1
    /**
     * Per-series limit: encodeDynamics fails through require with IllegalArgumentException, while
     * the decoders return empty results instead.
     */
    private const val MAX_DYNAMICS_POINTS = 4_096
    private const val DYNAMICS_HEADER_BYTES = 16
    /**
     * Six shorts per point: the accepted RR count, then five indices.
     */
    private const val DYNAMICS_POINT_BYTES = 12
    /**
     * Per point: a short RR count, one state byte and one padding byte.
     */
    private const val COHERENCE_POINT_BYTES = 4

    fun encodeSamples(samples: List<Short>): ByteArray {
        val buffer = ByteBuffer.allocate(samples.size * 2).order(ByteOrder.LITTLE_ENDIAN)
        samples.forEach(buffer::putShort)
        return buffer.array()
    }

    /**
     * An odd trailing byte is ignored, so 5 bytes decode to 2 samples.
     */
    fun decodeSamples(bytes: ByteArray): ShortArray {
        val buffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
        return ShortArray(bytes.size / 2) { buffer.short }
    }

    /**
     * toShort keeps the low 16 bits and decodeRr masks with 0xFFFF, so values 0..65535 round-trip;
     * for example, 40000 is stored as -25536 and read back as 40000.
     */
    fun encodeRr(intervals: List<Int>): ByteArray {
        val buffer = ByteBuffer.allocate(intervals.size * 2).order(ByteOrder.LITTLE_ENDIAN)
        intervals.forEach { buffer.putShort(it.toShort()) }
        return buffer.array()
    }

    fun decodeRr(bytes: ByteArray): IntArray {
        val buffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
        return IntArray(bytes.size / 2) { buffer.short.toInt() and 0xFFFF }
    }

    /**
     * Values are clamped to 0..255, so 300 is stored as 255; decoding masks with 0xFF, so bytes
     * read back unsigned.
     */
    fun encodeRrClassifications(classifications: List<Int>): ByteArray =
        ByteArray(classifications.size) { index -> classifications[index].coerceIn(0, 255).toByte() }

    fun decodeRrClassifications(bytes: ByteArray): IntArray =
        IntArray(bytes.size) { index -> bytes[index].toInt() and 0xFF }

    /**
     * Writes the headerless 12-bytes-per-point layout that decodeLegacyPhysiologicalDynamics reads
     * back.
     */
    fun encodePhysiologicalDynamics(points: List<PhysiologicalDynamicsPoint>): ByteArray {
        val buffer = ByteBuffer.allocate(points.size * DYNAMICS_POINT_BYTES).order(ByteOrder.LITTLE_ENDIAN)
        points.forEach { point ->
            buffer.putShort(point.acceptedRrCount.coerceIn(0, 0xFFFF).toShort())
            buffer.putShort(point.indices.vri.coerceIn(0, 100).toShort())
            buffer.putShort(point.indices.nri.coerceIn(0, 100).toShort())
            buffer.putShort(point.indices.fsi.coerceIn(0, 100).toShort())
            buffer.putShort(point.indices.psi.coerceIn(0, 100).toShort())
            buffer.putShort(point.indices.api.coerceIn(0, 100).toShort())
        }
        return buffer.array()
    }

    fun encodeDynamics(
        physiological: List<PhysiologicalDynamicsPoint>,
        coherence: List<CoherenceDynamicsPoint>,
    ): ByteArray {
        require(physiological.size <= MAX_DYNAMICS_POINTS)
        require(coherence.size <= MAX_DYNAMICS_POINTS)
        // For example, 3 physiological and 2 coherence points give 16 + 36 + 8 = 60 bytes. The put
        // order below must match decodeVersionedDynamics.
        val byteCount = DYNAMICS_HEADER_BYTES +
            physiological.size * DYNAMICS_POINT_BYTES +
            coherence.size * COHERENCE_POINT_BYTES
        val buffer = ByteBuffer.allocate(byteCount).order(ByteOrder.LITTLE_ENDIAN)
        buffer.putInt(DYNAMICS_MAGIC)
        buffer.putInt(DYNAMICS_VERSION)
        buffer.putInt(physiological.size)
        buffer.putInt(coherence.size)
        physiological.forEach { point -> putPhysiologicalPoint(buffer, point) }
        coherence.forEach { point ->
            buffer.putShort(point.rrCount.coerceIn(0, 0xFFFF).toShort())
            buffer.put(point.state.wireValue.toByte())
            buffer.put(0) // Padding to four bytes per point.
        }
        return buffer.array()
    }

    fun decodeDynamics(bytes: ByteArray): MeasurementDynamics {
        // Any blob whose first four bytes equal the magic takes the headed path. If that parse
        // fails, the result is empty dynamics, with no retry as a headerless blob.
        if (bytes.size >= 4 && ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).int == DYNAMICS_MAGIC) {
            return decodeVersionedDynamics(bytes)
        }
        // Blobs without the header hold only physiological points.
        return MeasurementDynamics(physiological = decodeLegacyPhysiologicalDynamics(bytes))
    }

    fun decodePhysiologicalDynamics(bytes: ByteArray): List<PhysiologicalDynamicsPoint> =
        decodeDynamics(bytes).physiological

    fun decodeCoherenceDynamics(bytes: ByteArray): List<CoherenceDynamicsPoint> =
        decodeDynamics(bytes).coherence

    /**
     * runCatching turns any exception raised inside, such as a failed require or a buffer
     * underflow, into an empty MeasurementDynamics.
     */
    private fun decodeVersionedDynamics(bytes: ByteArray): MeasurementDynamics = runCatching {
        require(bytes.size >= DYNAMICS_HEADER_BYTES)
        val buffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
        require(buffer.int == DYNAMICS_MAGIC)
        require(buffer.int == DYNAMICS_VERSION)
        val physiologicalCount = buffer.int
        val coherenceCount = buffer.int
        require(physiologicalCount in 0..MAX_DYNAMICS_POINTS)
        require(coherenceCount in 0..MAX_DYNAMICS_POINTS)
        val expectedSize = DYNAMICS_HEADER_BYTES.toLong() +
            physiologicalCount.toLong() * DYNAMICS_POINT_BYTES +
            coherenceCount.toLong() * COHERENCE_POINT_BYTES
        // The length must match the header exactly, so a blob with trailing or missing bytes is
        // rejected as a whole.
        require(expectedSize == bytes.size.toLong())
        MeasurementDynamics(
            physiological = List(physiologicalCount) { buffer.readPhysiologicalPoint() },
            coherence = List(coherenceCount) {
                CoherenceDynamicsPoint(
                    rrCount = buffer.short.toInt() and 0xFFFF,
                    state = CoherenceState.fromWireValue(buffer.get().toInt() and 0xFF),
                ).also { buffer.get() }
            },
        )
    }.getOrElse { MeasurementDynamics() }

    private fun decodeLegacyPhysiologicalDynamics(bytes: ByteArray): List<PhysiologicalDynamicsPoint> {
        // An empty blob, or one whose length is not a multiple of 12, yields an empty list; 24
        // bytes give 2 points, but 25 bytes give none.
        if (bytes.isEmpty() || bytes.size % DYNAMICS_POINT_BYTES != 0) return emptyList()
        if (bytes.size / DYNAMICS_POINT_BYTES > MAX_DYNAMICS_POINTS) return emptyList()
        val buffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
        return List(bytes.size / DYNAMICS_POINT_BYTES) { buffer.readPhysiologicalPoint() }
    }

    /**
     * Writes the same 12-byte point layout as encodePhysiologicalDynamics, but into a shared
     * buffer at its current position.
     */
    private fun putPhysiologicalPoint(buffer: ByteBuffer, point: PhysiologicalDynamicsPoint) {
        buffer.putShort(point.acceptedRrCount.coerceIn(0, 0xFFFF).toShort())
        buffer.putShort(point.indices.vri.coerceIn(0, 100).toShort())
        buffer.putShort(point.indices.nri.coerceIn(0, 100).toShort())
        buffer.putShort(point.indices.fsi.coerceIn(0, 100).toShort())
        buffer.putShort(point.indices.psi.coerceIn(0, 100).toShort())
        buffer.putShort(point.indices.api.coerceIn(0, 100).toShort())
    }

    /**
     * Reads the fields in write order. The count is unsigned, and stored indices above 100 read
     * back as 100.
     */
    private fun ByteBuffer.readPhysiologicalPoint(): PhysiologicalDynamicsPoint = PhysiologicalDynamicsPoint(
        acceptedRrCount = short.toInt() and 0xFFFF,
        indices = ProvisionalIndices(
            vri = (short.toInt() and 0xFFFF).coerceIn(0, 100),
            nri = (short.toInt() and 0xFFFF).coerceIn(0, 100),
            fsi = (short.toInt() and 0xFFFF).coerceIn(0, 100),
            psi = (short.toInt() and 0xFFFF).coerceIn(0, 100),
            api = (short.toInt() and 0xFFFF).coerceIn(0, 100),
        ),
    )
}
