/*
 * Fills customPrompt with a persona suggestion built from name, archetype and bio, then clears
 * genPersona.
 */
package com.dorribex.bots

import androidx.compose.runtime.MutableState
import com.dorribex.net.BotsApi

internal suspend fun generatePersona(
    botName: MutableState<String>,
    archetype: MutableState<String>,
    bio: MutableState<String>,
    customPrompt: MutableState<String>,
    genPersona: MutableState<Boolean>,
) {
    val suggestion = BotsApi.suggestPersona(
        botName.value, archetype.value, bio.value.ifBlank { null },
    )
    if (suggestion != null) customPrompt.value = suggestion
    // Cleared even on a null suggestion, which leaves customPrompt unchanged.
    genPersona.value = false
}
