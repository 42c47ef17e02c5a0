/*
 * Draws a full-width button in the accent color whose press hands the current id to onChat, with
 * ChatButtonLabel supplying the text.
 */
package com.dorribex.bots

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import com.dorribex.ui.theme.Pb

@Composable
internal fun LazyItemScope.ChatButtonItem(
    accent: Color,
    onChat: (String) -> Unit,
    currentId: MutableState<String>,
    botName: MutableState<String>,
) {
    val colors = ButtonDefaults.buttonColors(
        containerColor = accent,
        contentColor = Pb.bg,
    )
    // The id is read inside the click lambda, so a press sends whatever currentId holds at that
    // moment, not at composition.
    Button(
        onClick = { onChat(currentId.value) },
        modifier = Modifier.fillMaxWidth(),
        colors = colors,
        content = { ChatButtonLabel(botName) },
    )
}
