/*
 * Draws a back-arrow icon tinted with the accent colour; the auto-mirrored arrow flips direction
 * in right-to-left layouts.
 */
package com.dorribex.bots

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

internal class MemoryBankBackIcon(private val accent: Color) {
    @Composable
    operator fun invoke() {
        // Accessibility services read the description "back" aloud.
        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "back",
            tint = accent)
    }
}
