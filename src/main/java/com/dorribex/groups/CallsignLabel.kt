/*
 * Shows the current callsign as a small monospace "as …" caption, recomposing whenever the
 * callsign state changes.
 */
package com.dorribex.groups

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.dorribex.ui.theme.PbType

@Composable
fun CallsignLabel(callsignState: State<String>) {
    Text(
        text = "as ${callsignState.value}",
        style = PbType.mono(10),
    )
}
