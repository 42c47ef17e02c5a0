/*
 * Draws a bold 11-point monospace "⧉ DUPLICATE" text label in the given accent color, for use
 * inside a Row.
 */
package com.dorribex.bots

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import com.dorribex.ui.theme.PbType

@Composable
internal fun RowScope.BotDuplicateLabel(accent: Color) {
    Text("⧉ DUPLICATE", color = accent, style = PbType.mono(11, FontWeight.Bold))
}
