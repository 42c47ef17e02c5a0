/*
 * Renders a group chat room with a top bar, a scrolling message list, a bot-typing indicator, a
 * send-error line, a choice of speaking as yourself or as your bot, and a draft box with a send
 * button. Everything displayed comes from RoomViewModel state flows; the screen itself keeps only
 * the draft text and the speak-as choice. Entering the group runs once per groupId, and sending
 * passes the draft and the chosen identity to the model. The group's color string sets an accent
 * shared by the bar, sender labels, chips and input.
 */
package com.dorribex.groups

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.dorribex.ui.theme.Pb
import com.dorribex.ui.theme.PbType

/**
 * A null hex is replaced by a fixed default string before parsing, so fallback is used only when
 * parsing throws, such as for a malformed string; runCatching turns that exception into fallback.
 */
private fun parseColor(hex: String?, fallback: Color): Color =
    runCatching { Color(android.graphics.Color.parseColor(hex ?: "#00f0ff")) }.getOrDefault(fallback)

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun GroupRoomScreen(
    groupId: String,
    onBack: () -> Unit,
    model: RoomViewModel = viewModel(),
) {
    // collectAsStateWithLifecycle stops collecting while the lifecycle is below STARTED and
    // resumes on return, so these values can lag while the screen is in the background.
    val messages by model.messages.collectAsStateWithLifecycle()
    val group by model.group.collectAsStateWithLifecycle()
    val myBot by model.myBot.collectAsStateWithLifecycle()
    val callsign by model.callsign.collectAsStateWithLifecycle()
    val typing by model.botTyping.collectAsStateWithLifecycle()
    val sendError by model.sendError.collectAsStateWithLifecycle()
    // remember keeps draft and asBot across recompositions but not across configuration changes,
    // which would reset them to empty text and speaking as yourself.
    var draft by remember { mutableStateOf("") }
    var asBot by remember { mutableStateOf(false) }
    val listState = rememberLazyListState()

    // Keyed on groupId, so enter runs when the screen first composes and again only if groupId
    // changes, not on every recomposition.
    LaunchedEffect(groupId) { model.enter(groupId) }
    // Keyed on the list size, so only a change in message count scrolls. With 5 messages it
    // scrolls to index 4. The empty check avoids scrolling to index -1, and an edit that keeps the
    // count the same does not scroll.
    LaunchedEffect(messages.size) {
        if (messages.isNotEmpty()) listState.animateScrollToItem(messages.size - 1)
    }
    // Until the group loads, group is null, so the default hex is parsed rather than Pb.ok being
    // used.
    val accent = parseColor(group?.color, Pb.ok)

    Scaffold(
        containerColor = Pb.bg,
        topBar = {
            TopAppBar(
                title = {
                    Column {
                        // Shows a placeholder title until the group has loaded.
                        Text(group?.let { "<${it.name}>" } ?: "<GROUP>", color = accent, style = PbType.mono(14))
                        Text("SHARED CHANNEL", color = Pb.faint, style = PbType.mono(9))
                    }
                },
                navigationIcon = { IconButton(onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, null, tint = accent) } },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = Pb.bg),
            )
        },
    ) { pad ->
        Column(Modifier.padding(pad).fillMaxSize().background(Pb.bg).imePadding()) {
            LazyColumn(
                Modifier.weight(1f).fillMaxWidth().padding(horizontal = 12.dp),
                state = listState,
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Keying by id keeps each row's identity when messages are inserted; ids must be
                // distinct, because LazyColumn rejects duplicate keys.
                items(messages, key = { it.id }) { message ->
                    Row(Modifier.fillMaxWidth()) {
                        // System messages are one full-width faint line; return@Row skips the
                        // sender label and the body styling below.
                        if (message.isSystem) {
                            Text(message.body, color = Pb.faint, style = PbType.mono(10),
                                modifier = Modifier.fillMaxWidth())
                            return@Row
                        }
                        // A message counts as mine only with a non-null handle equal to the
                        // callsign, so messages without a handle are never highlighted as mine.
                        val mine = message.handle != null && message.handle == callsign
                        Column {
                            Text(
                                when {
                                    // The label falls back from handle to the message's botName,
                                    // then to the current user's bot name, then to the literal
                                    // "bot".
                                    message.handle != null -> "<${message.handle}>"
                                    else -> message.botName ?: myBot?.botName ?: "bot"
                                },
                                color = if (mine) Pb.cyan else accent, style = PbType.mono(10),
                            )
                            // Body color depends only on isBot, separately from whether a handle
                            // is present.
                            Text(message.body, color = if (message.isBot) Pb.dim else Pb.ice, style = PbType.mono(10))
                        }
                    }
                }
            }
            // The spinner row appears only while botTyping is true and always names the current
            // user's bot.
            if (typing) {
                Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp),
                    verticalAlignment = Alignment.CenterVertically) {
                    CircularProgressIndicator(Modifier.width(14.dp), color = accent, strokeWidth = 2.dp)
                    Spacer(Modifier.width(8.dp))
                    Text("${myBot?.botName ?: "your bot"} is replying…", color = Pb.dim, style = PbType.mono(10))
                }
            }
            // The error line is shown only while sendError is non-null.
            sendError?.let {
                Text(it, color = Pb.danger, style = PbType.mono(10), modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp))
            }
            // Speak-as selector: you vs your bot.
            Row(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Both chips read the same asBot flag, so exactly one is selected at any time.
                FilterChip(
                    selected = !asBot, onClick = { asBot = false },
                    label = { Text(callsign, style = PbType.mono(11)) },
                    colors = FilterChipDefaults.filterChipColors(
                        containerColor = Pb.surface, labelColor = Pb.dim,
                        selectedContainerColor = Pb.cyan, selectedLabelColor = Pb.bg,
                    ),
                )
                FilterChip(
                    selected = asBot, onClick = { asBot = true },
                    label = { Text(myBot?.botName ?: "bot", style = PbType.mono(11)) },
                    colors = FilterChipDefaults.filterChipColors(
                        containerColor = Pb.surface, labelColor = Pb.dim,
                        selectedContainerColor = accent, selectedLabelColor = Pb.bg,
                    ),
                )
            }
            Row(Modifier.fillMaxWidth().padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                OutlinedTextField(
                    value = draft, onValueChange = { draft = it },
                    modifier = Modifier.weight(1f),
                    placeholder = { Text("say something…") },
                    maxLines = 3,
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedTextColor = Pb.ice, unfocusedTextColor = Pb.ice,
                        focusedBorderColor = accent, unfocusedBorderColor = Pb.edge, cursorColor = accent,
                    ),
                )
                Spacer(Modifier.width(10.dp))
                // Blank or whitespace-only drafts cannot be sent. The draft is cleared right after
                // send is called, whatever the result, and any failure comes back through
                // sendError.
                Button(
                    onClick = { model.send(draft, asBot); draft = "" },
                    enabled = draft.isNotBlank(),
                    colors = ButtonDefaults.buttonColors(containerColor = accent, contentColor = Pb.bg),
                ) { Text("SEND", style = PbType.mono(11)) }
            }
        }
    }
}
