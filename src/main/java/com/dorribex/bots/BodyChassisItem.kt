/*
 * Renders a labelled, wrapping row of filter chips, one for each entry in BOT_BODIES, and writes
 * the tapped entry into the caller's bodyType state. A chip is drawn as selected when bodyType
 * equals its entry. If bodyType holds a value that is not in BOT_BODIES, no chip is selected.
 */
package com.dorribex.bots

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.dorribex.model.BOT_BODIES
import com.dorribex.ui.theme.Pb
import com.dorribex.ui.theme.PbType

/** BODY / CHASSIS — chip row of `BOT_BODIES`; the selected chip sets the body type. */
@Composable
fun LazyItemScope.BodyChassisItem(accent: Color, bodyType: MutableState<String>) {
    // One mono style is shared by the heading; the chips use a smaller size of 11.
    val mono = PbType.mono(12, FontWeight.SemiBold)
    Text("body / chassis", color = Pb.dim, style = mono)
    Spacer(Modifier.height(6.dp))
    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // Chips wrap onto new lines, with 6.dp of space between them on both axes.
        BOT_BODIES.forEach { b ->
            val sel = bodyType.value == b
            // Keying remember on the body string keeps one stable lambda per chip across
            // recompositions.
            val onClick = remember(b) { { bodyType.value = b } }
            // The selected chip is filled with the accent color and labelled in the background
            // color. Unselected chips use the surface and dim colors.
            FilterChip(
                selected = sel,
                onClick = onClick,
                label = { BodyChipLabel(b) },
                colors = FilterChipDefaults.filterChipColors(
                    containerColor = Pb.surface,
                    labelColor = Pb.dim,
                    selectedContainerColor = accent,
                    selectedLabelColor = Pb.bg,
                ),
            )
        }
    }
}

@Composable
private fun BodyChipLabel(b: String) = Text(b, style = PbType.mono(11))
