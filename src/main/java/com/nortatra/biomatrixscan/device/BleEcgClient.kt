/*
 * Scans for Bluetooth LE peripherals, connects to one over GATT and turns on notifications for a
 * single stream characteristic. It publishes the found devices, the scan state, the connection
 * state and incoming packets as flows. startScan fills the device list through scanCallback.
 * connect stops the scan and drops any earlier link, then gattCallback moves the link through
 * connect, service discovery and the notification descriptor write to Ready. The gatt field marks
 * the current link: callbacks from any other BluetoothGatt are ignored or closed, and only the
 * current link's close clears the shared fields.
 */
package com.nortatra.biomatrixscan.device

import android.Manifest
import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import java.util.LinkedHashMap
import java.util.UUID
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Lint's permission check is turned off for the whole class; the public methods and onScanResult
 * check hasRequiredPermissions themselves instead.
 */
@SuppressLint("MissingPermission")
class BleEcgClient(context: Context) {

    private val appContext = context.applicationContext
    private val bluetoothManager =
        appContext.getSystemService(BluetoothManager::class.java)
    /**
     * Keyed by device address, so repeated advertisements from one device replace its entry
     * instead of adding a duplicate.
     */
    private val discovered = LinkedHashMap<String, BleDeviceInfo>()
    private val _devices = MutableStateFlow<List<BleDeviceInfo>>(emptyList())
    val devices: StateFlow<List<BleDeviceInfo>> = _devices.asStateFlow()

    private val _scanning = MutableStateFlow(false)
    val scanning: StateFlow<Boolean> = _scanning.asStateFlow()

    private val _connection = MutableStateFlow<BleConnectionState>(BleConnectionState.Disconnected)
    val connection: StateFlow<BleConnectionState> = _connection.asStateFlow()

    /**
     * tryEmit never suspends here: once 128 packets are waiting for slow collectors, the oldest is
     * dropped. With replay 0 and no subscribers, emitted packets are lost.
     */
    private val _notifications = MutableSharedFlow<ByteArray>(
        extraBufferCapacity = 128,
        onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )
    val notifications: SharedFlow<ByteArray> = _notifications.asSharedFlow()

    /**
     * These fields are written by callers and read on BLE callback threads, so they are volatile.
     */
    @Volatile private var gatt: BluetoothGatt? = null
    @Volatile private var streamCharacteristic: BluetoothGattCharacteristic? = null

    private val bluetoothAdapter: BluetoothAdapter?
        get() = bluetoothManager?.adapter

    /**
     * Android 12 and later need both scan and connect grants; older versions gate scanning on fine
     * location. When this is false, most methods return without doing anything.
     */
    fun hasRequiredPermissions(): Boolean =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            appContext.checkSelfPermission(Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED &&
                appContext.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED
        } else {
            appContext.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
        }

    fun startScan() {
        if (!hasRequiredPermissions()) return
        val scanner = bluetoothAdapter?.bluetoothLeScanner ?: run {
            _connection.value = BleConnectionState.Error("Bluetooth LE is unavailable")
            return
        }
        // Clearing first makes the list show only devices heard during this scan.
        discovered.clear()
        _devices.value = emptyList()
        _scanning.value = true
        // A null filter list reports every advertiser, not just ones offering the stream service.
        scanner.startScan(null, ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(), scanCallback)
    }

    fun stopScan() {
        if (!hasRequiredPermissions()) return
        bluetoothAdapter?.bluetoothLeScanner?.stopScan(scanCallback)
        _scanning.value = false
    }

    fun connect(deviceInfo: BleDeviceInfo) {
        if (!hasRequiredPermissions()) return
        // disconnect sets Disconnected just before Connecting replaces it, and it nulls gatt so
        // callbacks from the old link no longer match.
        stopScan()
        disconnect()
        _connection.value = BleConnectionState.Connecting(deviceInfo.name)
        // autoConnect false makes a direct attempt, and TRANSPORT_LE forces LE on dual-mode
        // devices.
        gatt = deviceInfo.device.connectGatt(appContext, false, gattCallback, BluetoothDevice.TRANSPORT_LE)
    }

    fun disconnect() {
        if (hasRequiredPermissions()) {
            gatt?.disconnect()
            gatt?.close()
        }
        // Because gatt is nulled right away, the old link's later state callback fails the
        // identity check and is simply closed.
        gatt = null
        streamCharacteristic = null
        _connection.value = BleConnectionState.Disconnected
    }

    /**
     * Returns false when permissions, the link or the characteristic are missing. Otherwise it
     * reports only whether the write was started, since completion is never observed.
     */
    fun write(value: ByteArray): Boolean {
        if (!hasRequiredPermissions()) return false
        val activeGatt = gatt ?: return false
        val characteristic = streamCharacteristic ?: return false
        // On API 33 and later the call returns a status code; older versions return a Boolean.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            activeGatt.writeCharacteristic(
                characteristic,
                value,
                BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT,
            ) == BluetoothGatt.GATT_SUCCESS
        } else {
            // Older APIs take the payload from the characteristic's own value field, so that field
            // must be set before writing.
            @Suppress("DEPRECATION")
            characteristic.value = value
            @Suppress("DEPRECATION")
            activeGatt.writeCharacteristic(characteristic)
        }
    }

    private val scanCallback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            if (!hasRequiredPermissions()) return
            // Advertisers with neither a usable advertised name nor a system name are left out of
            // the list.
            val name = visibleBleDeviceName(
                advertisedName = result.scanRecord?.deviceName,
                systemName = result.device.name,
            ) ?: return
            val device = BleDeviceInfo(name, result.device.address, result.rssi, result.device)
            discovered[device.address] = device
            // Strongest signal first: entries at -50 and -80 dBm are listed in that order.
            _devices.value = discovered.values.sortedByDescending { it.rssi }
        }

        override fun onScanFailed(errorCode: Int) {
            _scanning.value = false
            // Scan failures are reported through the connection flow, with the platform error
            // code.
            _connection.value = BleConnectionState.Error("BLE scan failed: $errorCode")
        }
    }

    private val gattCallback = object : BluetoothGattCallback() {
        override fun onConnectionStateChange(callbackGatt: BluetoothGatt, status: Int, newState: Int) {
            // A callback for a replaced or dropped link closes that client and touches no shared
            // state.
            if (gatt !== callbackGatt) {
                callbackGatt.close()
                return
            }
            when {
                // Any non-success status counts as a failure, whatever newState says.
                status != BluetoothGatt.GATT_SUCCESS -> {
                    _connection.value = BleConnectionState.Error("BLE connection failed: $status")
                    closeGatt(callbackGatt)
                }
                newState == BluetoothProfile.STATE_CONNECTED -> {
                    // High priority asks for a shorter connection interval for streaming; setup
                    // continues in onServicesDiscovered.
                    callbackGatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH)
                    callbackGatt.discoverServices()
                }
                newState == BluetoothProfile.STATE_DISCONNECTED -> {
                    _connection.value = BleConnectionState.Disconnected
                    closeGatt(callbackGatt)
                }
            }
        }

        override fun onServicesDiscovered(callbackGatt: BluetoothGatt, status: Int) {
            if (gatt !== callbackGatt) return
            if (status != BluetoothGatt.GATT_SUCCESS) {
                failSetup(callbackGatt, "Service discovery failed: $status")
                return
            }
            val service = callbackGatt.getService(SERVICE_UUID)
            if (service == null) {
                failSetup(callbackGatt, "FFE0 service not found")
                return
            }
            val characteristic = service.getCharacteristic(CHARACTERISTIC_UUID)
            if (characteristic == null) {
                failSetup(callbackGatt, "FFE1 characteristic not found")
                return
            }
            // Stored before notifications are on, so write can succeed before Ready is reported.
            streamCharacteristic = characteristic
            // This only routes notifications locally; the peripheral starts sending them once the
            // CCCD below is written.
            callbackGatt.setCharacteristicNotification(characteristic, true)
            // Without a CCCD the link is treated as ready at once.
            val descriptor = characteristic.getDescriptor(CCCD_UUID) ?: run {
                markReady(callbackGatt)
                return
            }
            // The outcome arrives in onDescriptorWrite, which then marks the link ready or failed.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                callbackGatt.writeDescriptor(
                    descriptor,
                    BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE,
                )
            } else {
                @Suppress("DEPRECATION")
                descriptor.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                @Suppress("DEPRECATION")
                callbackGatt.writeDescriptor(descriptor)
            }
        }

        override fun onDescriptorWrite(
            callbackGatt: BluetoothGatt,
            descriptor: BluetoothGattDescriptor,
            status: Int,
        ) {
            if (gatt !== callbackGatt) return
            // Writes to any other descriptor are ignored.
            if (descriptor.uuid == CCCD_UUID && status == BluetoothGatt.GATT_SUCCESS) {
                markReady(callbackGatt)
            } else if (descriptor.uuid == CCCD_UUID) {
                failSetup(callbackGatt, "Notification setup failed: $status")
            }
        }

        // API levels below 33 call this overload, and newer ones call the overload with a value
        // parameter. The bytes are copied so each emitted array is independent of the
        // characteristic's mutable value field.
        @Deprecated("Deprecated in API 33")
        @Suppress("DEPRECATION")
        override fun onCharacteristicChanged(
            callbackGatt: BluetoothGatt,
            characteristic: BluetoothGattCharacteristic,
        ) {
            if (gatt === callbackGatt && characteristic.uuid == CHARACTERISTIC_UUID) {
                characteristic.value?.copyOf()?.let(_notifications::tryEmit)
            }
        }

        override fun onCharacteristicChanged(
            callbackGatt: BluetoothGatt,
            characteristic: BluetoothGattCharacteristic,
            value: ByteArray,
        ) {
            if (gatt === callbackGatt && characteristic.uuid == CHARACTERISTIC_UUID) {
                // Copied as well, so collectors each get their own array.
                _notifications.tryEmit(value.copyOf())
            }
        }
    }

    private fun markReady(gatt: BluetoothGatt) {
        val device = gatt.device
        // The name comes from the system's device record, not the advertised name used in the scan
        // list.
        _connection.value = BleConnectionState.Ready(device.name, device.address)
    }

    /** A connection whose setup failed is reported, and its link dropped and closed. */
    private fun failSetup(failedGatt: BluetoothGatt, message: String) {
        _connection.value = BleConnectionState.Error(message)
        failedGatt.disconnect()
        closeGatt(failedGatt)
    }

    /**
     * The client is always closed, but the fields are cleared only for the current link, so
     * closing a stale one cannot wipe a newer connection.
     */
    private fun closeGatt(closingGatt: BluetoothGatt) {
        closingGatt.close()
        if (gatt === closingGatt) {
            gatt = null
            streamCharacteristic = null
        }
    }

    companion object {
        /**
         * The 16-bit IDs ffe0 and ffe1 expanded onto the Bluetooth base UUID.
         */
        val SERVICE_UUID: UUID = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb")
        val CHARACTERISTIC_UUID: UUID = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb")
        /**
         * The standard Client Characteristic Configuration Descriptor, which turns notifications
         * on at the peripheral.
         */
        val CCCD_UUID: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
    }
}

/**
 * The trimmed advertised name is preferred, with the system name as fallback, and null comes back
 * when both are blank. For example, "  " and " ECG-1 " give "ECG-1".
 */
fun visibleBleDeviceName(
    advertisedName: String?,
    systemName: String?,
): String? = advertisedName?.trim()?.takeIf(String::isNotEmpty)
    ?: systemName?.trim()?.takeIf(String::isNotEmpty)
