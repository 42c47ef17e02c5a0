package com.dorribex.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

// Programmatic bot avatar. Draws the bot's robot-head from simple shapes: a
// squircle-shaped head in the bot's color, with two round eyes and a flat mouth bar,
// all centered in the frame.
@Composable
fun BotAvatar(color: Color, size: Dp, modifier: Modifier = Modifier) {
    // Head corner radius — ~26% of the frame.
    val cornerRadius = size * 0.26f
    // Stroke for the head outline scales with size, but never drops below 1dp.
    val strokeWidth = (size * 0.045f).coerceAtLeast(1.dp)
    // Face features (eyes + mouth) scale with the head.
    val eyeSize = size * 0.17f
    // Clipping before the background keeps the faint fill inside the rounded corners, and the
    // border is drawn with the same shape so outline and fill line up.
    Box(
        modifier = modifier
            .size(size)
            .clip(RoundedCornerShape(cornerRadius))
            .background(color.copy(alpha = 0.16f)) // faint fill
            .border(strokeWidth, color, RoundedCornerShape(cornerRadius)),
        contentAlignment = Alignment.Center
    ) {
        // Gaps scale with size, so at 100dp the eyes sit 11dp above the mouth and 20dp apart.
        Column(
            verticalArrangement = Arrangement.spacedBy(size * 0.11f),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Eyes — two solid circles side by side.
            Row(
                horizontalArrangement = Arrangement.spacedBy(size * 0.20f),
                verticalAlignment = Alignment.Top
            ) {
                // Both eyes are identical, so one loop draws the pair with no per-eye state.
                repeat(2) {
                    // At 100dp each eye is 17dp across, and the mouth below is 42dp by 8dp.
                    Box(
                        Modifier
                            .size(eyeSize)
                            .clip(CircleShape)
                            .background(color)
                    )
                }
            }
            // Mouth — a flat rounded bar.
            Box(
                Modifier
                    .width(size * 0.42f)
                    .height(size * 0.08f)
                    .clip(RoundedCornerShape(50))
                    .background(color)
            )
        }
    }
}

// Parse a color string (e.g. "#RRGGBB") into a Compose Color; a null string uses
// "#00f0ff", and a malformed one yields the fallback.
fun parseBotColor(hex: String?, fallback: Color): Color = try {
    // A non-null string that parseColor cannot read throws, and the catch turns that into the
    // fallback.
    Color(android.graphics.Color.parseColor(hex ?: "#00f0ff"))
} catch (e: Throwable) {
    // Any Throwable here returns the fallback, so a bad color never stops the avatar from drawing.
    fallback
}
