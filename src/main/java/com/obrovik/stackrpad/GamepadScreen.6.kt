package com.obrovik.stackrpad

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Status panel that lists the joystick readings and the buttons currently pressed.
@Composable
fun GamepadStatus(
    leftJoystick: Pair<Float, Float>,
    rightJoystick: Pair<Float, Float>,
    buttons: Map<String, Boolean>,
    modifier: Modifier = Modifier
) {
    // The container colour is an opaque ARGB long (alpha FF), so the white text always sits on
    // solid dark grey.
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
                // Each axis is rounded to one decimal in the device's default locale, so 0.46
                // shows as "0.5", and in comma-decimal locales the pair reads like "(0,5, -0,3)".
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
            // Only entries whose value is true count, listed in the map's iteration order; an
            // empty map or one with all values false shows the grey fallback text.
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
