package com.obrovik.stackrpad

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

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
    Column(
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(0.dp)
    ) {
        // Each handler puts its own new state in its slot of the a, b, x, y order and resends the
        // other three as last passed in, so the caller gets all four states and must store them
        // together.
        GamepadButton("Y",
            yPressed,
            { onButtonChange(aPressed, bPressed, xPressed, it) },
            Modifier.size(60.dp),
            Color(0xFF0D30EA))

        // X and B share the middle row 50dp apart, with Y above and A below, forming a diamond.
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

        GamepadButton("A",
            aPressed,
            { onButtonChange(it, bPressed, xPressed, yPressed) },
            Modifier.size(60.dp),

            Color(0xFF0D30EA))
    }
}
