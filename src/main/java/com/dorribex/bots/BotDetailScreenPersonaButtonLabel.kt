/*
 * Draws the content of the persona button. It switches between a small progress spinner and the
 * caption, depending on a Boolean state the caller owns and shares.
 */
package com.dorribex.bots

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.dorribex.ui.theme.PbType

// Label of the persona button: a spinner while a persona is being generated, otherwise the caption.
internal class BotDetailScreenPersonaButtonLabel(
    private val accent: Color,
    private val genPersona: MutableState<Boolean>,
) {
    /**
     * Takes a RowScope so it can be called from a button's content lambda, as
     * BotDetailScreenPersonaField does by passing this.
     */
    @Composable
    operator fun invoke(
        rowScope: RowScope,
    ) {
        // Reading genPersona here makes the label recompose and swap as soon as that flag changes.
        if (genPersona.value) {
            CircularProgressIndicator(
                modifier = Modifier.size(14.dp),
                color = accent,
                strokeWidth = 2.dp,
            )
        } else {
            Text(
                text = "✨ AI PERSONA",
                color = accent,
                style = PbType.mono(11, FontWeight.Bold),
            )
        }
    }
}
