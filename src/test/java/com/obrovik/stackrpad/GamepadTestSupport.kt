/*
 * Shared support for the Robolectric suites. It provides the UUIDs the app's GATT service uses and
 * a BluetoothGattServer shadow that records the server the app opens and every notification. It
 * also has helpers that prepare the adapter and permissions, build remote devices and run the main
 * looper forward. Screen finds an activity's Compose root, reads texts, positions and background
 * colours from its semantics and layout trees, and injects multi-finger touch events.
 * RecordingGattServer.opened is static state shared between cases, so bluetoothReady must run
 * before each one to clear it.
 */
package com.obrovik.stackrpad

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattServer
import android.bluetooth.BluetoothGattServerCallback
import android.bluetooth.BluetoothManager
import android.os.Looper
import android.os.SystemClock
import android.view.InputDevice
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.LayoutInfo
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.platform.InspectableValue
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowBluetoothGattServer
import java.time.Duration
import java.util.UUID

/**
 * These must equal the UUIDs the app registers, because the suites look up its service and
 * characteristics by them.
 */
val SERVICE_UUID: UUID = UUID.fromString("56dcb94f-01c0-4a4c-8f6c-efba1b184569")
val DATA_UUID: UUID = UUID.fromString("31fd93ba-4461-49ac-8c21-c6e723564c20")
val CIRCLE2_UUID: UUID = UUID.fromString("20fe3288-1d59-49fb-afa1-ed5d738a38e3")
val CCCD_UUID: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")

/** Keeps the GATT server that the app opens, and every packet that it notifies. */
@Implements(BluetoothGattServer::class)
class RecordingGattServer : ShadowBluetoothGattServer() {
    // The real server object this shadow backs. characteristic() reads its registered services.
    @RealObject
    lateinit var server: BluetoothGattServer
    val notified = mutableListOf<Pair<BluetoothDevice, ByteArray>>()
    /** Runs inside each send, as a client event from another thread could. */
    var onNotify: () -> Unit = {}

    // opened is recorded when the server's callback is installed, so a server the app never gave a
    // callback never appears as opened.
    override fun setGattServerCallback(callback: BluetoothGattServerCallback) {
        super.setGattServerCallback(callback)
        opened = this
    }

    // Replaces the platform send. It records the device and a copy of the value, runs the onNotify
    // hook and always reports success.
    @Implementation
    fun notifyCharacteristicChanged(device: BluetoothDevice, characteristic: BluetoothGattCharacteristic, confirm: Boolean): Boolean {
        // The value is copied because the same characteristic object is rewritten by the next
        // packet, which would change earlier records.
        notified += device to characteristic.value.copyOf()
        onNotify()
        return true
    }

    fun characteristic(uuid: UUID): BluetoothGattCharacteristic = server.getService(SERVICE_UUID).getCharacteristic(uuid)

    companion object {
        // Static, so it survives from one case to the next. bluetoothReady resets it to null.
        var opened: RecordingGattServer? = null
    }
}

/**
 * Fetched fresh from the application's BluetoothManager on every access. The !! fails if there is
 * no manager.
 */
val adapter: BluetoothAdapter
    get() = RuntimeEnvironment.getApplication().getSystemService(BluetoothManager::class.java)!!.adapter

val bluetoothPermissions = arrayOf(
    Manifest.permission.BLUETOOTH_ADVERTISE,
    Manifest.permission.BLUETOOTH_CONNECT,
    Manifest.permission.BLUETOOTH_SCAN
)

/** An adapter that is on and can advertise, and no server opened yet. */
fun bluetoothReady() {
    // Clears the previous case's server so that assertNull checks see only what the current case
    // opened.
    RecordingGattServer.opened = null
    shadowOf(adapter).setEnabled(true)
    shadowOf(adapter).setIsMultipleAdvertisementSupported(true)
}

/**
 * getRemoteDevice accepts only a valid colon-separated hardware address such as
 * "00:11:22:33:44:01".
 */
fun device(address: String): BluetoothDevice = adapter.getRemoteDevice(address)

/**
 * Idles the main looper five times for 20 ms each, so runnables posted or delayed up to 100 ms run
 * before any check.
 */
fun settle() = repeat(5) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)) }

/** The Compose root that setContent adds, as a person's touches and eyes reach it. */
class Screen(activity: Activity) {
    /**
     * Searches the decor view depth-first for the first view that implements ViewRootForTest. It
     * fails if setContent has not run yet.
     */
    private val root: ViewRootForTest = findRoot(activity.window.decorView)!!

    private fun findRoot(view: View): ViewRootForTest? =
        view as? ViewRootForTest ?: (view as? ViewGroup)?.let { group ->
            (0 until group.childCount).firstNotNullOfOrNull { findRoot(group.getChildAt(it)) }
        }

    /**
     * A pre-order list of the unmerged semantics tree, so each Text node stays separate instead of
     * merging into its parent.
     */
    private fun nodes(node: SemanticsNode = root.semanticsOwner.unmergedRootSemanticsNode): List<SemanticsNode> =
        listOf(node) + node.children.flatMap { nodes(it) }

    /**
     * A node's annotated strings are joined into one string, and nodes without text are skipped.
     */
    fun texts(): List<String> =
        nodes().mapNotNull { node -> node.config.getOrNull(SemanticsProperties.Text)?.joinToString("") { it.text } }

    /**
     * Takes the first node in pre-order whose joined text matches exactly, and throws if there is
     * none. The centre is in root pixels.
     */
    fun centerOf(text: String): Offset = nodes().first { node ->
        node.config.getOrNull(SemanticsProperties.Text)?.joinToString("") { it.text } == text
    }.boundsInRoot.center

    /** Every background that the screen draws, with its colour and bounds, in layout order. */
    fun backgrounds(): List<Pair<Color, Rect>> {
        val found = mutableListOf<Pair<Color, Rect>>()
        fun walk(node: LayoutInfo) {
            // A modifier counts as a background when its inspector name is "background".
            // MainActivityTest turns isDebugInspectorInfoEnabled on before reading these.
            node.getModifierInfo().forEach { info ->
                val value = info.modifier as? InspectableValue
                if (value?.nameFallback == "background") {
                    found += value.inspectableElements.first { it.name == "color" }.value as Color to info.coordinates.boundsInRoot()
                }
            }
            // Children are fetched by reflectively calling the JVM method named
            // getChildren$ui_release. The cast assumes its elements are LayoutInfo.
            @Suppress("UNCHECKED_CAST")
            (node.javaClass.getMethod("getChildren\$ui_release").invoke(node) as List<LayoutInfo>).forEach(::walk)
        }
        walk(root.semanticsOwner.unmergedRootSemanticsNode.layoutInfo)
        return found
    }

    /**
     * Shared by every event of one gesture. Only a plain ACTION_DOWN resets it, so each gesture
     * must begin with one.
     */
    private var downTime = 0L

    fun touch(action: Int, point: Offset) = touch(action, listOf(point))

    /** Sends one touch event with a pointer at each point, ids counting from 0. */
    fun touch(action: Int, points: List<Offset>) {
        if (action == MotionEvent.ACTION_DOWN) downTime = SystemClock.uptimeMillis()
        // Pointer ids equal list positions. A second finger must therefore stay second in every
        // later event to keep id 1, as listOf(b, a) does.
        val properties = points.indices.map {
            MotionEvent.PointerProperties().apply { id = it; toolType = MotionEvent.TOOL_TYPE_FINGER }
        }.toTypedArray()
        val coords = points.map { MotionEvent.PointerCoords().apply { x = it.x; y = it.y; pressure = 1f; size = 1f } }.toTypedArray()
        // Meta and button state are 0, x and y precision are 1, and device id, edge flags and
        // flags are 0, with a touchscreen source.
        val event = MotionEvent.obtain(
            downTime, SystemClock.uptimeMillis(), action, points.size, properties, coords,
            0, 0, 1f, 1f, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0
        )
        root.view.dispatchTouchEvent(event)
        // Settling after dispatch lets recomposition and the service updates happen before the
        // caller checks anything.
        settle()
    }

}
