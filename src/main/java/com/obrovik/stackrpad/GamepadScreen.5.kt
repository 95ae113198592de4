package com.obrovik.stackrpad

import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

// Circular labelled button that changes its colour while pressed and reports
// pointer press and release through onPress.
@Composable
fun GamepadButton(
    text: String,
    pressed: Boolean,
    onPress: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
    color: Color = Color(0xFF0D30EA)
) {
    // The pressed colour is fixed and ignores the color argument.
    val baseColor = if (pressed) Color(0xFF0012A2) else color
    Button(
        onClick = {
            // Presses are handled by the pointer input below
        },
        modifier = modifier.pointerInput(Unit) {
            awaitPointerEventScope {
                // Runs until the pointerInput coroutine is cancelled when the button leaves
                // composition; events are never consumed here.
                while (true) {
                    val event = awaitPointerEvent()
                    when (event.type) {
                        PointerEventType.Press -> onPress(true)
                        // Leaving the button counts as a release, so a press dragged off it is not
                        // left reported as held.
                        PointerEventType.Release, PointerEventType.Exit -> onPress(false)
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
        Text(text = text, fontSize = 24.sp, color = Color.White, fontWeight = FontWeight.Bold)
    }
}
