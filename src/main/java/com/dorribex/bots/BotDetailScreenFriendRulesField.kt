/*
 * Shows a full-width outlined text field labelled "Friend rules". Its text lives in a MutableState
 * owned by the caller, so every other holder of that state sees each edit.
 */
package com.dorribex.bots

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

internal class BotDetailScreenFriendRulesField(
    private val colors: TextFieldColors,
    private val friendRules: MutableState<String>,
) {
    @Composable
    operator fun invoke(
        itemScope: LazyItemScope,
    ) {
        // Each edit writes the new text into friendRules, and the recomposition that follows reads
        // it back as the field value.
        OutlinedTextField(
            value = friendRules.value,
            onValueChange = { v -> friendRules.value = v },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Friend rules") },
            colors = colors,
        )
    }
}
