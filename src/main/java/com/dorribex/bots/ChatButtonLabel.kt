package com.dorribex.bots

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontWeight
import com.dorribex.ui.theme.PbType

/**
 * Reads the name at composition, so the label follows edits to botName. An
 * empty name leaves just "CHAT WITH ".
 */
@Composable
internal fun RowScope.ChatButtonLabel(botName: MutableState<String>) {
    // The name is uppercased, so a bot named "Ava" shows "CHAT WITH AVA".
    Text(
        text = ("CHAT WITH " + botName.value.uppercase()),
        style = PbType.mono(13, weight = FontWeight.Bold),
    )
}
