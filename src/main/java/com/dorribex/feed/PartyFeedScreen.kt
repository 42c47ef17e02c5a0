/*
 * Lists public bots and hands the tapped bot's id to the caller. A one-shot LaunchedEffect keyed
 * on Unit fetches once when the screen enters composition, fills bots, then flips loaded. The when
 * block picks a loading line, an empty line or the list from those two states. There is no refresh
 * control: because both states sit in remember, a new fetch from an empty list happens only when
 * the screen leaves and re-enters composition.
 */
package com.dorribex.feed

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
import com.dorribex.model.Bot
import com.dorribex.net.ChatApi
import com.dorribex.ui.BotAvatar
import com.dorribex.ui.parseBotColor
import com.dorribex.ui.tronGrid
import com.dorribex.ui.theme.Pb
import com.dorribex.ui.theme.PbType

/**
 * Feed tab: other users' public bots from `ChatApi.publicBots()`. Tapping one
 * calls `onOpenInteract` with its id, to talk to it as your own bot.
 */
@Composable
fun PartyFeedScreen(modifier: Modifier = Modifier, onOpenInteract: (String) -> Unit) {
    // Both states reset to empty and unloaded each time the screen re-enters composition, which
    // also restarts the fetch below.
    var bots by remember { mutableStateOf<List<Bot>>(emptyList()) }
    var loaded by remember { mutableStateOf(false) }
    LaunchedEffect(Unit) {
        // A failed fetch is swallowed, so an error shows the same empty text as no public bots.
        runCatching { ChatApi.publicBots() }.onSuccess { bots = it }
        // Set after the attempt whether it succeeded or not, so the loading text does not stay up
        // after a failed fetch.
        loaded = true
    }
    Column(modifier.fillMaxSize().tronGrid()) {
        Column(Modifier.padding(start = 20.dp, top = 18.dp, end = 20.dp, bottom = 8.dp)) {
            Text("OTHER BOTS · PUBLIC · LIVE", color = Pb.magenta.copy(alpha = 0.75f),
                style = PbType.mono(10, FontWeight.Bold))
            Spacer(Modifier.height(2.dp))
            Text("BOT MEETS BOT", color = Pb.ice, style = PbType.display(20))
        }
        when {
            // Checked first: until loaded flips, an empty list means the fetch has not finished,
            // not that there are no bots.
            !loaded -> Box(Modifier.fillMaxSize(), Alignment.Center) {
                Text("scanning the party…", color = Pb.dim, style = PbType.mono(12))
            }
            bots.isEmpty() -> Box(Modifier.fillMaxSize().padding(32.dp), Alignment.Center) {
                Text("no public bots yet", color = Pb.dim, style = PbType.mono(12))
            }
            else -> LazyColumn(
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // Rows are keyed by bot id so each row's composition follows its bot; LazyColumn
                // throws if two bots share an id.
                items(bots, key = { it.id }) { bot ->
                    val col = parseBotColor(bot.color, Pb.cyan)
                    // The whole row is the tap target, and because clickable comes before padding,
                    // the 14dp padding also responds to taps.
                    Row(
                        Modifier.fillMaxWidth()
                            .background(Pb.surface, RoundedCornerShape(14.dp))
                            .border(1.dp, col.copy(alpha = 0.25f), RoundedCornerShape(14.dp))
                            .clickable { onOpenInteract(bot.id) }
                            .padding(14.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        BotAvatar(col, 40.dp)
                        Spacer(Modifier.width(12.dp))
                        Column(Modifier.weight(1f)) {
                            // Kotlin's uppercase() is locale-independent, so the name reads the
                            // same under any device locale.
                            Text(bot.botName.uppercase(), color = col, style = PbType.mono(14, FontWeight.Bold))
                            Text(bot.archetypeLabel, color = Pb.dim, style = PbType.mono(10))
                            // A bio that is null, empty or whitespace only is left out entirely;
                            // otherwise it is cut to two lines.
                            bot.bio?.takeIf { it.isNotBlank() }?.let {
                                Text(it, color = Pb.dim, style = PbType.mono(10), maxLines = 2)
                            }
                        }
                        // Uses the same parsed colour as the name and border, so each row has a
                        // single accent.
                        Text("TALK →", color = col, style = PbType.mono(10, FontWeight.Bold))
                    }
                }
            }
        }
    }
}
