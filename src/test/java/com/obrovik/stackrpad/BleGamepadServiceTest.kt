/*
 * Robolectric checks of BleGamepadService against the RecordingGattServer shadow. Each case starts
 * a service with an enabled adapter and granted permissions, then drives client events through the
 * callback that the service installed on the recorded server. The assertions cover which devices
 * count as connected, the colours reported for circle one, the bytes the service answers reads
 * with, and the packets it notifies. setUp clears the static server record, so every case sees
 * only the server that its own service opened.
 */
package com.obrovik.stackrpad

import android.Manifest
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingGattServer::class])
class BleGamepadServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Colours reported for circle index 1 only, kept in the order they arrive.
     */
    private val circleOne = mutableListOf<String>()
    private val first = device("00:11:22:33:44:01")
    private val second = device("00:11:22:33:44:02")

    @Before
    fun setUp() {
        bluetoothReady()
        shadowOf(app).grantPermissions(*bluetoothPermissions)
    }

    /**
     * The colour callback is registered before start, so colours sent while starting are recorded
     * too.
     */
    private fun started() = BleGamepadService(app).apply {
        setCircleColorCallback(object : BleGamepadService.CircleColorCallback {
            override fun onCircleColorChanged(circleIndex: Int, colorHex: String) {
                if (circleIndex == 1) circleOne += colorHex
            }
        })
        start()
    }

    /**
     * Throws if the service opened no server, so only cases that started one successfully read it.
     */
    private val server get() = RecordingGattServer.opened!!
    private val callback get() = server.gattServerCallback

    /**
     * Sends a read of the data characteristic's CCCD_UUID descriptor as the given device, and
     * returns the bytes the service sent back.
     */
    private fun descriptorRead(device: BluetoothDevice): ByteArray {
        val descriptor = server.characteristic(DATA_UUID).getDescriptor(CCCD_UUID)
        callback.onDescriptorReadRequest(device, 1, 0, descriptor)
        return server.responses.last()
    }

    @Test
    fun connectAndDisconnectEventsTrackDevicesAndCircleOneFollowsTheLast() {
        val service = started()
        server.notifyConnection(first)
        // A disconnection from a device that was never tracked leaves the first device connected.
        server.notifyDisconnection(second)
        // Runs the work that the events posted to the main looper before anything is checked.
        settle()
        assertTrue(service.isConnected())
        assertTrue(service.getConnectedDeviceInfo().contains(first.address))

        server.notifyConnection(second)
        server.notifyDisconnection(first)
        settle()
        // Each connection set circle one to "00FF00". The first device leaving while the second
        // stays adds no entry, so the list holds two.
        assertEquals(listOf("00FF00", "00FF00"), circleOne)
        server.notifyDisconnection(second)
        settle()
        // Only when the last tracked device leaves does circle one go back to "808080".
        assertEquals("808080", circleOne.last())
        assertFalse(service.isConnected())
        assertEquals("No device connected", service.getConnectedDeviceInfo())
    }

    @Test
    fun readsAndNotificationWritesTrackDevicesAndTheDescriptorAnswersTheTrackedOne() {
        val service = started()
        val circle2 = server.characteristic(CIRCLE2_UUID)
        // A read from an unknown device returns the circle's stored colour and also makes that
        // device count as connected.
        callback.onCharacteristicReadRequest(first, 1, 0, circle2)
        assertArrayEquals("808080".toByteArray(), server.responses.last())
        assertTrue(service.isConnected())

        val descriptor = server.characteristic(DATA_UUID).getDescriptor(CCCD_UUID)
        // Enabling indications does not count as subscribing: the descriptor still reads back as
        // 0, 0.
        callback.onDescriptorWriteRequest(second, 2, descriptor, false, true, 0, BluetoothGattDescriptor.ENABLE_INDICATION_VALUE)
        assertArrayEquals(byteArrayOf(0, 0), descriptorRead(second))
        callback.onDescriptorWriteRequest(second, 3, descriptor, false, true, 0, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)
        assertArrayEquals(byteArrayOf(1, 0), descriptorRead(second))
        // The descriptor answer is per device. The first device never subscribed, so it still
        // reads 0, 0 after the second enabled notifications.
        assertArrayEquals(byteArrayOf(0, 0), descriptorRead(first))
    }

    @Test
    fun forcedDetectionPicksUpTheManagersDevicesOnlyWithScanPermission() {
        val service = started()
        shadowOf(app.getSystemService(BluetoothManager::class.java))
            .addDevice(BluetoothProfile.GATT_SERVER, BluetoothProfile.STATE_CONNECTED, first)
        shadowOf(app).denyPermissions(Manifest.permission.BLUETOOTH_SCAN)
        service.forceConnectionDetection()
        assertFalse(service.isConnected())

        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN)
        service.forceConnectionDetection()
        assertTrue(service.getConnectedDeviceInfo().contains(first.address))
    }

    @Test
    fun startOpensAndAdvertisesNothingWithoutPermissionAdapterOrAdvertisementSupport() {
        // Three starts, each lacking one requirement: the CONNECT permission, then
        // multiple-advertisement support, then an enabled adapter.
        shadowOf(app).denyPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        started()
        shadowOf(app).grantPermissions(*bluetoothPermissions)
        shadowOf(adapter).setIsMultipleAdvertisementSupported(false)
        started()
        shadowOf(adapter).setIsMultipleAdvertisementSupported(true)
        shadowOf(adapter).setEnabled(false)
        started()
        assertNull(RecordingGattServer.opened)
        shadowOf(adapter).setEnabled(true)
        // The count is read after the adapter is switched back on. Zero means none of the three
        // starts advertised.
        assertEquals(0, shadowOf(adapter.bluetoothLeAdvertiser).advertisementRequestCount)
    }

    @Test
    fun packetsAreStoredAlwaysAndSentToEveryTrackedDevice() {
        val service = started()
        service.updateGamepadData(byteArrayOf(1, 0), byteArrayOf(0, 127, 0, 0))
        // With no clients, the packet is still stored in the data characteristic: 2 button bytes
        // followed by 4 joystick bytes, 6 in all.
        assertArrayEquals(byteArrayOf(1, 0, 0, 127, 0, 0), server.characteristic(DATA_UUID).value)
        assertTrue(server.notified.isEmpty())

        server.notifyConnection(first)
        server.notifyConnection(second)
        service.updateGamepadData(byteArrayOf(2, 8), byteArrayOf(-127, 0, 0, 0))
        // Every tracked device gets the packet, in the order the devices connected.
        assertEquals(listOf(first, second), server.notified.map { it.first })
        server.notified.forEach { assertArrayEquals(byteArrayOf(2, 8, -127, 0, 0, 0), it.second) }

        // A client that leaves while a packet goes out
        server.notified.clear()
        // The first device disconnects while its own notification is being sent. The second still
        // receives the packet and stays tracked.
        server.onNotify = { server.notifyDisconnection(first) }
        service.updateGamepadData(byteArrayOf(0, 0), byteArrayOf(0, 0, 0, 0))
        assertEquals(listOf(first, second), server.notified.map { it.first })
        assertTrue(service.getConnectedDeviceInfo().contains(second.address))
    }
}
