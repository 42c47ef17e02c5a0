/*
 * Draws the sass-mode row: a label, a switch bound to the caller's MutableState, and a fixed
 * description line. The switch writes each change back into that state, so the caller's value and
 * the switch stay in step without extra callbacks.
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

import com.dorribex.ui.theme.Pb
import com.dorribex.ui.theme.PbType

// Sass-mode toggle row in the bot detail list, with a short description underneath.
@Composable
internal fun LazyItemScope.SassModeItem(
    state: MutableState<Boolean>,
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // Weight 1f gives the label all leftover width, pushing the switch to the row's end.
        Text("sass mode", color = Pb.ice, style = PbType.mono(14), modifier = Modifier.weight(1f))
        Switch(
            checked = state.value,
            onCheckedChange = { state.value = it },
            colors = SwitchDefaults.colors(
                checkedThumbColor = Pb.bg,
                checkedTrackColor = Pb.magenta,
                uncheckedTrackColor = Pb.surface,
                uncheckedBorderColor = Pb.edge,
            ),
        )
    }
    // Unlike the public toggle's note, this text stays the same whichever way the switch is set.
    Text("faster, sharper, chattier on the floor", color = Pb.dim, style = PbType.mono(11))
}
