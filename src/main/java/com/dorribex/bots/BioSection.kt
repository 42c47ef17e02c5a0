/*
 * Renders a bio editor in a lazy list item: a text field and a button that fills it from
 * BotsApi.suggestBio. The caller owns all state; generatingBio is set on click, cleared by the
 * coroutine, and disables the button and shows a spinner in between.
 */
package com.dorribex.bots

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.dorribex.net.BotsApi
import com.dorribex.ui.theme.PbType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** BIO — free-text (120 cap) + a "✨ AI BIO" button that asks BotsApi to suggest one. */
@Composable
fun LazyItemScope.BioSection(
    fieldColors: TextFieldColors,
    scope: CoroutineScope,
    bio: MutableState<String>,
    generatingBio: MutableState<Boolean>,
    botName: MutableState<String>,
    archetype: MutableState<String>,
    accent: Color,
) {
    // Input is cut to its first 120 characters, so a 150-character paste keeps only characters
    // 1–120.
    OutlinedTextField(
        value = bio.value,
        onValueChange = { bio.value = it.take(120) },
        modifier = Modifier.fillMaxWidth(),
        label = { BioFieldLabel() },
        colors = fieldColors,
    )
    Spacer(Modifier.height(6.dp))
    // The flag is set before launching, so the button disables on the next recomposition and a
    // second tap cannot start a parallel request.
    OutlinedButton(
        onClick = {
            generatingBio.value = true
            scope.launch {
                // Uses the name and archetype as they are when the coroutine runs.
                val gen = BotsApi.suggestBio(botName.value, archetype.value)
                // A null suggestion leaves the user's current bio unchanged.
                if (gen != null) bio.value = gen
                generatingBio.value = false
            }
        },
        enabled = !generatingBio.value,
    ) {
        // The spinner replaces the label for as long as the request is running.
        if (generatingBio.value) {
            CircularProgressIndicator(
                modifier = Modifier.size(14.dp),
                color = accent,
                strokeWidth = 2.dp,
            )
        } else {
            Text("\u2728 AI BIO", color = accent, style = PbType.mono(11, FontWeight.Bold))
        }
    }
}

@Composable
private fun BioFieldLabel() = Text("bio")
