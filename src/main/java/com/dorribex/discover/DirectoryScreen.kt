/*
 * Shows a searchable list of public bots, fetched once when the screen enters composition, under a
 * header with a back button and a search field. Three remembered values drive it: the fetched
 * list, the query text and a loaded flag. The filtered list is rebuilt from the first two, and the
 * loaded flag together with the filter result chooses between a loading message, an empty message
 * and the cards. Going back and opening a chat are both handed to the caller through the two
 * callbacks.
 */
package com.dorribex.discover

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
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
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
 * Full, searchable directory of every public bot.
 */
@Composable
fun DirectoryScreen(
    onBack: () -> Unit,
    onOpenChat: (botId: String) -> Unit,
) {
    // Starts empty and is replaced only when the fetch succeeds, so after a failure it stays
    // empty.
    var bots by remember { mutableStateOf<List<Bot>>(emptyList()) }
    var query by remember { mutableStateOf("") }
    // Keeps "still fetching" apart from "fetched nothing", so the no-match message is not shown
    // before the request has finished.
    var loaded by remember { mutableStateOf(false) }

    // Keyed on Unit, so the fetch runs once while the screen stays in composition and is not
    // repeated on recomposition.
    LaunchedEffect(Unit) {
        // runCatching swallows any failure, leaving the list unchanged instead of letting the
        // exception reach the composition.
        runCatching { ChatApi.publicBots() }.onSuccess { bots = it }
        // Set whether or not the fetch succeeded, so the loading text never stays on screen after
        // a failure.
        loaded = true
    }

    // Recomputed only when the query or the fetched list changes, not on every recomposition.
    val filtered = remember(query, bots) {
        // Trimming and lowercasing make the match case-insensitive and make a whitespace-only
        // query count as empty, which returns the whole list. For example, "  Nova " becomes
        // "nova".
        val q = query.trim().lowercase()
        if (q.isEmpty()) bots
        else bots.filter {
            // A bot matches when any of the four fields contains the query as a substring. A null
            // bio is treated as an empty string, so it never matches.
            it.botName.lowercase().contains(q) ||
                it.archetypeLabel.lowercase().contains(q) ||
                (it.bio ?: "").lowercase().contains(q) ||
                it.tag.lowercase().contains(q)
        }
    }

    Column(
        Modifier.fillMaxSize().background(Pb.bg).tronGrid(),
    ) {
        // Header
        Row(
            Modifier.fillMaxWidth().padding(start = 4.dp, end = 16.dp, top = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconButton(onClick = onBack) {
                Icon(Icons.Default.ArrowBack, "Back", tint = Pb.cyan)
            }
            Column(Modifier.weight(1f)) {
                Text("DIRECTORY", style = PbType.display(20), color = Pb.cyan)
                Text("every bot in the nation", style = PbType.mono(10), color = Pb.dim)
            }
        }

        // Search bar
        OutlinedTextField(
            value = query,
            onValueChange = { query = it },
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp),
            placeholder = { Text("search bots", style = PbType.mono(12), color = Pb.dim) },
            leadingIcon = { Icon(Icons.Default.Search, null, tint = Pb.dim) },
            singleLine = true,
            colors = OutlinedTextFieldDefaults.colors(
                focusedTextColor = Pb.ice,
                unfocusedTextColor = Pb.ice,
                cursorColor = Pb.cyan,
                focusedBorderColor = Pb.cyan,
                unfocusedBorderColor = Pb.edge,
            ),
        )

        // Order matters: the loaded check comes first, so an empty list during fetching shows the
        // loading text rather than "no bots match".
        when {
            !loaded -> {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Text("scanning the nation…", style = PbType.mono(12), color = Pb.dim)
                }
            }
            // Reached both when the search filters everything out and when the fetch failed or
            // returned no bots.
            filtered.isEmpty() -> {
                Box(Modifier.fillMaxSize().padding(32.dp), contentAlignment = Alignment.Center) {
                    Text("no bots match", style = PbType.mono(12), color = Pb.dim)
                }
            }
            else -> {
                LazyColumn(
                    contentPadding = PaddingValues(16.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    // Keying rows by bot id keeps each row's identity as the filter changes. Lazy
                    // list keys must be unique, so each id may appear only once in the list.
                    items(filtered.size, key = { filtered[it].id }) { i ->
                        val bot = filtered[i]
                        // Pb.cyan is passed as the second argument. The resulting colour tints the
                        // avatar, name, border (at 25% alpha) and chat label.
                        val col = parseBotColor(bot.color, Pb.cyan)
                        // clickable comes before padding, so the padded area of the card is also
                        // part of the tap target.
                        Row(
                            Modifier
                                .fillMaxWidth()
                                .background(Pb.surface, RoundedCornerShape(14.dp))
                                .border(1.dp, col.copy(alpha = 0.25f), RoundedCornerShape(14.dp))
                                .clickable { onOpenChat(bot.id) }
                                .padding(14.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            BotAvatar(col, 40.dp)
                            Spacer(Modifier.width(12.dp))
                            Column(Modifier.weight(1f)) {
                                Text(
                                    bot.botName.uppercase(),
                                    style = PbType.mono(14, FontWeight.Bold),
                                    color = col,
                                )
                                // The " · SASS" suffix is appended only for bots whose sassMode
                                // flag is set.
                                Text(
                                    bot.archetypeLabel + if (bot.sassMode) " · SASS" else "",
                                    style = PbType.mono(10),
                                    color = Pb.dim,
                                )
                                // A null or blank bio adds no line at all, and a long bio is cut
                                // to two lines.
                                bot.bio?.takeIf { it.isNotBlank() }?.let {
                                    Text(it, style = PbType.mono(10), color = Pb.dim, maxLines = 2)
                                }
                            }
                            // Only a label; the tap is handled by the clickable modifier on the
                            // whole row.
                            Text(
                                "CHAT →",
                                style = PbType.mono(10, FontWeight.Bold),
                                color = col,
                            )
                        }
                    }
                }
            }
        }
    }
}
