/*
 * Checks BleEcgClient against EcgScannerStandIn under Robolectric, and BleEcgProtocol.Parser on
 * its own. In the first test the client scans, connects and sends a start command; its
 * notifications pass through the parser, and RPeakDetector must recover every streamed beat from
 * the joined samples. The second test shows that without Bluetooth permissions nothing is found
 * and writes return false. The third feeds the parser hand-built frames: one split across two
 * appends, one damaged copy, and one RR event.
 */
package com.nortatra.biomatrixscan.device

import android.Manifest
import android.app.Application
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.nortatra.biomatrixscan.Synthetic
import com.nortatra.biomatrixscan.signal.RPeakDetector
import com.nortatra.biomatrixscan.standin.EcgScannerStandIn
import java.time.Duration
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import kotlin.math.abs

@RunWith(RobolectricTestRunner::class)
class ScannerTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Test
    fun clientFindsConnectsAndReceivesTheScannersBeats() {
        // Permissions are granted only in this test; withoutPermissionNothingIsScannedOrWritten
        // relies on their absence.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        val beats = Synthetic.rr(count = 10)
        val scanner = EcgScannerStandIn(rrIntervalsMs = beats)
        scanner.advertise()
        val client = BleEcgClient(app)
        client.startScan()
        val found = client.devices.value.single()
        assertEquals("BMS ECG", found.name)

        client.connect(found)
        // Idling the main looper runs the queued connection callbacks, after which the state is
        // Ready with the scanner's name and address.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(BleConnectionState.Ready("BMS ECG", scanner.address), client.connection.value)

        val parser = BleEcgProtocol.Parser()
        val packets = mutableListOf<EcgPacket>()
        @OptIn(kotlinx.coroutines.DelicateCoroutinesApi::class)
        val collector = GlobalScope.launch(Dispatchers.Unconfined, CoroutineStart.UNDISPATCHED) {
            client.notifications.collect { packets += parser.append(it) }
        }
        assertTrue(client.write(BleEcgProtocol.startCommand()))
        // Gives simulated time for every beat plus a 1 s margin: 10 beats of about 850 ms take
        // about 8.5 s, so the looper runs about 9.5 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(beats.sum() + 1_000L))
        client.write(BleEcgProtocol.stopCommand())
        collector.cancel()

        // Every packet carries four samples at 250 Hz, 16 ms of ECG, and the sequence numbers run
        // 0, 1, 2 … with no gap or repeat.
        assertTrue(packets.all { it.sampleRateHz == 250 && it.samples.size == 4 })
        assertEquals(packets.indices.toList(), packets.map { it.sequence })
        val detected = RPeakDetector(250).accept(packets.flatMap { it.samples.asList() }.toShortArray())
        assertEquals(beats.size, detected.size)
        // There are as many detected intervals as beats, each within 4 ms, one sample period at
        // 250 Hz, of the beat it pairs with.
        detected.zip(beats).forEach { (found, given) -> assertTrue(abs(found - given) <= 4) }
    }

    @Test
    fun withoutPermissionNothingIsScannedOrWritten() {
        EcgScannerStandIn(rrIntervalsMs = Synthetic.rr(count = 3)).advertise()
        val client = BleEcgClient(app)
        client.startScan()
        assertTrue(client.devices.value.isEmpty())
        assertEquals(false, client.write(BleEcgProtocol.startCommand()))
    }

    @Test
    fun parserKeepsFramesSplitAcrossNotificationsAndDropsBadChecksums() {
        val frame = BleEcgProtocol.encodeFrame(BleEcgProtocol.MODE_ECG, byteArrayOf(0, 7, 0, 250.toByte(), 4, 2, 2, 0, 2, 1, 2, 2, 2, 3))
        val parser = BleEcgProtocol.Parser()
        // A partial frame is buffered and yields nothing; the rest completes it, and exactly one
        // packet comes out.
        assertTrue(parser.append(frame.copyOfRange(0, 9)).isEmpty())
        val packet = parser.append(frame.copyOfRange(9, frame.size)).single()
        assertEquals(7, packet.sequence)
        assertEquals(listOf<Short>(512, 513, 514, 515), packet.samples.asList())
        assertEquals(CoherenceState.Normal, packet.coherenceState)
        // A copy with one byte changed yields no packet, and the same parser then still decodes
        // the RR frame below, so the dropped frame does not spoil what follows.
        val damaged = frame.copyOf().also { it[8] = 1 }
        assertTrue(parser.append(damaged).isEmpty())
        // An RR event's device timestamp is in microseconds on the wire.
        val rr = BleEcgProtocol.encodeFrame(BleEcgProtocol.MODE_RR_INTERVAL, byteArrayOf(0, 5, 0, 0x98.toByte(), 0x96.toByte(), 0x80.toByte(), 3, 0x52, 1))
        val event = parser.appendFrames(rr).single() as RrIntervalPacket
        assertEquals(RrIntervalPacket(5, 10_000L, 850, 1), event)
    }
}
