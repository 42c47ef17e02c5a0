package com.dorribex.bots

import androidx.compose.foundation.layout.Arrangement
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

/**
 * The switch and the caption below it are emitted directly into the item scope, so they stack in
 * whatever layout hosts this item.
 */
@Composable
internal fun LazyItemScope.PrimaryBotItem(isPrimary: MutableState<Boolean>) {
    // The value is read once per composition. Toggling writes the state, and the
    // recomposition that follows refreshes checked.
    val checked = isPrimary.value
    Row(verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start) {

        // weight(1f) lets the label take the remaining row width, which pushes the switch to the
        // end even with Arrangement.Start.
        Text(
            text = "primary bot",
            color = Pb.ice,
            style = PbType.mono(14),
            modifier = Modifier.weight(1f),
        )
        // The switch holds no state of its own. It shows isPrimary, so nothing changes on screen
        // until the toggle updates the state.
        Switch(checked = checked, onCheckedChange = { isPrimary.value = it }, colors = SwitchDefaults.colors(
            checkedThumbColor = Pb.bg,
            checkedTrackColor = Pb.ok,
            uncheckedTrackColor = Pb.surface,
            uncheckedBorderColor = Pb.edge,
        ))

    }
    // The caption sits outside the Row, so it renders under the toggle rather than beside it.
    Text(
        text = "your default bot for chat + the Pi",
        color = Pb.dim,
        style = PbType.mono(11),
    )
}
