/*
 * Runs the phone as a BLE peripheral gamepad: start checks permissions and adapter support, gives
 * the adapter a saved SPad name, opens a GATT server with one primary service, and advertises that
 * service as connectable. The service has one readable, notifying data characteristic, which
 * updateGamepadData fills with six bytes and pushes to every tracked client, plus three writable
 * color characteristics whose UTF-8 text is passed to CircleColorCallback on the main thread.
 * Clients are tracked in connectedDevices through connection events, first reads,
 * notification-enable writes and forceConnectionDetection, and circle 1 turns green or gray as
 * that set changes. stop ends advertising, closes the server and clears the tracking.
 */
package com.obrovik.stackrpad

import android.Manifest
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattServer
import android.bluetooth.BluetoothGattServerCallback
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.AdvertiseCallback
import android.bluetooth.le.AdvertiseData
import android.bluetooth.le.AdvertiseSettings
import android.bluetooth.le.BluetoothLeAdvertiser
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Handler
import android.os.Looper
import android.os.ParcelUuid
import android.util.Log
import androidx.core.content.ContextCompat
import java.util.UUID
import java.util.concurrent.CopyOnWriteArraySet

/**
 * Owns one GATT server and one advertisement at a time. It reports to its listeners through the
 * two callback interfaces, and it can only be used after start has created the server.
 */
class BleGamepadService(private val context: Context) {
    
    companion object {
        private const val TAG = "BleGamepadService"
        
        // Gamepad service UUIDs
        private val GAMEPAD_SERVICE_UUID = UUID.fromString("56dcb94f-01c0-4a4c-8f6c-efba1b184569")
        /**
         * The gamepad data characteristic. Its value is the six-byte report that updateGamepadData
         * builds, and clients receive it through notifications enabled by the descriptor below.
         */
        private val GAMEPAD_DATA_UUID = UUID.fromString("31fd93ba-4461-49ac-8c21-c6e723564c20")
        /**
         * The three circle color characteristics. Each one stores the color as text bytes, such as
         * "808080", and clients can read or overwrite it.
         */
        private val CIRCLE1_COLOR_UUID = UUID.fromString("2eed8987-3674-4a6a-b318-cceaecfc459a")
        private val CIRCLE2_COLOR_UUID = UUID.fromString("20fe3288-1d59-49fb-afa1-ed5d738a38e3")
        private val CIRCLE3_COLOR_UUID = UUID.fromString("9369192c-36ed-4dcc-be66-e077e9433781")
        
        // Standard BLE UUIDs
        private val CLIENT_CHARACTERISTIC_CONFIG_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
    }
    
    // Device name storage
    private val prefs: SharedPreferences = context.getSharedPreferences("StackrPadPrefs", Context.MODE_PRIVATE)
    /**
     * The key in the preferences file where the generated name is kept, so the same name is used
     * on every later start.
     */
    private val DEVICE_NAME_KEY = "device_name"
    
    /**
     * circleIndex is 1, 2 or 3 as posted by this class. colorHex is either a fixed literal or
     * whatever UTF-8 text a client wrote, passed on without checking its format.
     */
    interface CircleColorCallback {
        fun onCircleColorChanged(circleIndex: Int, colorHex: String)
    }
    
    /**
     * Called from start on the thread that called start, unlike the color callback, which is
     * always posted to the main looper.
     */
    interface DeviceNameCallback {
        fun onDeviceNameChanged(deviceName: String)
    }
    
    /**
     * Each field holds only one listener, so a later set call replaces the earlier one. A listener
     * set after an event has been posted does not get that event again.
     */
    private var circleColorCallback: CircleColorCallback? = null
    private var deviceNameCallback: DeviceNameCallback? = null
    
    /**
     * Register this before start so the first connection's green update reaches the UI.
     */
    fun setCircleColorCallback(callback: CircleColorCallback) {
        this.circleColorCallback = callback
    }
    
    /**
     * Must be set before start, because start is the only place that reports the name.
     */
    fun setDeviceNameCallback(callback: DeviceNameCallback) {
        this.deviceNameCallback = callback
    }
    
    private val bluetoothManager: BluetoothManager = context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
    private val bluetoothAdapter = bluetoothManager.adapter
    /**
     * Null until start opens the server and null again after stop. The callbacks reach it through
     * ?. so that a response attempted after stop does nothing.
     */
    private var gattServer: BluetoothGattServer? = null
    private var advertiser: BluetoothLeAdvertiser? = null
    // stopAdvertising finds the advertisement by the callback that started it
    private var advertiseCallback: AdvertiseCallback? = null
    /**
     * The most recently tracked device. The CCCD read handler compares clients against it, so only
     * this one device is told that notifications are on.
     */
    private var connectedDevice: BluetoothDevice? = null
    /**
     * Holds every device treated as connected. As a set it ignores duplicate adds, and
     * CopyOnWriteArraySet lets GATT callbacks change it while updateGamepadData iterates over a
     * snapshot.
     */
    private var connectedDevices: MutableSet<BluetoothDevice> = CopyOnWriteArraySet()
    
    // Gamepad characteristics
    private val gamepadDataCharacteristic = BluetoothGattCharacteristic(
        GAMEPAD_DATA_UUID,
        BluetoothGattCharacteristic.PROPERTY_READ or BluetoothGattCharacteristic.PROPERTY_NOTIFY,
        BluetoothGattCharacteristic.PERMISSION_READ
    )
    
    /**
     * Characteristics are built once per instance, so the color a client writes here survives a
     * stop and a later start on the same object.
     */
    private val circle1ColorCharacteristic = BluetoothGattCharacteristic(
        CIRCLE1_COLOR_UUID,
        BluetoothGattCharacteristic.PROPERTY_READ or BluetoothGattCharacteristic.PROPERTY_WRITE,
        BluetoothGattCharacteristic.PERMISSION_READ or BluetoothGattCharacteristic.PERMISSION_WRITE
    ).apply {
        value = "808080".toByteArray() // Initialize with gray color
    }
    
    private val circle2ColorCharacteristic = BluetoothGattCharacteristic(
        CIRCLE2_COLOR_UUID,
        BluetoothGattCharacteristic.PROPERTY_READ or BluetoothGattCharacteristic.PROPERTY_WRITE,
        BluetoothGattCharacteristic.PERMISSION_READ or BluetoothGattCharacteristic.PERMISSION_WRITE
    ).apply {
        value = "808080".toByteArray() // Initialize with gray color
    }
    
    private val circle3ColorCharacteristic = BluetoothGattCharacteristic(
        CIRCLE3_COLOR_UUID,
        BluetoothGattCharacteristic.PROPERTY_READ or BluetoothGattCharacteristic.PROPERTY_WRITE,
        BluetoothGattCharacteristic.PERMISSION_READ or BluetoothGattCharacteristic.PERMISSION_WRITE
    ).apply {
        value = "808080".toByteArray() // Initialize with gray color
    }
    
    // Standard BLE descriptors
    private val clientConfigDescriptor = BluetoothGattDescriptor(
        CLIENT_CHARACTERISTIC_CONFIG_UUID,
        BluetoothGattDescriptor.PERMISSION_READ or BluetoothGattDescriptor.PERMISSION_WRITE
    )
    
    
    /**
     * Both permissions are needed. start, stop, updateGamepadData and forceConnectionDetection all
     * return early, with only a log line, when either one is missing.
     */
    private fun hasBluetoothPermission(): Boolean {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_ADVERTISE) == PackageManager.PERMISSION_GRANTED &&
               ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED
    }
    
    /**
     * Only forceConnectionDetection requires this one, on top of hasBluetoothPermission.
     */
    private fun hasBluetoothScanPermission(): Boolean {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED
    }
    
    private fun hasLocationPermission(): Boolean {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
    }
    
    /**
     * The first call picks a random number from 100 to 999 inclusive, for example "SPad427", and
     * saves it. Every later call returns the saved string, so there are 900 possible names, and
     * clearing the preferences produces a new one.
     */
    private fun getOrGenerateDeviceName(): String {
        val savedName = prefs.getString(DEVICE_NAME_KEY, null)
        if (savedName != null) {
            Log.d(TAG, "Using saved device name: $savedName")
            return savedName
        }
        
        val generatedName = "SPad${(100..999).random()}"
        prefs.edit().putString(DEVICE_NAME_KEY, generatedName).apply()
        Log.d(TAG, "Generated new device name: $generatedName")
        return generatedName
    }
    
    /**
     * Steps must run in this order: permissions, adapter enabled, advertising support, name, GATT
     * server, then advertising. A failed check logs and returns before anything is opened, and a
     * missing GATT server stops advertising from starting.
     */
    fun start() {
        Log.d(TAG, "Starting BLE Gamepad Service")
        
        if (!hasBluetoothPermission()) {
            Log.e(TAG, "Bluetooth permissions not granted")
            return
        }
        
        try {
            if (!bluetoothAdapter.isEnabled) {
                Log.e(TAG, "Bluetooth is not enabled")
                return
            }
            
            // The check requires peripheral advertising support, which this class needs in order
            // to act as a gamepad host.
            if (!bluetoothAdapter.isMultipleAdvertisementSupported) {
            Log.e(TAG, "Multiple advertisement not supported")
            return
        }
        
        // Set Bluetooth device name
        try {
            val deviceName = getOrGenerateDeviceName()
            // Changes the phone's system Bluetooth name. The advertisement is built with
            // setIncludeDeviceName(true), so scanners see this generated name.
            bluetoothAdapter.name = deviceName
            Log.d(TAG, "Set device name to: $deviceName")
            
            // Notify UI of device name change
            deviceNameCallback?.onDeviceNameChanged(deviceName)
        } catch (e: SecurityException) {
            Log.e(TAG, "SecurityException when setting device name: ${e.message}")
        }
        
        // Create GATT server
        Log.d(TAG, "Creating GATT server...")
        try {
            // All the request handlers below answer through gattServer, the same field this
            // assignment fills in.
            gattServer = bluetoothManager.openGattServer(context, object : BluetoothGattServerCallback() {
            // Only STATE_CONNECTED and STATE_DISCONNECTED change tracking. The connecting and
            // disconnecting states are only logged.
            override fun onConnectionStateChange(device: BluetoothDevice, status: Int, newState: Int) {
                Log.d(TAG, "Connection state changed: device=${device.address}, status=$status, newState=$newState")
                
                when (newState) {
                    BluetoothProfile.STATE_CONNECTED -> {
                        // The last device to connect replaces any earlier one here, while earlier
                        // devices stay in connectedDevices.
                        connectedDevice = device
                        device.let { 
                            connectedDevices.add(it)
                            Log.d(TAG, "Device connected: ${it.address}")
                            // Automatically set circle 1 to green when connected
                            Handler(Looper.getMainLooper()).post {
                                circleColorCallback?.onCircleColorChanged(1, "00FF00")
                            }
                        }
                    }
                    BluetoothProfile.STATE_CONNECTING -> {
                        Log.d(TAG, "Connection requested from: ${device.address}")
                    }
                    BluetoothProfile.STATE_DISCONNECTING -> {
                        Log.d(TAG, "Device disconnecting: ${device.address}")
                    }
                    BluetoothProfile.STATE_DISCONNECTED -> {
                        // Clears the single-device field only if the departing device is the one
                        // it holds. Otherwise the other device stays current.
                        connectedDevice = if (connectedDevice == device) null else connectedDevice
                        device.let {
                            connectedDevices.remove(it)
                            Log.d(TAG, "Device disconnected: ${it.address}")
                            
                            // If no devices remain connected, set circle 1 to gray
                            if (connectedDevices.isEmpty()) {
                                Handler(Looper.getMainLooper()).post {
                                    circleColorCallback?.onCircleColorChanged(1, "808080")
                                }
                            }
                        }
                    }
                }
                
                when (status) {
                    BluetoothGatt.GATT_SUCCESS -> {
                    }
                    BluetoothGatt.GATT_READ_NOT_PERMITTED -> {
                    }
                    BluetoothGatt.GATT_WRITE_NOT_PERMITTED -> {
                    }
                    BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION -> {
                    }
                    BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED -> {
                    }
                    BluetoothGatt.GATT_INSUFFICIENT_ENCRYPTION -> {
                    }
                    BluetoothGatt.GATT_INVALID_OFFSET -> {
                    }
                    BluetoothGatt.GATT_INVALID_ATTRIBUTE_LENGTH -> {
                    }
                    BluetoothGatt.GATT_FAILURE -> {
                    }
                    else -> {
                        "Unknown error: $status"
                    }
                }
            }
            
            // A read from a device that is not yet tracked adds it as if it had connected and
            // posts the same green update, then the current value is returned.
            override fun onCharacteristicReadRequest(device: BluetoothDevice, requestId: Int, offset: Int, characteristic: BluetoothGattCharacteristic) {
                Log.d(TAG, "Read request from ${device.address} for characteristic: ${characteristic.uuid}")
                
                try {
                    // Ensure this device is tracked as connected
                    device.let {
                        if (!connectedDevices.contains(it)) {
                            connectedDevice = it
                            connectedDevices.add(it)
                            Log.d(TAG, "Device connected via read request: ${it.address}")
                            
                            // Set circle 1 to green for initial connection
                            Handler(Looper.getMainLooper()).post {
                                circleColorCallback?.onCircleColorChanged(1, "00FF00")
                            }
                        }
                    }
                    
                    // Handle color characteristic read requests
                    when (characteristic.uuid) {
                        CIRCLE1_COLOR_UUID -> {
                            // The gray fallback is used only for this log line and is never sent
                            // to the client.
                            val currentValue = characteristic.value ?: "808080".toByteArray()
                            Log.d(TAG, "Reading circle 1 color: ${String(currentValue)}")
                        }
                        CIRCLE2_COLOR_UUID -> {
                            val currentValue = characteristic.value ?: "808080".toByteArray()
                            Log.d(TAG, "Reading circle 2 color: ${String(currentValue)}")
                        }
                        CIRCLE3_COLOR_UUID -> {
                            val currentValue = characteristic.value ?: "808080".toByteArray()
                            Log.d(TAG, "Reading circle 3 color: ${String(currentValue)}")
                        }
                        GAMEPAD_DATA_UUID -> {
                            val currentValue = characteristic.value
                            Log.d(TAG, "Reading gamepad data: ${currentValue?.contentToString()}")
                        }
                        else -> {
                            Log.w(TAG, "Unknown characteristic read: ${characteristic.uuid}")
                        }
                    }
                    
                    // Always send a response
                    gattServer?.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, characteristic.value)
                } catch (e: Exception) {
                    // Any exception while tracking or logging turns into a GATT_FAILURE response
                    // with no data, so the client is never left without a reply.
                    Log.e(TAG, "Error handling characteristic read: ${e.message}", e)
                    gattServer?.sendResponse(device, requestId, BluetoothGatt.GATT_FAILURE, offset, null)
                }
            }
            
            // For the color characteristics, the written bytes become the whole new value,
            // regardless of preparedWrite or offset. For example, writing the bytes of "FF0000" to
            // circle 2 stores them and posts (2, "FF0000").
            override fun onCharacteristicWriteRequest(device: BluetoothDevice, requestId: Int, characteristic: BluetoothGattCharacteristic, preparedWrite: Boolean, responseNeeded: Boolean, offset: Int, value: ByteArray) {
                Log.d(TAG, "Write request from ${device.address} for characteristic: ${characteristic.uuid}")
                
                try {
                    // Handle color characteristic writes
                    when (characteristic.uuid) {
                        CIRCLE1_COLOR_UUID -> {
                            // Decoding as UTF-8 means non-text bytes still reach the listener, as
                            // replacement characters.
                            val colorHex = String(value, Charsets.UTF_8)
                            Log.d(TAG, "Circle 1 color changed to: $colorHex")
                            // Update the characteristic value
                            circle1ColorCharacteristic.value = value
                            // Trigger immediate UI update
                            Handler(Looper.getMainLooper()).post {
                                circleColorCallback?.onCircleColorChanged(1, colorHex)
                            }
                        }
                        CIRCLE2_COLOR_UUID -> {
                            val colorHex = String(value, Charsets.UTF_8)
                            Log.d(TAG, "Circle 2 color changed to: $colorHex")
                            // Update the characteristic value
                            circle2ColorCharacteristic.value = value
                            // Trigger immediate UI update
                            Handler(Looper.getMainLooper()).post {
                                circleColorCallback?.onCircleColorChanged(2, colorHex)
                            }
                        }
                        CIRCLE3_COLOR_UUID -> {
                            val colorHex = String(value, Charsets.UTF_8)
                            Log.d(TAG, "Circle 3 color changed to: $colorHex")
                            // Update the characteristic value
                            circle3ColorCharacteristic.value = value
                            // Trigger immediate UI update
                            Handler(Looper.getMainLooper()).post {
                                circleColorCallback?.onCircleColorChanged(3, colorHex)
                            }
                        }
                        // Writes to the data characteristic are logged and acknowledged, but its
                        // value is left unchanged.
                        GAMEPAD_DATA_UUID -> {
                            Log.d(TAG, "Gamepad data write: ${value.contentToString()}")
                        }
                        else -> {
                            Log.w(TAG, "Unknown characteristic write: ${characteristic.uuid}")
                        }
                    }
                    
                    // Send a response if requested
                    if (responseNeeded) {
                        // No payload is returned. Success is sent even for unknown
                        // characteristics, so a write is never rejected based on its UUID.
                        gattServer?.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, null)
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "Error handling characteristic write: ${e.message}", e)
                    if (responseNeeded) {
                        gattServer?.sendResponse(device, requestId, BluetoothGatt.GATT_FAILURE, offset, null)
                    }
                }
            }
            
            // The answer to a CCCD read depends on who is asking, not on what was written. With A
            // then B connected, connectedDevice is B, so B reads the enable value and A reads the
            // disable value.
            override fun onDescriptorReadRequest(device: BluetoothDevice, requestId: Int, offset: Int, descriptor: BluetoothGattDescriptor) {
                Log.d(TAG, "Descriptor read request from ${device.address} for descriptor: ${descriptor.uuid}")
                
                // Handle CCCD (Client Characteristic Configuration Descriptor) reads
                when (descriptor.uuid) {
                    CLIENT_CHARACTERISTIC_CONFIG_UUID -> {
                        val isConnected = (connectedDevice == device)
                        val value = if (isConnected) BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE else BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE
                        gattServer?.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, value)
                    }
                    else -> {
                        // Any other descriptor answers with its stored value.
                        gattServer?.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, descriptor.value)
                    }
                }
            }
            
            // Only a CCCD write with notifications enabled affects tracking. A write that disables
            // them leaves connectedDevices as it is.
            override fun onDescriptorWriteRequest(device: BluetoothDevice, requestId: Int, descriptor: BluetoothGattDescriptor, preparedWrite: Boolean, responseNeeded: Boolean, offset: Int, value: ByteArray) {
                Log.d(TAG, "Descriptor write request from ${device.address} for descriptor: ${descriptor.uuid}")
                
                // Handle CCCD (Client Characteristic Configuration Descriptor) writes
                when (descriptor.uuid) {
                    CLIENT_CHARACTERISTIC_CONFIG_UUID -> {
                        // Bit 0 of the first byte decides the result. ENABLE_NOTIFICATION_VALUE
                        // {0x01,0x00} gives true, while DISABLE {0x00,0x00}, the indication value
                        // {0x02,0x00} and an empty array give false.
                        val enabled = value.isNotEmpty() && (value[0].toInt() and 0x01) != 0
                        
                        // Ensure this device is tracked as connected when notifications are enabled
                        device.let {
                            if (enabled && !connectedDevices.contains(it)) {
                                connectedDevice = it
                                connectedDevices.add(it)
                                Log.d(TAG, "Device connected via notification enable: ${it.address}")
                                
                                // Set circle 1 to green for connection
                                Handler(Looper.getMainLooper()).post {
                                    circleColorCallback?.onCircleColorChanged(1, "00FF00")
                                }
                            }
                        }
                    }
                }
                
                // Success is sent for every descriptor write that asks for a response, including
                // descriptors not handled above.
                if (responseNeeded) {
                    gattServer?.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, null)
                }
            }
        })
        
        // openGattServer can return null, and in that case start ends before adding the service or
        // advertising.
        if (gattServer == null) {
            Log.e(TAG, "Failed to create GATT server")
            return
        }
        
        Log.d(TAG, "GATT server created successfully")
        
        // Add gamepad service
        val service = BluetoothGattService(GAMEPAD_SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY)
        
        // Attach the client configuration descriptor to the gamepad data characteristic
        gamepadDataCharacteristic.addDescriptor(clientConfigDescriptor)
        
        // The CCCD must be attached to the data characteristic before the service is added, or
        // clients could not enable notifications. All four characteristics belong to the one
        // primary service.
        service.addCharacteristic(gamepadDataCharacteristic)
        service.addCharacteristic(circle1ColorCharacteristic)
        service.addCharacteristic(circle2ColorCharacteristic)
        service.addCharacteristic(circle3ColorCharacteristic)
        
        // The returned Boolean is only logged. Advertising goes ahead even if it is false or null.
        val serviceAdded = gattServer?.addService(service)
        Log.d(TAG, "GATT service added: $serviceAdded")
        } catch (e: SecurityException) {
            Log.e(TAG, "SecurityException when creating GATT server: ${e.message}")
            return
        }
        
        // Start advertising
        try {
        // Read only after the adapter is confirmed enabled. A null advertiser ends start while the
        // GATT server stays open.
        advertiser = bluetoothAdapter.bluetoothLeAdvertiser
        if (advertiser == null) {
            Log.e(TAG, "BluetoothLeAdvertiser is null - BLE not supported or disabled")
            return
        }
        
        // Low latency and high transmit power make the device quick to find. Connectable is
        // required for clients to reach the GATT server, and a timeout of 0 keeps it advertising
        // until stop.
        val settings = AdvertiseSettings.Builder()
            .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY)
            .setConnectable(true)
            .setTimeout(0) // No timeout - advertise indefinitely
            .setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_HIGH)
            .build()
        
        // Create advertisement data - include device name and custom service
        val data = AdvertiseData.Builder()
            .setIncludeDeviceName(true)
            .addServiceUuid(ParcelUuid(GAMEPAD_SERVICE_UUID))
            .build()
        
        // The advertisement carries the service UUID, so scanners can filter for it without
        // connecting.
        Log.d(TAG, "Starting advertising with custom gamepad service UUID: $GAMEPAD_SERVICE_UUID")
        
        // The same callback object is kept, because stopAdvertising identifies the advertisement
        // by that instance.
        advertiser?.startAdvertising(settings, data, object : AdvertiseCallback() {
            override fun onStartSuccess(settingsInEffect: AdvertiseSettings) {
                Log.d(TAG, "Advertising started successfully")
            }
            
            override fun onStartFailure(errorCode: Int) {
                // Each known AdvertiseCallback error code becomes a short label for the log, and
                // any other code is logged by number.
                val errorMessage = when (errorCode) {
                    AdvertiseCallback.ADVERTISE_FAILED_ALREADY_STARTED -> "Already started"
                    AdvertiseCallback.ADVERTISE_FAILED_DATA_TOO_LARGE -> "Data too large"
                    AdvertiseCallback.ADVERTISE_FAILED_FEATURE_UNSUPPORTED -> "Feature unsupported"
                    AdvertiseCallback.ADVERTISE_FAILED_INTERNAL_ERROR -> "Internal error"
                    AdvertiseCallback.ADVERTISE_FAILED_TOO_MANY_ADVERTISERS -> "Too many advertisers"
                    else -> "Unknown error: $errorCode"
                }
                Log.e(TAG, "Advertising failed to start: $errorMessage")
            }
        }.also { advertiseCallback = it })
        } catch (e: SecurityException) {
            Log.e(TAG, "SecurityException when starting advertising: ${e.message}")
        }
        
        } catch (e: SecurityException) {
            // Catches a SecurityException from the adapter checks or from anything the inner
            // blocks do not catch, so start never throws one.
            Log.e(TAG, "SecurityException when starting BLE service: ${e.message}")
        }
    }
    
    /**
     * Permissions are checked first. Without them nothing is stopped, and the server and tracking
     * stay as they were.
     */
    fun stop() {
        Log.d(TAG, "Stopping BLE Gamepad Service")
        
        if (!hasBluetoothPermission()) {
            Log.e(TAG, "Bluetooth permissions not granted")
            return
        }
        
        try {
            // Stops advertising only if start got far enough to register the callback.
            advertiseCallback?.let { advertiser?.stopAdvertising(it) }
            // Closing the server ends its connections. Tracking is cleared here rather than left
            // to disconnect callbacks, which may not arrive after close.
            gattServer?.close()
            gattServer = null
            connectedDevice = null
            connectedDevices.clear()
        } catch (e: SecurityException) {
            Log.e(TAG, "SecurityException when stopping BLE service: ${e.message}")
        }
    }
    
    /**
     * Uses the whole set, not connectedDevice, so it stays true while any tracked device remains.
     */
    fun isConnected(): Boolean {
        return connectedDevices.isNotEmpty()
    }
    
    /**
     * Returns "name (address)" for the earliest tracked device, with "Unknown" in place of a null
     * name, or a fixed message when the set is empty.
     */
    fun getConnectedDeviceInfo(): String {
        return if (connectedDevices.isNotEmpty()) {
            // CopyOnWriteArraySet keeps insertion order, so this is the earliest-added device still
            // tracked.
            val device = connectedDevices.first()
            "${device.name ?: "Unknown"} (${device.address})"
        } else {
            "No device connected"
        }
    }
    
    /**
     * Only logs the count and each address. It does not change tracking or notify the UI.
     */
    fun updateConnectionStatus() {
        val connectedCount = connectedDevices.size
        Log.d(TAG, "Connection status: ${if (connectedCount > 0) "Connected to $connectedCount device(s)" else "Not connected"}")
        if (connectedDevices.isNotEmpty()) {
            connectedDevices.forEach { device ->
                Log.d(TAG, "Connected device: ${device.address}")
            }
        }
    }
    
    /**
     * The same tracking as the inline code in the GATT callbacks. A device already in the set is
     * ignored, so calling this again posts no second green update.
     */
    private fun trackConnection(device: BluetoothDevice, detectionMethod: String) {
        if (!connectedDevices.contains(device)) {
            connectedDevice = device
            connectedDevices.add(device)
            Log.d(TAG, "Device connected via $detectionMethod: ${device.address}")
            
            // Set circle 1 to green for connection
            Handler(Looper.getMainLooper()).post {
                circleColorCallback?.onCircleColorChanged(1, "00FF00")
            }
        }
    }
    
    /**
     * Returns the adapter's current name, which start set to the generated one. It gives "Unknown"
     * for a null name or when permission is denied.
     */
    fun getDeviceName(): String {
        return try {
            bluetoothAdapter.name ?: "Unknown"
        } catch (e: SecurityException) {
            Log.e(TAG, "SecurityException when getting device name: ${e.message}")
            "Unknown"
        }
    }
    
    // Force connection detection
    fun forceConnectionDetection() {
        // Needs the scan permission in addition to the advertise and connect permissions, and logs
        // and returns if either check fails.
        if (!hasBluetoothPermission()) {
            Log.e(TAG, "Bluetooth permissions not granted for force connection detection")
            return
        }
        
        if (!hasBluetoothScanPermission()) {
            Log.e(TAG, "Bluetooth scan permission not granted for force connection detection")
            return
        }
        
        try {
            // Trigger proactive connection detection
            val connectedServerDevices = bluetoothManager.getConnectedDevices(BluetoothProfile.GATT_SERVER)
            // Devices connected to this phone's GATT server that the callbacks missed are added
            // through trackConnection.
            Log.d(TAG, "Force detection: Found ${connectedServerDevices.size} connected GATT devices")
            
            connectedServerDevices.forEach { device ->
                if (!connectedDevices.contains(device)) {
                    trackConnection(device, "force detection")
                }
            }
            
            // Also check for GATT client connections
            val connectedClientDevices = bluetoothManager.getConnectedDevices(BluetoothProfile.GATT)
            // Also adopts devices connected on the GATT client profile, so a device linked through
            // another app's connection also counts as connected here.
            Log.d(TAG, "Force detection: Found ${connectedClientDevices.size} connected GATT client devices")
            
            connectedClientDevices.forEach { device ->
                if (!connectedDevices.contains(device)) {
                    trackConnection(device, "GATT client detection")
                }
            }
        } catch (e: SecurityException) {
            Log.e(TAG, "SecurityException in forceConnectionDetection: ${e.message}")
        } catch (e: Exception) {
            // Any other exception is logged instead of thrown, so a poll from the UI cannot crash
            // it.
            Log.e(TAG, "Exception in forceConnectionDetection: ${e.message}")
        }
    }
    
    /**
     * buttons needs at least 2 bytes and joysticks at least 4. Shorter arrays throw an index
     * exception, which the SecurityException handler does not catch.
     */
    fun updateGamepadData(buttons: ByteArray, joysticks: ByteArray) {
        if (!hasBluetoothPermission()) {
            Log.e(TAG, "Bluetooth permissions not granted")
            return
        }
        
        try {
        // Combine button and joystick data: [buttons(2), left stick(2), right stick(2)]
        val combinedData = ByteArray(6)
        // Example: buttons [0x05,0x00] and joysticks [10,-3,0,127] give the report
        // [5,0,10,-3,0,127].
        combinedData[0] = buttons[0]
        combinedData[1] = buttons[1]
        combinedData[2] = joysticks[0] // Left X
        combinedData[3] = joysticks[1] // Left Y
        combinedData[4] = joysticks[2] // Right X
        combinedData[5] = joysticks[3] // Right Y
        
        // The value is stored even with no clients, so a later read or notification carries the
        // latest report.
        gamepadDataCharacteristic.value = combinedData
        
        // Notify all connected devices with detailed logging
        if (connectedDevices.isNotEmpty()) {
            // Passing false sends a notification, not an indication, so no confirmation is waited
            // for. The result is null when the server is closed.
            connectedDevices.forEach { device ->
                val result = gattServer?.notifyCharacteristicChanged(device, gamepadDataCharacteristic, false)
                Log.d(TAG, "Gamepad data sent to ${device.address}: buttons=${buttons[0]}, joysticks=(${joysticks[0]},${joysticks[1]},${joysticks[2]},${joysticks[3]}), result=$result")
            }
            
            // Detailed button status
            val buttonStatus = mutableListOf<String>()
            // Bits of the first button byte, from 0x01 up to 0x80, map to A, B, X, Y, LT, LB, RT
            // and RB. The byte 0x05 gives A and X.
            if ((buttons[0].toInt() and 0x01) != 0) buttonStatus.add("A")
            if ((buttons[0].toInt() and 0x02) != 0) buttonStatus.add("B")
            if ((buttons[0].toInt() and 0x04) != 0) buttonStatus.add("X")
            if ((buttons[0].toInt() and 0x08) != 0) buttonStatus.add("Y")
            if ((buttons[0].toInt() and 0x10) != 0) buttonStatus.add("LT")
            if ((buttons[0].toInt() and 0x20) != 0) buttonStatus.add("LB")
            if ((buttons[0].toInt() and 0x40) != 0) buttonStatus.add("RT")
            if ((buttons[0].toInt() and 0x80) != 0) buttonStatus.add("RB")
            
            val joystickStatus = "L:(${joysticks[0]},${joysticks[1]}) R:(${joysticks[2]},${joysticks[3]})"
            if (buttonStatus.isNotEmpty()) {
                "BLE: ${buttonStatus.joinToString(",")} | $joystickStatus"
            } else {
                "BLE: $joystickStatus"
            }
        }
        } catch (e: SecurityException) {
            // Only a SecurityException is caught here. Other exceptions reach the caller.
            Log.e(TAG, "SecurityException when updating gamepad data: ${e.message}")
        }
    }
}
