/*
 * Robolectric checks of MainActivity with the shared RecordingGattServer shadow and Screen helper,
 * on an 891 by 411 dp landscape xhdpi screen. Each case launches the activity, touches its Compose
 * screen in pixel coordinates, and reads the packet the service stored, along with the adapter,
 * advertiser and server state. As used here, the packet keeps face-button bits in byte 0, d-pad
 * bits in byte 1 and the left stick's x and y in bytes 2 and 3. Permissions are granted in the
 * shadow application before a launch whenever the service should start at once.
 */
package com.obrovik.stackrpad

import android.content.pm.PackageManager
import android.os.ParcelUuid
import android.view.MotionEvent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.isDebugInspectorInfoEnabled
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w891dp-h411dp-land-xhdpi", shadows = [RecordingGattServer::class])
class MainActivityTest {

    @Before
    fun setUp() {
        // Background modifiers expose their colour to Screen.backgrounds only while debug
        // inspector info is enabled.
        isDebugInspectorInfoEnabled = true
        bluetoothReady()
    }

    // Compose's dispatcher waits for the runnables that it posted: a test that leaves them queued
    // stalls the screens of the tests after it.
    @After
    fun tearDown() = settle()

    private fun grant() = shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*bluetoothPermissions)

    /**
     * setup takes the activity through create, start and resume, and settle then runs whatever
     * those steps posted.
     */
    private fun launch(): ActivityController<MainActivity> =
        Robolectric.buildActivity(MainActivity::class.java).setup().also { settle() }

    private val server get() = RecordingGattServer.opened!!

    /**
     * The data characteristic's current value is the latest packet the service stored, whether or
     * not any client received it.
     */
    private fun packet() = server.characteristic(DATA_UUID).value

    private fun advertisements() = shadowOf(adapter.bluetoothLeAdvertiser).advertisementRequestCount

    @Test
    fun startNamesTheAdapterOpensTheServiceAndAdvertisesIt() {
        grant()
        val first = launch()
        val name = adapter.name
        // The adapter is named SPad plus three digits. The assertion message shows the actual name
        // if it does not match.
        assertTrue(name, name.matches(Regex("SPad\\d{3}")))
        assertTrue(Screen(first.get()).texts().contains(name))
        val data = server.characteristic(DATA_UUID)
        assertNotNull(data.getDescriptor(CCCD_UUID))
        assertEquals(4, server.server.getService(SERVICE_UUID).characteristics.size)
        assertEquals(listOf(ParcelUuid(SERVICE_UUID)), shadowOf(adapter.bluetoothLeAdvertiser).lastAdvertisingData.serviceUuids)

        first.pause().stop().destroy()
        adapter.name = "Other"
        launch()
        // A relaunch puts the first chosen name back instead of keeping the name the adapter was
        // given in between.
        assertEquals(name, adapter.name)
    }

    @Test
    fun withoutPermissionsItAsksAndStartsOnlyOnceGranted() {
        // Checks that the last request asked for exactly the three permissions in order, then
        // delivers the given results straight to the activity.
        fun askedFor(controller: ActivityController<MainActivity>, results: IntArray) {
            val request = shadowOf(controller.get()).lastRequestedPermission
            assertEquals(bluetoothPermissions.toList(), request.requestedPermissions.toList())
            controller.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results)
        }
        // All three refused: the launcher callback skips start, so no server opens.
        askedFor(launch(), IntArray(3) { PackageManager.PERMISSION_DENIED })
        assertNull(RecordingGattServer.opened)

        val controller = launch()
        // Granted in the shadow before the results arrive, so the service's own permission checks
        // pass when the callback starts it.
        grant()
        askedFor(controller, IntArray(3) { PackageManager.PERMISSION_GRANTED })
        assertNotNull(RecordingGattServer.opened)
        assertEquals(1, advertisements())
    }

    @Test
    fun heldButtonsSetTheirBitsAndReleasingClearsThem() {
        grant()
        val screen = Screen(launch().get())
        val b = screen.centerOf("B")
        val a = screen.centerOf("A")
        screen.touch(MotionEvent.ACTION_DOWN, b)
        // B alone sets 0x02. A adds 0x01 below as a second finger at pointer index 1.
        assertEquals(0x02, packet()[0].toInt())
        // A pressed while B is still held: both bits stand
        screen.touch(MotionEvent.ACTION_POINTER_DOWN or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), listOf(b, a))
        assertEquals(0x03, packet()[0].toInt())
        // Lifting the second finger and then the first clears both bits.
        screen.touch(MotionEvent.ACTION_POINTER_UP or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), listOf(b, a))
        screen.touch(MotionEvent.ACTION_UP, b)
        assertEquals(0, packet()[0].toInt())
    }

    @Test
    fun dPadArrowsSetTheirOwnDirection() {
        grant()
        val screen = Screen(launch().get())
        // The d-pad is the background of this colour wider than 200 px, which keeps the smaller
        // shapes of the same colour out.
        val pad = screen.backgrounds().single { it.first == Color(0xFF0D30EA) && it.second.width > 200 }.second
        // The arrow tips stand 110 px out from the centre
        for ((direction, bit) in listOf(Offset(0f, -1f) to 0x01, Offset(1f, 0f) to 0x08)) {
            // The finger lands 95 px from the centre, inside the 110 px tip, then slides to 140 px
            // while held. Up sets 0x01 and right sets 0x08.
            screen.touch(MotionEvent.ACTION_DOWN, pad.center + direction * 95f)
            screen.touch(MotionEvent.ACTION_MOVE, pad.center + direction * 140f)
            assertEquals(bit, packet()[1].toInt())
            screen.touch(MotionEvent.ACTION_UP, pad.center + direction * 140f)
            assertEquals(0, packet()[1].toInt())
        }
    }

    @Test
    fun leftStickPushedPastItsRimReportsFullUpAndReturnsToZero() {
        grant()
        val screen = Screen(launch().get())
        // The left stick's knob is the leftmost white background.
        val knob = screen.backgrounds().filter { it.first == Color.White }.minBy { it.second.left }.second
        screen.touch(MotionEvent.ACTION_DOWN, knob.center)
        // Pushing 400 px up, far past the rim, gives x 0 and y 127, so upward reads as positive
        // and the value clamps at 127.
        screen.touch(MotionEvent.ACTION_MOVE, knob.center + Offset(0f, -400f))
        assertEquals(listOf(0, 127), packet().slice(2..3).map { it.toInt() })
        screen.touch(MotionEvent.ACTION_UP, knob.center + Offset(0f, -400f))
        assertEquals(listOf(0, 0), packet().slice(2..3).map { it.toInt() })
    }

    @Test
    fun statusPanelListsTheHeldButtons() {
        grant()
        val screen = Screen(launch().get())
        assertTrue(screen.texts().contains("No buttons pressed"))
        screen.touch(MotionEvent.ACTION_DOWN, screen.centerOf("A"))
        screen.touch(
            MotionEvent.ACTION_POINTER_DOWN or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT),
            listOf(screen.centerOf("A"), screen.centerOf("LT"))
        )
        // The held buttons are listed in the order "A, LT".
        assertTrue(screen.texts().contains("Pressed: A, LT"))
    }

    @Test
    fun centralWritesAndConnectionsColourTheCircles() {
        grant()
        val screen = Screen(launch().get())
        // The three circles are the backgrounds exactly 40 px wide, listed in layout order.
        fun circles() = screen.backgrounds().filter { it.second.width == 40f }.map { it.first }
        assertEquals(List(3) { Color(0xFF808080) }, circles())

        val central = device("00:11:22:33:44:55")
        server.notifyOnCharacteristicWriteRequest(
            central, 1, server.characteristic(CIRCLE2_UUID), false, true, 0, "FF0000".toByteArray()
        )
        server.notifyConnection(central)
        settle()
        // The connection turns circle one green, the write turns circle two red, and circle three
        // keeps its grey.
        assertEquals(listOf(Color.Green, Color.Red, Color(0xFF808080)), circles())
        server.gattServerCallback.onCharacteristicReadRequest(central, 2, 0, server.characteristic(CIRCLE2_UUID))
        // A read of circle two returns the colour that the central wrote.
        assertArrayEquals("FF0000".toByteArray(), server.responses.last())
    }

    @Test
    fun leavingStopsAdvertisingAndClosesTheServer() {
        grant()
        launch().pause().stop().destroy()
        assertTrue(server.isClosed)
        // Destroying the activity stopped the service: the server is closed and the advertiser
        // shows no running advertisements.
        assertEquals(0, advertisements())
    }
}
