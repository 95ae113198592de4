/*
 * Draws a touch gamepad with Jetpack Compose and turns its controls into two button bytes and four
 * signed axis bytes for a caller-supplied sender. The first GamepadScreen keeps every control's
 * value in remembered state. Buttons, D-pad and joysticks write that state through their
 * callbacks, and a LaunchedEffect keyed on all sixteen values calls the top-level notifyBle after
 * each change, which packs and scales them before invoking onGamepadStateChanged. The screen also
 * hands its indicator-colour updater to onCircleColorChanged once, so outside code can repaint
 * three dots by index, and GamepadStatus shows the same state as text. A second GamepadScreen
 * overload and a second AnalogJoystick keep their own state and use other bit layouts and touch
 * maths.
 */
package com.obrovik.stackrpad

import android.util.Log
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Fill
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.atan2
import kotlin.math.roundToInt

@Composable
fun GamepadScreen(
    onGamepadStateChanged: ((leftData: ByteArray, rightData: ByteArray) -> Unit)? = null,
    onCircleColorChanged: ((updateCallback: (Int, String) -> Unit) -> Unit)? = null,
    title: String = "Unknown"
) {
    // State variables for joystick values
    val leftJoystickXState = remember { mutableStateOf(0f) }
    // Each control keeps both the MutableState object and a delegated var over it: the layout
    // reads and writes the var, while notifyBle gets the State objects, so both always see one
    // shared value.
    var leftJoystickX by leftJoystickXState
    val leftJoystickYState = remember { mutableStateOf(0f) } // Her zaman başlangıç 0.0
    var leftJoystickY by leftJoystickYState
    val rightJoystickXState = remember { mutableStateOf(0f) }
    var rightJoystickX by rightJoystickXState
    val rightJoystickYState = remember { mutableStateOf(0f) }
    var rightJoystickY by rightJoystickYState

    // State variables for button values
    val buttonAState = remember { mutableStateOf(false) }
    var buttonA by buttonAState
    val buttonBState = remember { mutableStateOf(false) }
    var buttonB by buttonBState
    val buttonXState = remember { mutableStateOf(false) }
    var buttonX by buttonXState
    val buttonYState = remember { mutableStateOf(false) }
    var buttonY by buttonYState

    // D-Pad values
    val dpadUpState = remember { mutableStateOf(false) }
    var dpadUp by dpadUpState
    val dpadDownState = remember { mutableStateOf(false) }
    var dpadDown by dpadDownState
    val dpadLeftState = remember { mutableStateOf(false) }
    var dpadLeft by dpadLeftState
    val dpadRightState = remember { mutableStateOf(false) }
    var dpadRight by dpadRightState

    // LT/RT butonları için değerler
    val buttonLTState = remember { mutableStateOf(false) }
    var buttonLT by buttonLTState
    val buttonLBState = remember { mutableStateOf(false) }
    var buttonLB by buttonLBState
    val buttonRTState = remember { mutableStateOf(false) }
    var buttonRT by buttonRTState
    val buttonRBState = remember { mutableStateOf(false) }
    var buttonRB by buttonRBState

    // Circle color değerlerini tutmak için state değişkenleri - Hex formatında
    var circleColor1 by remember { mutableStateOf("808080") } // Gri başlangıç, Hex format
    var circleColor2 by remember { mutableStateOf("808080") } // Gri başlangıç, Hex format
    var circleColor3 by remember { mutableStateOf("808080") } // Gri başlangıç, Hex format

    // Circle color güncelleme callback fonksiyonu - Doğrudan Hex string alır
    val updateCircleColor = remember {
        { index: Int, colorHex: String ->
            when (index) {
                // Only indices 1 to 3 change a colour; any other index falls through the when and
                // is ignored, and the string is stored unchecked.
                1 -> circleColor1 = colorHex
                2 -> circleColor2 = colorHex
                3 -> circleColor3 = colorHex
            }
        }
    }

    // Her değişiklikte BLE üzerinden veri gönder
    LaunchedEffect(
        buttonA, buttonB, buttonX, buttonY,
        buttonLT, buttonLB, buttonRT, buttonRB,
        dpadUp, dpadDown, dpadLeft, dpadRight,
        leftJoystickX, leftJoystickY,
        rightJoystickX, rightJoystickY
    ) {
        // LaunchedEffect restarts whenever any key differs from the last composition, so this runs
        // once on first display (sending the all-zero state) and then once per change; the circle
        // colours are not keys, so recolouring sends nothing.
        notifyBle(
            onGamepadStateChanged,
            buttonAState, buttonBState, buttonXState, buttonYState,
            buttonLTState, buttonLBState, buttonRTState, buttonRBState,
            dpadUpState, dpadDownState, dpadLeftState, dpadRightState,
            leftJoystickXState, leftJoystickYState,
            rightJoystickXState, rightJoystickYState
        )
    }

    // Keyed on Unit, this runs once each time the screen enters composition; since
    // updateCircleColor is remembered, the caller always gets the same lambda, which keeps writing
    // to this screen's colour state.
    LaunchedEffect(Unit) {
        // Circle color için callback kaydı
        onCircleColorChanged?.invoke(updateCircleColor)

        // Logged only after the updater has been handed over, whether or not onCircleColorChanged
        // was null.
        Log.d("GamepadScreen", "Callback setup completed") // Debug için
    }

    // Box stacks its children from the top-left, so the rows below overlap and are placed only by
    // their top and bottom padding (30, 10 and 240 dp).
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xFF1A1A1A))
            .padding(start = 40.dp, top = 8.dp, end = 80.dp, bottom = 8.dp),
        contentAlignment = Alignment.TopStart
    ) {
        Text(
            text = "(c) 2025 Sample Works",
            modifier = Modifier
                .align(Alignment.TopCenter)
                .padding(top = 8.dp),
            color = Color.White,
            fontSize = 12.sp
        )
        // Sits 26 dp from the top, just under the 12 sp line above it at 8 dp.
        Text(
            text = title,
            modifier = Modifier
                .align(Alignment.TopCenter)
                .padding(top = 26.dp),
            color = Color.White,
            fontSize = 14.sp
        )

        // Üst Satır - LT (Sol Tetik) ve RT (Sağ Tetik)
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 30.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top
        ) {
            // Sol taraf: LT ve LB butonları
            Column(
                verticalArrangement = Arrangement.spacedBy(22.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // LT (Sol Tetik)
                GamepadButton(
                    label = "LT",
                    pressed = buttonLT,
                    onPressedChange = { buttonLT = it },
                    modifier = Modifier.size(80.dp),
                    color = Color(0xFF0D30EA)
                )
                // LB (Sol Bumper)
                GamepadButton(
                    label = "LB",
                    pressed = buttonLB,
                    onPressedChange = { buttonLB = it },
                    modifier = Modifier.size(80.dp),
                    color = Color(0xFF0D30EA)
                )
            }
            // Sağ taraf: RT ve RB butonları
            Column(
                verticalArrangement = Arrangement.spacedBy(22.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // RT (Sağ Tetik)
                GamepadButton(
                    label = "RT",
                    pressed = buttonRT,
                    onPressedChange = { buttonRT = it },
                    modifier = Modifier.size(80.dp),
                    color = Color(0xFF0D30EA)
                )
                // RB (Sağ Bumper)
                GamepadButton(
                    label = "RB",
                    pressed = buttonRB,
                    onPressedChange = { buttonRB = it },
                    modifier = Modifier.size(80.dp),
                    color = Color(0xFF0D30EA)
                )
            }
        }

        // Üst-Orta Satır - DPad ve Action Butonları
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 10.dp, bottom = 80.dp),
            horizontalArrangement = Arrangement.SpaceEvenly,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // DPad
            Column(
                verticalArrangement = Arrangement.spacedBy(30.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // The lambda's parameter order (right, left, down, up) matches DPad's callback;
                // reordering it would send presses to the wrong direction.
                DPad(
                    up = dpadUp,
                    down = dpadDown,
                    left = dpadLeft,
                    right = dpadRight,
                    onDirectionChange = { right, left, down, up ->
                        dpadUp = up
                        dpadDown = down
                        dpadLeft = left
                        dpadRight = right
                    },
                    modifier = Modifier.size(120.dp)
                )
            }

            // Action Butonlar
            Column(
                verticalArrangement = Arrangement.spacedBy(10.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // ActionButtons reports all four face buttons at once, so each callback reassigns
                // all four state values even when only one changed.
                ActionButtons(
                    aPressed = buttonA,
                    bPressed = buttonB,
                    xPressed = buttonX,
                    yPressed = buttonY,
                    onButtonChange = { a, b, x, y ->
                        buttonA = a
                        buttonB = b
                        buttonX = x
                        buttonY = y
                    }
                )
            }
        }

// Joystickler
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 240.dp, bottom = 20.dp),
            horizontalArrangement = Arrangement.SpaceEvenly,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column(
                verticalArrangement = Arrangement.spacedBy(30.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // The stored Y is the negated reported Y, so pushing the knob up (negative screen
                // Y) stores a positive value: a full upward drag reports -1 and stores 1, which
                // notifyBle sends as 127.
                AnalogJoystick(
                    x = leftJoystickX,
                    y = -leftJoystickY, // Inverted Y axis
                    onValueChange = { x, y ->
                        leftJoystickX = x
                        leftJoystickY = -y   // Invert back for internal storage
                    },
                    modifier = Modifier.size(120.dp)
                )
            }
            Column(
                verticalArrangement = Arrangement.spacedBy(30.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // Same Y negation as the left stick, so up is positive in rightJoystickY.
                AnalogJoystick(
                    x = rightJoystickX,
                    y = -rightJoystickY, // Inverted Y axis
                    onValueChange = { x, y ->
                        rightJoystickX = x
                        rightJoystickY = -y // Invert back for internal storage
                    },
                    modifier = Modifier.size(120.dp)
                )
            }
        }

        // Daire göstergeleri - Merkez hizasında
        Row(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .padding(bottom = 20.dp),
            horizontalArrangement = Arrangement.spacedBy(20.dp),
            verticalAlignment = Alignment.Top
        ) {
            // 1. Daire - Hex formatından Color'a çevrilir
            Box(
                modifier = Modifier
                    .size(20.dp)
                    .background(
                        Color(android.graphics.Color.parseColor("#$circleColor1")),
                        shape = CircleShape
                    )
            )

            // 2. Daire - Hex formatından Color'a çevrilir
            Box(
                modifier = Modifier
                    .size(20.dp)
                    .background(
                        Color(android.graphics.Color.parseColor("#$circleColor2")),
                        shape = CircleShape
                    )
            )

            // 3. Daire - Hex formatından Color'a çevrilir
            Box(
                modifier = Modifier
                    .size(20.dp)
                    .background(
                        Color(android.graphics.Color.parseColor("#$circleColor3")),
                        shape = CircleShape
                    )
            )
        }

        // Status panel in the free bottom-right corner, right of the right joystick and below RB
        GamepadStatus(
            leftJoystick = leftJoystickX to leftJoystickY,
            rightJoystick = rightJoystickX to rightJoystickY,
            buttons = mapOf(
                "A" to buttonA, "B" to buttonB, "X" to buttonX, "Y" to buttonY,
                "LT" to buttonLT, "LB" to buttonLB, "RT" to buttonRT, "RB" to buttonRB,
                "Up" to dpadUp, "Down" to dpadDown, "Left" to dpadLeft, "Right" to dpadRight
            ),
            modifier = Modifier
                .align(Alignment.BottomEnd)
                .width(160.dp)
        )
    }
}

/**
 * Packs the screen's current state into the two button bytes and the four axis bytes, and hands
 * them to onGamepadStateChanged when there is one. The first byte holds A, B, X, Y, LT, LB, RT, RB
 * in bits 0 to 7, the order in which BleGamepadService.updateGamepadData reads them; the second
 * holds D-pad up, down, left and right in bits 0 to 3.
 */
fun notifyBle(
    onGamepadStateChanged: ((ByteArray, ByteArray) -> Unit)?,
    buttonA: State<Boolean>, buttonB: State<Boolean>, buttonX: State<Boolean>, buttonY: State<Boolean>,
    buttonLT: State<Boolean>, buttonLB: State<Boolean>, buttonRT: State<Boolean>, buttonRB: State<Boolean>,
    dpadUp: State<Boolean>, dpadDown: State<Boolean>, dpadLeft: State<Boolean>, dpadRight: State<Boolean>,
    leftJoystickX: State<Float>, leftJoystickY: State<Float>,
    rightJoystickX: State<Float>, rightJoystickY: State<Float>
) {
    // Each flag takes the next bit up from bit 0; toByte keeps the bit pattern, so 0x80 stays set.
    fun bits(vararg flags: State<Boolean>) =
        flags.foldIndexed(0) { bit, byte, flag -> if (flag.value) byte or (1 shl bit) else byte }.toByte()

    // Worked example: A and RB held give bits 0 and 7, 0x81, which toByte stores as -127; only up
    // on the D-pad gives 0x01 in the second byte.
    val buttons = byteArrayOf(
        bits(buttonA, buttonB, buttonX, buttonY, buttonLT, buttonLB, buttonRT, buttonRB),
        bits(dpadUp, dpadDown, dpadLeft, dpadRight)
    )
    // Each axis in -1..1 becomes -127..127, truncated toward zero as in the local notifyBle below.
    val analog = byteArrayOf(
        (leftJoystickX.value * 127).toInt().toByte(),
        (leftJoystickY.value * 127).toInt().toByte(),
        (rightJoystickX.value * 127).toInt().toByte(),
        (rightJoystickY.value * 127).toInt().toByte()
    )
    // Fresh arrays are built on every call; with a null callback the packed values are dropped.
    onGamepadStateChanged?.invoke(buttons, analog)
}

/**
 * Keeps its own analog and button state, '#'-prefixed colour strings, a colour updater that logs
 * each change, and a local notifyBle that packs these values for onSendInput with a bit layout
 * different from the top-level notifyBle.
 */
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
    var btnLT by remember { mutableStateOf(false) }
    var btnLB by remember { mutableStateOf(false) }
    var btnRT by remember { mutableStateOf(false) }
    var btnRB by remember { mutableStateOf(false) }
    // endregion

    var circleColor1 by remember { mutableStateOf("#FF0000") } // Red
    var circleColor2 by remember { mutableStateOf("#0000FF") } // Blue
    var circleColor3 by remember { mutableStateOf("#000000") } // Black

    // remember builds the lambda once, and since it writes through the delegated vars to the
    // remembered states, the same instance keeps updating them across recompositions.
    val updateCircleColor: (Int, String) -> Unit = remember {
        { circle, colorHex ->
            Log.d("GamepadScreen", "Updating circle $circle to color $colorHex")

            // Circle numbers other than 1 to 3 change nothing but are still logged on both sides.
            when (circle) {
                1 -> circleColor1 = colorHex
                2 -> circleColor2 = colorHex
                3 -> circleColor3 = colorHex
            }

            // Reads the three values back through their states, so the update just made is already
            // visible here.
            Log.d("GamepadScreen", "Circle colors updated: $circleColor1, $circleColor2, $circleColor3")
        }
    }

    // Packs the button bits and scaled analog axes and hands them to the sender
    fun notifyBle() {
        // First byte: btnLeft, btnDown, btnRight, btnUp in bits 0 to 3, then LT, LB, RT, RB in
        // bits 4 to 7; for example btnUp with btnRT gives 0x08 or 0x40 = 0x48.
        var buttons1 = if (btnLeft) 1 else 0
        if (btnDown) buttons1 = buttons1 or 0x02
        if (btnRight) buttons1 = buttons1 or 0x04
        if (btnUp) buttons1 = buttons1 or 0x08
        if (btnLT) buttons1 = buttons1 or 0x10
        if (btnLB) buttons1 = buttons1 or 0x20
        if (btnRT) buttons1 = buttons1 or 0x40
        if (btnRB) buttons1 = buttons1 or 0x80

        // Second byte: btnL3, btnR3, khagra_ni, khagra_tri in bits 0 to 3; the upper four bits
        // stay zero.
        var buttons2 = if (btnL3) 1 else 0
        if (btnR3) buttons2 = buttons2 or 0x02
        if (khagra_ni) buttons2 = buttons2 or 0x04
        if (khagra_tri) buttons2 = buttons2 or 0x08

        // toByte keeps the low eight bits, so a set RB (0x80) becomes -128 in the array.
        val buttons = byteArrayOf(
            buttons1.toByte(),
            buttons2.toByte()
        )

        // Each axis times 127, cut toward zero by toInt: -0.5 gives -63.5, then -63; 1.0 gives
        // 127.
        val analog = byteArrayOf(
            (lx * 127).toInt().toByte(),
            (ly * 127).toInt().toByte(),
            (rx * 127).toInt().toByte(),
            (ry * 127).toInt().toByte()
        )

        // Nothing is sent when onSendInput is null.
        onSendInput?.invoke(buttons, analog)
    }
}

// region Analog Joystick Composable
@Composable
fun AnalogJoystick(
    x: Float,
    y: Float,
    onValueChange: (Float, Float) -> Unit,
    modifier: Modifier = Modifier
) {
    // Knob offset from the centre in pixels, built by adding drag deltas, not from the absolute
    // touch point.
    var position by remember { mutableStateOf(Offset.Zero) }
    val knobRadius = 40.dp
    // A pixel value, not dp, so the knob's travel stays 160 px whatever the screen density.
    val maxRadius = 160f
    // Used to turn the pixel offset back into dp for the knob's offset modifier.
    val density = LocalDensity.current

    Box(
        modifier = modifier
            .size(120.dp)
            .pointerInput(Unit) {
                // The gesture block is keyed on Unit, so it keeps the onValueChange it first
                // received; callers need a callback that stays valid, as the screen's lambdas do
                // by writing to remembered state.
                detectDragGestures(
                    onDragEnd = {
                        position = Offset.Zero
                        onValueChange(0f, 0f)
                    },
                    onDrag = { _, dragAmount ->
                        val newPos = position + dragAmount
                        val distance = newPos.getDistance()

                        // Constrain to maximum radius
                        position = if (distance > maxRadius) {
                            // Scales back onto the rim, keeping the direction: a drag to (200, 0)
                            // has distance 200, is multiplied by 160 / 200 = 0.8 to (160, 0), and
                            // reports (1, 0).
                            newPos * (maxRadius / distance)
                        } else {
                            // Inside the rim the point is kept as is: (96, -128) has distance
                            // exactly 160 and reports (0.6, -0.8).
                            newPos
                        }

                        onValueChange(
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
            // The fill is transparent; the visible ring comes from the 10 dp border on this
            // Canvas.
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
// endregion

// Analog joystick and D-pad composables: the D-pad draws a circular pad with direction
// arrows and reports drag gestures as directional booleans.
@Composable
fun AnalogJoystick(
    onMove: (Float, Float) -> Unit,
    modifier: Modifier = Modifier
) {
    // Pixel offset of the knob from the pad centre, taken from the current touch position each
    // event.
    var offset by remember { mutableStateOf(Offset.Zero) }
    val radius = 50.dp

    Box(
        modifier = modifier
            .size(radius * 2)
            .background(Color(0xFF757575), shape = CircleShape)
            .pointerInput(Unit) {
                // onDragStart only recentres the knob; the first value is reported on the next
                // drag event, and lifting the finger reports (0, 0).
                detectDragGestures(
                    onDragStart = { _ ->
                        offset = Offset.Zero
                    },
                    onDragEnd = {
                        offset = Offset.Zero
                        onMove(0f, 0f)
                    }
                ) { change, dragAmount ->
                    val center = Offset(size.width / 2f, size.height / 2f)
                    // Uses the absolute touch point minus the centre, so a drag that starts
                    // off-centre jumps the knob straight there.
                    val newOffset = change.position - center
                    // The limit is half the 50 dp radius: at a density of 2 that is 100 px / 2 =
                    // 50 px, so a touch 80 px right of centre clamps to 50 px and reports x = 1.
                    val maxDistance = (radius.toPx() / 2)
                    val distance = newOffset.getDistance()
                    offset = if (distance > maxDistance) {
                        newOffset * (maxDistance / distance)
                    } else {
                        newOffset
                    }
                    // Normalize offset to -1..1
                    val normX = offset.x / maxDistance
                    // Y is positive downward here; this joystick applies no inversion.
                    val normY = offset.y / maxDistance
                    onMove(normX, normY)
                }
            },
        contentAlignment = Alignment.Center
    ) {
        Box(
            modifier = Modifier
                .offset {
                    // Offsets are rounded to whole pixels for IntOffset.
                    IntOffset(offset.x.roundToInt(), offset.y.roundToInt())
                }
                .size(radius)
                .background(Color(0xFF2196F3), shape = CircleShape)
        )
    }
}

@Composable
fun DPad(
    right: Boolean,
    left: Boolean,
    down: Boolean,
    up: Boolean,
    onDirectionChange: (right: Boolean, left: Boolean, down: Boolean, up: Boolean) -> Unit,
    modifier: Modifier = Modifier
) {
    // D-pad dimensions
    val size = 120.dp
    // Chevron lengths are raw pixels, not dp, so the arrows do not scale with density.
    val segmentLength = 40f
    val segmentThickness = 30f
    // Each direction takes a 90-degree sector, 45 degrees either side of its axis.
    val sensitivityThreshold = 45.0f // Degrees from center axis for sensitivity

    Box(
        modifier = modifier,
        contentAlignment = Alignment.Center
    ) {
        // Gesture detector for D-pad - placed first to be below the visual elements
        Box(
            modifier = Modifier
                .size(size)
                .background(
                    color = if (up || down || left || right) 
                        Color(0xFF0012A2) else Color(0xFF0D30EA),
                    shape = CircleShape
                )
                .pointerInput(Unit) {
                    // atan2 gives -180 to 180 degrees with Y growing downward, so positive angles
                    // point down; the four ranges split the circle so exactly one direction is
                    // true. Examples: a touch straight above centre is -90 and gives up; dx = -10,
                    // dy = 10 is exactly 135 and gives down, since left needs more than 135; a
                    // touch exactly at the centre gives atan2(0, 0) = 0 and so right.
                    detectDragGestures(
                        onDragStart = { offset ->
                            // Calculate direction based on initial touch position
                            val center = Offset(this.size.width / 2f, this.size.height / 2f)
                            val dx = offset.x - center.x
                            val dy = offset.y - center.y
                            val angle = atan2(dy, dx) * 180 / Math.PI.toFloat()

                            // Determine which direction to activate
                            val newRight = angle >= -sensitivityThreshold && angle <= sensitivityThreshold
                            val newDown = angle > sensitivityThreshold && angle <= 180 - sensitivityThreshold
                            val newLeft = angle > 180 - sensitivityThreshold || angle <= -180 + sensitivityThreshold
                            val newUp = angle > -180 + sensitivityThreshold && angle <= -sensitivityThreshold

                            // Report the new direction
                            onDirectionChange(newRight, newLeft, newDown, newUp)
                        },
                        onDragEnd = {
                            // Reset all directions
                            onDirectionChange(false, false, false, false)
                        },
                        onDrag = { change, _ ->
                            // Continuously update direction based on current touch position
                            val center = Offset(this.size.width / 2f, this.size.height / 2f)
                            val dx = change.position.x - center.x
                            val dy = change.position.y - center.y
                            val angle = atan2(dy, dx) * 180 / Math.PI.toFloat()

                            // Determine which direction to activate
                            val newRight = angle >= -sensitivityThreshold && angle <= sensitivityThreshold
                            val newDown = angle > sensitivityThreshold && angle <= 180 - sensitivityThreshold
                            val newLeft = angle > 180 - sensitivityThreshold || angle <= -180 + sensitivityThreshold
                            val newUp = angle > -180 + sensitivityThreshold && angle <= -sensitivityThreshold

                            // Report the new direction
                            onDirectionChange(newRight, newLeft, newDown, newUp)
                        }
                    )
                }
        )

        // Visual representation of the D-pad
        Canvas(
            modifier = Modifier.size(size)
        ) {
            // Half the canvas size in pixels; the chevrons are placed from this centre.
            val centerX = this.size.width / 2
            val centerY = this.size.height / 2

            // Up segment
            drawLine(
                color = Color.White,
                start = Offset(centerX - segmentLength, centerY - segmentLength - segmentLength),
                end = Offset(centerX, centerY - segmentLength - segmentThickness - segmentLength),
                strokeWidth = 6f
            )
            // Second arm mirrors the first about the vertical centre line; both run from 80 px
            // above centre to an apex 110 px above it (40 + 30 + 40), forming an upward chevron.
            drawLine(
                color = Color.White,
                start = Offset(centerX + segmentLength, centerY - segmentLength - segmentLength),
                end = Offset(centerX, centerY - segmentLength - segmentThickness - segmentLength),
                strokeWidth = 6f
            )

            // Down segment
            drawLine(
                color = Color.White,
                start = Offset(centerX - segmentLength, centerY + segmentLength + segmentLength),
                end = Offset(centerX, centerY + segmentLength + segmentThickness + segmentLength),
                strokeWidth = 6f
            )
            // Mirror of the up chevron, with its apex 110 px below centre.
            drawLine(
                color = Color.White,
                start = Offset(centerX + segmentLength, centerY + segmentLength + segmentLength),
                end = Offset(centerX, centerY + segmentLength + segmentThickness + segmentLength),
                strokeWidth = 6f
            )

            // Left segment
            drawLine(
                color = Color.White,
                start = Offset(centerX - segmentLength - segmentLength, centerY - segmentLength),
                end = Offset(centerX - segmentLength - segmentThickness - segmentLength, centerY),
                strokeWidth = 6f
            )
            // Lower arm of the left chevron, meeting the upper arm at 110 px left of centre.
            drawLine(
                color = Color.White,
                start = Offset(centerX - segmentLength - segmentLength, centerY + segmentLength),
                end = Offset(centerX - segmentLength - segmentThickness - segmentLength, centerY),
                strokeWidth = 6f
            )

            // Right segment
            drawLine(
                color = Color.White,
                start = Offset(centerX + segmentLength + segmentLength, centerY - segmentLength),
                end = Offset(centerX + segmentLength + segmentThickness + segmentLength, centerY),
                strokeWidth = 6f
            )
            // Lower arm of the right chevron, apex 110 px right of centre.
            drawLine(
                color = Color.White,
                start = Offset(centerX + segmentLength + segmentLength, centerY + segmentLength),
                end = Offset(centerX + segmentLength + segmentThickness + segmentLength, centerY),
                strokeWidth = 6f
            )
        }
    }
}

/* -----------------------------------------------------------
   Gamepad Button Composables
------------------------------------------------------------ */

// Lays out the four face buttons of the gamepad and reports their pressed states through a single callback.
@Composable
fun ActionButtons(
    aPressed: Boolean,
    bPressed: Boolean,
    xPressed: Boolean,
    yPressed: Boolean,
    onButtonChange: (a: Boolean, b: Boolean, x: Boolean, y: Boolean) -> Unit) {
    // Diamond layout: Y on top, X and B side by side 50 dp apart, A at the bottom.
    Column(
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(0.dp)
    ) {
        // Each handler puts its own new value in its slot and passes the other three flags along,
        // so the parent can assign all four in one call.
        GamepadButton("Y",
            yPressed,
            { onButtonChange(aPressed, bPressed, xPressed, it) },
            Modifier.size(60.dp),
            Color(0xFF0D30EA))

        Row(
            horizontalArrangement = Arrangement.spacedBy(50.dp),
            verticalAlignment = Alignment.Top
        ) {
            GamepadButton("X",
                xPressed,
                { onButtonChange(aPressed, bPressed, it, yPressed) },
                Modifier.size(60.dp),
                Color(0xFF0D30EA))
            GamepadButton("B",
                bPressed,
                { onButtonChange(aPressed, it, xPressed, yPressed) },
                Modifier.size(60.dp),
                Color(0xFF0D30EA))
        }

        // A's new value goes in the first slot, in the a, b, x, y order of onButtonChange.
        GamepadButton("A",
            aPressed,
            { onButtonChange(it, bPressed, xPressed, yPressed) },
            Modifier.size(60.dp),

            Color(0xFF0D30EA))
    }
}

// Circular labelled button that changes its colour while pressed and reports
// pointer press and release through onPressedChange.
@Composable
fun GamepadButton(
    label: String,
    pressed: Boolean,
    onPressedChange: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
    color: Color = Color(0xFF0D30EA)
) {
    // While pressed the button always shows the darker blue, whatever color was passed.
    val baseColor = if (pressed) Color(0xFF0012A2) else color
    // onClick is empty; the pointer loop below reports press and release instead, so the state
    // follows the finger rather than a completed click.
    Button(
        onClick = {
            // Presses are handled by the pointer input below
        },
        modifier = modifier.pointerInput(Unit) {
            // The loop never returns on its own; it ends when Compose cancels the pointer input,
            // such as when the button leaves composition.
            awaitPointerEventScope {
                while (true) {
                    val event = awaitPointerEvent()
                    when (event.type) {
                        PointerEventType.Press -> onPressedChange(true)
                        // Exit also counts as a release, so sliding a finger off the button turns
                        // it off; Move and other event types are ignored.
                        PointerEventType.Release, PointerEventType.Exit -> onPressedChange(false)
                        else -> {}
                    }
                }
            }
        },
        shape = CircleShape,
        colors = ButtonDefaults.buttonColors(
            containerColor = baseColor
        )
    ) {
        Text(text = label, fontSize = 24.sp, color = Color.White, fontWeight = FontWeight.Bold)
    }
}

// Status panel that lists the joystick readings and the buttons currently pressed.
@Composable
fun GamepadStatus(
    leftJoystick: Pair<Float, Float>,
    rightJoystick: Pair<Float, Float>,
    buttons: Map<String, Boolean>,
    modifier: Modifier = Modifier
) {
    // Card and text colours are given as Long ARGB literals.
    Card(
        modifier = modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = Color(0xFF2C2C2CL))
    ) {
        Row(
            modifier = Modifier.padding(8.dp),
            horizontalArrangement = Arrangement.SpaceEvenly,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Joystick status
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // String.format uses the default locale, so the decimal separator can be a comma;
                // -0.84 shows as -0.8.
                Text(
                    text = "L: (${String.format("%.1f", leftJoystick.first)}, ${String.format("%.1f", leftJoystick.second)})",
                    color = Color.White,
                    fontSize = 10.sp
                )
                Text(
                    text = "R: (${String.format("%.1f", rightJoystick.first)}, ${String.format("%.1f", rightJoystick.second)})",
                    color = Color.White,
                    fontSize = 10.sp
                )
            }

            // Active buttons
            val activeButtons = buttons.filter { it.value }.keys
            // filter keeps the map's insertion order, so the pressed list follows the order the
            // screen built it, such as "Pressed: A, RB".
            if (activeButtons.isNotEmpty()) {
                Text(
                    text = "Pressed: ${activeButtons.joinToString(", ")}",
                    color = Color(0xFF4CAF50L),
                    fontSize = 10.sp
                )
            } else {
                Text(
                    text = "No buttons pressed",
                    color = Color(0xFF888888L),
                    fontSize = 10.sp
                )
            }
        }
    }
}
