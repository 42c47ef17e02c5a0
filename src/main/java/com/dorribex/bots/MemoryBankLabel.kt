/*
 * Shows the memory bank heading in the given accent colour, using the bold 12-point mono style,
 * inside a row.
 */
package com.dorribex.bots

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight

import com.dorribex.ui.theme.PbType

@Composable
fun RowScope.MemoryBankLabel(accent: Color) {
    Text("🧠 MEMORY BANK", color = accent, style = PbType.mono(12, FontWeight.Bold))
}
