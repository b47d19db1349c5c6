// Stand-in for the BLE ECG scanner (a device these machines lack), for Robolectric only. It drives
// the app's BleEcgClient through Robolectric's Bluetooth shadows: it advertises under a name,
// accepts a GATT connection with service FFE0, characteristic FFE1 and its CCCD, and after the start
// command (AA 55 10 00 01 01 10) notifies ECG frames (mode 0x11, the 14-byte layout) of a synthetic
// ECG whose R-peaks follow the RR series it is given, in real time on the main looper, until the
// stop command.
package com.nortatra.biomatrixscan.standin

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import java.util.UUID
import kotlin.math.exp
import kotlin.math.roundToInt
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.shadows.ShadowBluetoothGatt

class EcgScannerStandIn(
    val name: String = "BMS ECG",
    val address: String = "00:11:22:33:44:55",
    private val rrIntervalsMs: List<Int>,
    private val sampleRateHz: Int = 250,
    /** False for a scanner that accepts the connection but never answers the start command. */
    private val answersStart: Boolean = true,
) {
    val device: BluetoothDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address)
    private val handler = Handler(Looper.getMainLooper())
    private val characteristic = BluetoothGattCharacteristic(
        CHARACTERISTIC,
        BluetoothGattCharacteristic.PROPERTY_NOTIFY or BluetoothGattCharacteristic.PROPERTY_WRITE,
        BluetoothGattCharacteristic.PERMISSION_WRITE,
    ).apply { addDescriptor(BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE)) }
    private val service = BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY)
        .apply { addCharacteristic(characteristic) }
    private var gatt: BluetoothGatt? = null
    private var clientCallback: BluetoothGattCallback? = null
    private var streaming = false
    private var sequence = 0
    private var sampleIndex = 0
    private val peakSamples: List<Int> =
        rrIntervalsMs.runningFold(LEAD_IN_MS) { at, rr -> at + rr }.map { it * sampleRateHz / 1000 }

    /** Every command the app wrote, in order. */
    val commands = mutableListOf<ByteArray>()

    /** Starts advertising: scans already running and scans started later both see the scanner. */
    fun advertise() {
        val adapter = BluetoothAdapter.getDefaultAdapter()
        shadowOf(adapter).setEnabled(true)
        shadowOf(device).setName(name)
        val nameBytes = name.toByteArray()
        val record = ScanRecord.parseFromBytes(byteArrayOf((nameBytes.size + 1).toByte(), 0x09) + nameBytes)
        val result = ScanResult(device, record, -48, SystemClock.elapsedRealtimeNanos())
        val scanner = shadowOf(adapter.bluetoothLeScanner)
        scanner.addScanResult(result)
        scanner.scanCallbacks.forEach { it.onScanResult(1, result) }
        shadowOf(device).setGattConnectionInterceptor(
            ShadowBluetoothDevice.BluetoothGattConnectionInterceptor { accept(it) }
        )
    }

    private fun accept(newGatt: BluetoothGatt) {
        val shadow = shadowOf(newGatt)
        val callback = shadow.gattCallback
        gatt = newGatt
        clientCallback = callback
        shadow.addDiscoverableService(service)
        shadow.allowCharacteristicNotification(characteristic)
        // Writes reach the scanner before the app hears they succeeded.
        shadow.setGattCallback(object : BluetoothGattCallback() {
            override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) =
                callback.onConnectionStateChange(gatt, status, newState)
            override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) = callback.onServicesDiscovered(gatt, status)
            override fun onDescriptorWrite(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) =
                callback.onDescriptorWrite(gatt, descriptor, status)
            override fun onCharacteristicWrite(gatt: BluetoothGatt, written: BluetoothGattCharacteristic, status: Int) {
                @Suppress("DEPRECATION")
                written.value?.copyOf()?.let(::command)
                callback.onCharacteristicWrite(gatt, written, status)
            }
        })
        // The link comes up after connectGatt has returned, as a radio's would.
        handler.post { shadowOf(newGatt).notifyConnection(address) }
    }

    /** The scanner goes out of range: the app sees the link drop. */
    fun dropConnection() {
        streaming = false
        handler.removeCallbacksAndMessages(null)
        gatt?.let { shadowOf(it).notifyDisconnection(address) }
    }

    private fun command(bytes: ByteArray) {
        commands += bytes
        // Session command: AA 55, mode 0x10, length 1, then 01 start or 00 stop.
        if (bytes.size < 7 || bytes[2].toInt() != 0x10) return
        when (bytes[5].toInt()) {
            0x01 -> if (answersStart && !streaming) {
                streaming = true
                handler.post(::sendFrame)
            }
            0x00 -> {
                streaming = false
                handler.removeCallbacksAndMessages(null)
            }
        }
    }

    private fun sendFrame() {
        val activeGatt = gatt ?: return
        if (!streaming) return
        if (sampleIndex > peakSamples.last() + sampleRateHz) return
        val samples = IntArray(SAMPLES_PER_FRAME) { sample(sampleIndex + it) }
        val heartbeat = (sampleIndex until sampleIndex + SAMPLES_PER_FRAME).any { it in peakSamples }
        val payload = byteArrayOf(
            (sequence ushr 8).toByte(), sequence.toByte(),
            (sampleRateHz ushr 8).toByte(), sampleRateHz.toByte(),
            (FLAG_ECG_SOURCE_VALID or if (heartbeat) FLAG_HEARTBEAT else 0).toByte(),
            COHERENCE_NORMAL.toByte(),
        ) + samples.flatMap { listOf((it ushr 8).toByte(), it.toByte()) }
        val frame = byteArrayOf(0xAA.toByte(), 0x55, 0x11, 0x00, payload.size.toByte()) + payload + 0
        frame[frame.lastIndex] = (2 until frame.lastIndex).fold(0) { sum, i -> sum xor (frame[i].toInt() and 0xFF) }.toByte()
        sequence = (sequence + 1) and 0xFFFF
        sampleIndex += SAMPLES_PER_FRAME
        clientCallback?.onCharacteristicChanged(activeGatt, characteristic, frame)
        handler.postDelayed(::sendFrame, SAMPLES_PER_FRAME * 1000L / sampleRateHz)
    }

    /** 10-bit ECG: baseline 512 and a 300-count R wave 12 ms wide at each peak. */
    private fun sample(index: Int): Int {
        val nearest = peakSamples.minByOrNull { kotlin.math.abs(it - index) } ?: return BASELINE
        val ms = (index - nearest) * 1000.0 / sampleRateHz
        return (BASELINE + 300 * exp(-(ms / 12.0) * (ms / 12.0))).roundToInt()
    }

    companion object {
        val SERVICE: UUID = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb")
        val CHARACTERISTIC: UUID = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb")
        val CCCD: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
        private const val LEAD_IN_MS = 400
        private const val SAMPLES_PER_FRAME = 4
        private const val BASELINE = 512
        private const val FLAG_HEARTBEAT = 0x02
        private const val FLAG_ECG_SOURCE_VALID = 0x04
        private const val COHERENCE_NORMAL = 2
    }
}
