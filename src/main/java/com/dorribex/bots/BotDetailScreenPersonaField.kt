/*
 * Lays out the custom prompt text field above a button that starts persona generation in a
 * coroutine. The field, the button and generatePersona all share the caller's MutableState
 * objects, so generatePersona gets the live name, archetype, bio and prompt. genPersona drives
 * both the button's enabled state and its label.
 */
package com.dorribex.bots

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Custom prompt field plus the button that starts generating a persona from it.
internal class BotDetailScreenPersonaField(
    private val colors: TextFieldColors,
    private val scope: CoroutineScope,
    private val customPrompt: MutableState<String>,
    private val genPersona: MutableState<Boolean>,
    private val botName: MutableState<String>,
    private val archetype: MutableState<String>,
    private val bio: MutableState<String>,
    private val accent: Color,
) {
    @Composable
    operator fun invoke(
        itemScope: LazyItemScope,
    ) {
        OutlinedTextField(
            value = customPrompt.value,
            onValueChange = { v -> customPrompt.value = v },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Custom prompt") },
            colors = colors,
        )
        Spacer(modifier = Modifier.height(6.dp))
        // genPersona is set to true before the launch, so the next recomposition disables the
        // button and repeated taps cannot start a second run. The button stays disabled until
        // something sets the flag back to false, and generatePersona is handed that flag.
        OutlinedButton(
            onClick = { genPersona.value = true
                scope.launch { generatePersona(botName, archetype, bio, customPrompt, genPersona) } },
            enabled = !genPersona.value,
            content = { BotDetailScreenPersonaButtonLabel(accent, genPersona)(this) },
        )
    }
}
