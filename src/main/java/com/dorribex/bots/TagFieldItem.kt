package com.dorribex.bots

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

/**
 * Single-line tag editor whose text lives in the caller's tag state.
 */
@Composable
internal fun LazyItemScope.TagFieldItem(colors: TextFieldColors, tag: MutableState<String>) {
    // Controlled field: each keystroke is written to the tag state, and the shown text is re-read
    // from the state.
    OutlinedTextField(
        value = tag.value,
        onValueChange = { tag.value = it },
        label = { Text("tag") },
        singleLine = true,
        modifier = Modifier.fillMaxWidth(),
        colors = colors,
    )
}
