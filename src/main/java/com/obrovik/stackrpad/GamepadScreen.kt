package com.obrovik.stackrpad

import android.util.Log
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun GamepadScreen(
    onGamepadStateChanged: ((leftData: ByteArray, rightData: ByteArray) -> Unit)? = null,
    onCircleColorChanged: ((updateCallback: (Int, String) -> Unit) -> Unit)? = null,
    title: String = "Unknown"
) {
    // State variables for joystick values
    val leftJoystickXState = remember { mutableStateOf(0f) }
    // Each value keeps both its State holder and a delegated var. The var is read for
    // recomposition and the LaunchedEffect keys, and the holder is what notifyBle receives.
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
                // Indices other than 1 to 3 are ignored. The lambda is remembered without keys, so
                // the instance handed out at registration stays the same, and its writes still
                // recompose the circles.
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
        // Any change to a key cancels the running effect and starts a new one, so only the latest
        // state is sent. The State holders are passed instead of plain values. Several writes in
        // one callback, as DPad and ActionButtons make, land in one recomposition and give one
        // call.
        notifyBle(
            onGamepadStateChanged,
            buttonAState, buttonBState, buttonXState, buttonYState,
            buttonLTState, buttonLBState, buttonRTState, buttonRBState,
            dpadUpState, dpadDownState, dpadLeftState, dpadRightState,
            leftJoystickXState, leftJoystickYState,
            rightJoystickXState, rightJoystickYState
        )
    }

    // Keyed on Unit, so the callback is registered once while this screen stays in composition. A
    // later, different onCircleColorChanged is never registered, and null leaves the circles at
    // their gray start.
    LaunchedEffect(Unit) {
        // Circle color için callback kaydı
        onCircleColorChanged?.invoke(updateCircleColor)

        Log.d("GamepadScreen", "Callback setup completed") // Debug için
    }

    // Children of this Box are stacked from its top-start corner, not placed one after another.
    // Each row's top padding therefore counts from the Box's content top, so the joystick row sits
    // 240dp down whatever the rows above it measure.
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
                DPad(
                    up = dpadUp,
                    down = dpadDown,
                    left = dpadLeft,
                    right = dpadRight,
                    onChange = { up, down, left, right ->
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
                ActionButtons(
                    a = buttonA,
                    b = buttonB,
                    x = buttonX,
                    y = buttonY,
                    onChange = { a, b, x, y ->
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
                // The widget gets the negated stored Y, and its reported Y is negated again when
                // stored, so the value round-trips. A reported y of 0.5 is stored as -0.5 and
                // shown back as 0.5, which makes the stored and sent sign opposite to the
                // widget's.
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
                // Same Y inversion as the left stick.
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
    }
}
