/*
 * Shows the room heading in the room colour on one line: the group name, or "room" while the state
 * is null, prefixed with "# ".
 */
package com.dorribex.groups

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import com.dorribex.net.GroupsApi
import com.dorribex.ui.theme.PbType

@Composable
fun GroupRoomTitle(
    roomColor: Color,
    groupState: State<GroupsApi.PartyGroup?>,
) {
    val group = groupState.value
    // Uppercasing follows concatenation, so a group named "Night Shift" shows "# NIGHT SHIFT".
    val text = ("# " + (group?.name ?: "room")).uppercase()
    Text(
        text = text,
        color = roomColor,
        maxLines = 1,
        style = PbType.mono(13, FontWeight.Bold),
    )
}
