/*
 * Draws a lazy-list row with a label and a switch tied to a caller-owned MutableState, then a note
 * line that follows the switch. Toggling writes the new value straight into that state, so both
 * the switch and the note redraw on the next recomposition.
 */
package com.dorribex.bots

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

import com.dorribex.ui.theme.Pb
import com.dorribex.ui.theme.PbType

// Public/private toggle row; the note below explains the current visibility.
@Composable
internal fun LazyItemScope.PublicToggleItem(
    accent: Color,
    isPublic: MutableState<Boolean>,
) {
    // Read once so the switch and the note below agree within one composition; reading it here
    // also subscribes this item to changes.
    val on = isPublic.value
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text("public", color = Pb.ice, style = PbType.mono(14), modifier = Modifier.weight(1f))
        Switch(
            checked = on,
            onCheckedChange = { isPublic.value = it },
            colors = SwitchDefaults.colors(
                checkedThumbColor = Pb.bg,
                checkedTrackColor = accent,
                uncheckedTrackColor = Pb.surface,
                uncheckedBorderColor = Pb.edge,
            ),
        )
    }
    val note = if (on) "visible in the global party feed" else "private — only you can see it"
    Text(note, color = Pb.dim, style = PbType.mono(11))
}
