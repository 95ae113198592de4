package com.obrovik.stackrpad

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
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
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import kotlin.math.atan2
import kotlin.math.roundToInt

// Analog joystick and D-pad composables: the D-pad draws a circular pad with direction
// arrows and reports drag gestures as directional booleans.
@Composable
fun AnalogJoystick(
    onMove: (Float, Float) -> Unit,
    modifier: Modifier = Modifier
) {
    // Read inside the lambda form of offset below, so a drag moves the knob during layout without
    // recomposing the joystick.
    var offset by remember { mutableStateOf(Offset.Zero) }
    val radius = 50.dp

    Box(
        modifier = modifier
            .size(radius * 2)
            .background(Color(0xFF757575), shape = CircleShape)
            .pointerInput(Unit) {
                detectDragGestures(
                    onDragStart = { change ->
                        offset = Offset.Zero
                    },
                    onDragEnd = {
                        offset = Offset.Zero
                        onMove(0f, 0f)
                    }
                ) { change, dragAmount ->
                    val center = Offset(size.width / 2f, size.height / 2f)
                    // Uses the absolute pointer position, not the accumulated dragAmount, so the
                    // knob jumps to sit under the finger.
                    val newOffset = change.position - center
                    // Half the radius: the knob is radius wide, so a 25 dp travel limit keeps its
                    // edge on the pad's 50 dp rim.
                    val maxDistance = (radius.toPx() / 2)
                    val distance = newOffset.getDistance()
                    // Clamps to a circle, not a square, so a full diagonal reports about (0.71,
                    // 0.71), never (1, 1). For example, at density 1 a finger at (30, 40) from
                    // center is 50 px away; it is scaled by 25/50 to (15, 20) and reported as
                    // (0.6, 0.8).
                    offset = if (distance > maxDistance) {
                        // Only reached when distance exceeds maxDistance, so this division never
                        // sees zero.
                        newOffset * (maxDistance / distance)
                    } else {
                        newOffset
                    }
                    // Normalize offset to -1..1
                    val normX = offset.x / maxDistance
                    // Screen Y grows downward, so dragging below the center reports a positive
                    // value.
                    val normY = offset.y / maxDistance
                    onMove(normX, normY)
                }
            },
        contentAlignment = Alignment.Center
    ) {
        Box(
            modifier = Modifier
                .offset {
                    // Pixel offsets must be whole numbers; rounding keeps the knob within half a
                    // pixel of the clamped position.
                    IntOffset(offset.x.roundToInt(), offset.y.roundToInt())
                }
                .size(radius)
                .background(Color(0xFF2196F3), shape = CircleShape)
        )
    }
}

/**
 * Reports directions from the angle of the touch around the pad center. The passed flags only
 * choose the pad color.
 */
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
    // Raw pixels, not dp, so the arrows keep their pixel size while the 120 dp pad scales with
    // density.
    val segmentLength = 40f
    val segmentThickness = 30f
    // Right and left each get 2 × threshold degrees, up and down 180 − 2 × threshold; 45 gives
    // four 90° quarters. Any value between 0 and 90 still leaves no angle unassigned.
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
                    // onDragStart and onDrag repeat the same angle mapping, so a change to the
                    // sectors has to be made in both. Because screen Y points down, positive
                    // angles lie below the center. A touch exactly at the center gives 0, which
                    // falls in the right sector.
                    detectDragGestures(
                        onDragStart = { offset ->
                            // Calculate direction based on initial touch position
                            val center = Offset(this.size.width / 2f, this.size.height / 2f)
                            val dx = offset.x - center.x
                            val dy = offset.y - center.y
                            val angle = atan2(dy, dx) * 180 / Math.PI.toFloat()

                            // Determine which direction to activate
                            val newRight = angle >= -sensitivityThreshold && angle <= sensitivityThreshold
                            val newUp = angle > sensitivityThreshold && angle <= 180 - sensitivityThreshold
                            val newLeft = angle > 180 - sensitivityThreshold || angle <= -180 + sensitivityThreshold
                            val newDown = angle > -180 + sensitivityThreshold && angle <= -sensitivityThreshold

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
                            val newUp = angle > sensitivityThreshold && angle <= 180 - sensitivityThreshold
                            val newLeft = angle > 180 - sensitivityThreshold || angle <= -180 + sensitivityThreshold
                            val newDown = angle > -180 + sensitivityThreshold && angle <= -sensitivityThreshold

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
            // Each arrow is a chevron of two lines. The arms start 80 px out from the center and
            // 40 px to either side, then meet at a tip 110 px out, so every tip points away from
            // the center.
            val centerX = this.size.width / 2
            val centerY = this.size.height / 2

            // Up segment
            drawLine(
                color = Color.White,
                start = Offset(centerX - segmentLength, centerY - segmentLength - segmentLength),
                end = Offset(centerX, centerY - segmentLength - segmentThickness - segmentLength),
                strokeWidth = 6f
            )
            // Mirror of the arm above across the axis of its direction; each direction below is
            // drawn as the same pair.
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
            drawLine(
                color = Color.White,
                start = Offset(centerX + segmentLength + segmentLength, centerY + segmentLength),
                end = Offset(centerX + segmentLength + segmentThickness + segmentLength, centerY),
                strokeWidth = 6f
            )
        }
    }
}
