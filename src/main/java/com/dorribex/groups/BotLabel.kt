/*
 * Shows a small monospace caption naming the bot held in the given state.
 */
package com.dorribex.groups

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.dorribex.model.Bot
import com.dorribex.ui.theme.PbType

@Composable
fun BotLabel(myBotState: State<Bot?>) {
    val bot = myBotState.value
    // A null state value shows the placeholder "bot" instead.
    val name = bot?.botName ?: "bot"
    Text(
        text = "as $name",
        style = PbType.mono(10),
    )
}
