/*
 * Shows a full-width outlined text field labelled "Rules", bound to a caller-owned MutableState in
 * the same way as the friend rules field.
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

internal class BotDetailScreenRulesField(
    private val colors: TextFieldColors,
    private val rules: MutableState<String>,
) {
    @Composable
    operator fun invoke(
        itemScope: LazyItemScope,
    ) {
        // The value is read from rules on every recomposition and each change is written straight
        // back, so the field keeps no text of its own.
        OutlinedTextField(
            value = rules.value,
            onValueChange = { v -> rules.value = v },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Rules") },
            colors = colors,
        )
    }
}
