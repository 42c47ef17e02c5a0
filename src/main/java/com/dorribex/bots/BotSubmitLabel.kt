/*
 * Renders the monospace bold label for a form submit button inside a Row, choosing the create or
 * save wording from isCreate.
 */
package com.dorribex.bots

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import com.dorribex.ui.theme.PbType

@Composable
internal fun RowScope.BotSubmitLabel(isCreate: Boolean) {
    Text(
        if (isCreate) "create bot" else "save changes",
        style = PbType.mono(14, FontWeight.Bold),
    )
}
