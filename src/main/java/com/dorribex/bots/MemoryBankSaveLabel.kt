/*
 * Shows the word SAVE in the accent colour; the RowScope receiver lets it fill row-shaped slots.
 */
package com.dorribex.bots

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

private class MemoryBankSaveLabel(private val accent: Color) {
    @Composable
    fun RowScope.invoke() {
        Text("SAVE", color = accent)
    }
}
