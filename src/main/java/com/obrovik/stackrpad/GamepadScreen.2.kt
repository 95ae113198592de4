package com.obrovik.stackrpad

import android.util.Log
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Fill
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp

@Composable
fun GamepadScreen(onSendInput: ((ByteArray, ByteArray) -> Unit)?) {
    // Analog states
    var lx by remember { mutableStateOf(0f) }
    var ly by remember { mutableStateOf(0f) }
    var rx by remember { mutableStateOf(0f) }
    var ry by remember { mutableStateOf(0f) }

    // region Button states
    var btnLeft by remember { mutableStateOf(false) }
    var btnDown by remember { mutableStateOf(false) }
    var btnRight by remember { mutableStateOf(false) }
    var btnUp by remember { mutableStateOf(false) }
    var btnL3 by remember { mutableStateOf(false) }
    var btnR3 by remember { mutableStateOf(false) }
    var khagra_ni by remember { mutableStateOf(false) }
    var khagra_tri by remember { mutableStateOf(false) }
    var khagra_ha by remember { mutableStateOf(false) }
    var khagra_da by remember { mutableStateOf(false) }
    var khagra_duha by remember { mutableStateOf(false) }
    var khagra_no by remember { mutableStateOf(false) }
    // endregion

    var circleColor1 by remember { mutableStateOf("#FF0000") } // Red
    var circleColor2 by remember { mutableStateOf("#0000FF") } // Blue
    var circleColor3 by remember { mutableStateOf("#000000") } // Black

    // Remembered so callers keep the same lambda across recompositions. Circle numbers other than
    // 1 to 3 are ignored.
    val updateCircleColor: (Int, String) -> Unit = remember {
        { circle, colorHex ->
            Log.d("GamepadScreen", "Updating circle $circle to color $colorHex")

            when (circle) {
                1 -> circleColor1 = colorHex
                2 -> circleColor2 = colorHex
                3 -> circleColor3 = colorHex
            }

            Log.d("GamepadScreen", "Circle colors updated: $circleColor1, $circleColor2, $circleColor3")
        }
    }

    // Packs the button bits and scaled analog axes and hands them to the sender
    fun notifyBle() {
        // Bit 0 is btnLeft, and each later flag takes the next bit up to 0x80. toByte keeps the
        // bit pattern, so 0x80 becomes -128 without losing the flag.
        var buttons1 = if (btnLeft) 1 else 0
        if (btnDown) buttons1 = buttons1 or 0x02
        if (btnRight) buttons1 = buttons1 or 0x04
        if (btnUp) buttons1 = buttons1 or 0x08
        if (khagra_ha) buttons1 = buttons1 or 0x10
        if (khagra_da) buttons1 = buttons1 or 0x20
        if (khagra_duha) buttons1 = buttons1 or 0x40
        if (khagra_no) buttons1 = buttons1 or 0x80

        // Only the low four bits of the second byte are used. The upper four always stay zero.
        var buttons2 = if (btnL3) 1 else 0
        if (btnR3) buttons2 = buttons2 or 0x02
        if (khagra_ni) buttons2 = buttons2 or 0x04
        if (khagra_tri) buttons2 = buttons2 or 0x08

        val buttons = byteArrayOf(
            buttons1.toByte(),
            buttons2.toByte()
        )

        // Each axis is expected in -1..1, so scaling by 127 keeps it in the signed byte range
        // -127..127. Truncation rounds toward zero, so 0.5 gives 63 and -0.5 gives -63. Values
        // outside -1..1 would wrap around in toByte.
        val analog = byteArrayOf(
            (lx * 127).toInt().toByte(),
            (ly * 127).toInt().toByte(),
            (rx * 127).toInt().toByte(),
            (ry * 127).toInt().toByte()
        )

        // When no sender is given, the packed bytes are simply dropped.
        onSendInput?.invoke(buttons, analog)
    }
}

// region Analog Joystick Composable
@Composable
fun AnalogJoystick(
    initialX: Float,
    initialY: Float,
    onPositionChange: (Float, Float) -> Unit,
    modifier: Modifier = Modifier
) {
    // position is in pixels relative to the centre. Clamping keeps it within maxRadius, so the
    // reported x and y each stay in -1..1.
    var position by remember { mutableStateOf(Offset.Zero) }
    val knobRadius = 40.dp
    val maxRadius = 160f
    val density = LocalDensity.current

    Box(
        modifier = modifier
            .size(120.dp)
            .pointerInput(Unit) {
                // Keyed on Unit, so the drag handler keeps running across recompositions instead
                // of restarting.
                detectDragGestures(
                    onDragEnd = {
                        position = Offset.Zero
                        onPositionChange(0f, 0f)
                    },
                    onDrag = { _, dragAmount ->
                        val newPos = position + dragAmount
                        val distance = newPos.getDistance()

                        // Constrain to maximum radius
                        position = if (distance > maxRadius) {
                            // Scales the vector back onto the circle while keeping its direction.
                            // For example, (200, 0) at distance 200 becomes (160, 0).
                            newPos * (maxRadius / distance)
                        } else {
                            newPos
                        }

                        onPositionChange(
                            position.x / maxRadius,
                            position.y / maxRadius
                        )
                    }
                )
            },
        contentAlignment = Alignment.Center
    ) {
        // Outer circle
        Canvas(
            modifier = Modifier
                .matchParentSize()
                .border(10.dp, Color(0xFF0D30EA), CircleShape)
        ) {
            // The fill is transparent, so only the 10.dp border ring shows.
            drawCircle(Color.Transparent, size.minDimension / 2, style = Fill)
        }

        // Inner knob
        Box(
            modifier = Modifier
                .size(knobRadius * 2)
                .offset(
                    x = with(density) { position.x.toDp() },
                    y = with(density) { position.y.toDp() }
                )
                .background(Color.White, CircleShape)
        )
    }
}
