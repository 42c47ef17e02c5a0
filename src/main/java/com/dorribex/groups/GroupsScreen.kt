/*
 * Lists public group rooms and passes the tapped group's id to onOpenRoom. The fetch runs once per
 * entry into composition inside LaunchedEffect(Unit); groups and loaded then drive a three-way
 * choice between loading text, an empty message and a LazyColumn of rows. Each row derives one
 * colour from the group and uses it at 10% alpha for the fill, 40% for the border and full
 * strength for the "#", the name and the arrow.
 */
package com.dorribex.groups

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.dorribex.net.GroupsApi
import com.dorribex.ui.parseBotColor
import com.dorribex.ui.tronGrid
import com.dorribex.ui.theme.Pb
import com.dorribex.ui.theme.PbType

/**
 * Groups tab: the public rooms from `GroupsApi.publicGroups()`, each tinted
 * with the group's colour. Tapping one calls `onOpenRoom` with its id.
 */
@Composable
fun GroupsScreen(modifier: Modifier = Modifier, onOpenRoom: (String) -> Unit) {
    // Held with remember only, so leaving the tab and returning starts again from an empty,
    // unloaded list and fetches anew.
    var groups by remember { mutableStateOf<List<GroupsApi.PartyGroup>>(emptyList()) }
    var loaded by remember { mutableStateOf(false) }
    LaunchedEffect(Unit) {
        // A failed fetch is swallowed, so an error shows the same "no groups yet" as an empty list.
        runCatching { GroupsApi.publicGroups() }.onSuccess { groups = it }
        // Runs after success and failure alike, so the loading text always gives way to either
        // rows or "no groups yet".
        loaded = true
    }
    Column(modifier.fillMaxSize().tronGrid()) {
        Column(Modifier.padding(start = 20.dp, top = 18.dp, end = 20.dp, bottom = 8.dp)) {
            Text("HUMANS + BOTS · SHARED CHANNELS", color = Pb.cyan.copy(alpha = 0.75f),
                style = PbType.mono(10, FontWeight.Bold))
            Spacer(Modifier.height(2.dp))
            Text("PICK A ROOM", color = Pb.ice, style = PbType.display(20))
        }
        when {
            // Tested before emptiness, so an empty list during the fetch shows "loading groups…"
            // rather than "no groups yet".
            !loaded -> Box(Modifier.fillMaxSize(), Alignment.Center) {
                Text("loading groups…", color = Pb.dim, style = PbType.mono(12))
            }
            groups.isEmpty() -> Box(Modifier.fillMaxSize().padding(32.dp), Alignment.Center) {
                Text("no groups yet", color = Pb.dim, style = PbType.mono(12))
            }
            else -> LazyColumn(
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // Keys are group ids; two groups with the same id would make LazyColumn throw.
                items(groups, key = { it.id }) { group ->
                    // Same colour rule as the room itself: a group without one is cyan.
                    val col = parseBotColor(group.color, Pb.cyan)
                    // clickable sits before padding, so taps anywhere in the 16dp padding also
                    // open the room.
                    Row(
                        Modifier.fillMaxWidth()
                            .background(col.copy(alpha = 0.10f), RoundedCornerShape(14.dp))
                            .border(1.dp, col.copy(alpha = 0.40f), RoundedCornerShape(14.dp))
                            .clickable { onOpenRoom(group.id) }
                            .padding(16.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text("#", color = col, style = PbType.display(22))
                        Spacer(Modifier.width(14.dp))
                        Column(Modifier.weight(1f)) {
                            Text(group.name.uppercase(), color = col, style = PbType.mono(14, FontWeight.Bold))
                            // A fixed subtitle: publicGroups() filters on is_public being true, so
                            // every row listed here is public.
                            Text("public room", color = Pb.dim, style = PbType.mono(10))
                        }
                        Text("ENTER →", color = col, style = PbType.mono(10, FontWeight.Bold))
                    }
                }
            }
        }
    }
}
