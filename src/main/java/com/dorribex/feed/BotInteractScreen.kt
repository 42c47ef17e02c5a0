/*
 * Draws a chat screen where the user writes turns as their own bot and the view model supplies the
 * other bot's answers. BotInteractScreen asks vm.load for the given id, then collects the turns,
 * busy, myBot and theirBot flows and redraws the layout whenever they change. Each turn goes
 * through BotInteractTurnRow, and a typing row is added while busy is true. The send button passes
 * the draft to vm.send and clears it. Both bots' colours come from parseColor, so a missing bot or
 * colour still gets a fixed colour.
 */
package com.dorribex.feed

import android.graphics.Color as AndroidColor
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
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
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
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.dorribex.model.Bot
import com.dorribex.ui.BotAvatar
import com.dorribex.ui.theme.Pb
import com.dorribex.ui.theme.PbType

/** Parse a "#rrggbb" string; falls back to a neon accent if blank/invalid. */
private fun parseColor(hex: String?): Color = try {
    // A null input becomes the default hex. A non-null string that Android's parser rejects, such
    // as "#12", throws and is handled by the catch.
    Color(AndroidColor.parseColor(hex ?: "#ff2d9b"))
} catch (e: Throwable) {
    Pb.magenta
}

/**
 * A two-bot dialog screen: the user speaks as their own bot and the other bot answers.
 */
@Composable
fun BotInteractScreen(theirBotId: String, onBack: () -> Unit, vm: InteractViewModel = viewModel()) {
    // Keyed on theirBotId, so load runs again only when the id changes, not on every
    // recomposition.
    LaunchedEffect(theirBotId) { vm.load(theirBotId) }
    // collectAsStateWithLifecycle collects only while the lifecycle is at least STARTED, and each
    // new value causes a recomposition.
    val turns by vm.turns.collectAsStateWithLifecycle()
    val busy by vm.busy.collectAsStateWithLifecycle()
    val myBot by vm.myBot.collectAsStateWithLifecycle()
    val theirBot by vm.theirBot.collectAsStateWithLifecycle()
    // The draft lives only in this composable's remembered state. It is cleared right after each
    // send.
    var draft by remember { mutableStateOf("") }
    val listState = rememberLazyListState()

    // While theirBot is still null, parseColor(null) gives the "#ff2d9b" default.
    val theirColor = parseColor(theirBot?.color)
    // A null bot or a null colour both fall back to cyan, the same fallback the top bar uses, so
    // the header and the thread show the same colour.
    val myColor = parseColor(myBot?.color ?: "#00f0ff")  // cyan fallback

    // Keep the thread pinned to the newest turn.
    LaunchedEffect(turns.size) { if (turns.isNotEmpty()) listState.animateScrollToItem(turns.size - 1) }

    Scaffold(
        containerColor = Pb.bg,
        topBar = { BotInteractTopBar(myBot, theirBot, onBack) },
    ) { pad ->
        Column(Modifier.padding(pad).fillMaxSize().background(Pb.bg).imePadding()) {
            // These fallback names cover the time before load has filled in the bots.
            val myBotName = myBot?.botName ?: "your bot"
            val theirBotName = theirBot?.botName ?: "their bot"
            Text(
                "you speak AS $myBotName — $theirBotName answers in character",
                color = Pb.dim, style = PbType.mono(10),
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 6.dp),
            )
            // weight(1f) gives the list all the height left between the hint line and the input
            // row.
            LazyColumn(
                state = listState,
                verticalArrangement = Arrangement.spacedBy(10.dp),
                modifier = Modifier.weight(1f).fillMaxWidth().padding(horizontal = 14.dp),
            ) {
                // Each turn is a Pair of strings and is drawn by its own row.
                items(turns) { turn ->
                    BotInteractTurnRow(turn, myColor, theirColor, myBot, theirBot)
                }
                // The typing row is the last item. The auto-scroll is keyed on turns.size, so it
                // targets the last turn rather than this row.
                if (busy) item { BotInteractBusyRow(theirColor, theirBot) }
            }
            // imePadding on the parent column keeps this row above the on-screen keyboard.
            Row(Modifier.fillMaxWidth().padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                // maxLines = 3 keeps a long draft from growing the row past three lines.
                OutlinedTextField(
                    value = draft,
                    onValueChange = { draft = it },
                    placeholder = { BotInteractPlaceholder(myBot) },
                    modifier = Modifier.weight(1f),
                    maxLines = 3,
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedTextColor = Pb.ice, unfocusedTextColor = Pb.ice,
                        cursorColor = Pb.magenta,
                        focusedBorderColor = Pb.magenta, unfocusedBorderColor = Pb.edge,
                    ),
                )
                Spacer(Modifier.width(10.dp))
                // Send is disabled while a reply is pending and when the draft has no visible
                // characters. For example, "   " keeps the button off.
                Button(
                    onClick = { vm.send(draft); draft = "" },
                    enabled = !busy && draft.isNotBlank(),
                    colors = ButtonDefaults.buttonColors(containerColor = Pb.magenta, contentColor = Pb.bg),
                ) { BotInteractSendLabel() }
            }
        }
    }
}

/** Back, then "<my bot> ⇄ <their bot>", each name in its bot's colour. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun BotInteractTopBar(myBot: Bot?, theirBot: Bot?, onBack: () -> Unit) {
    // The title row puts each name in its bot's colour, with the names separated by a dim arrow.
    TopAppBar(
        title = {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // This uses the same cyan fallback as the screen's myColor.
                Text(myBot?.botName ?: "ME", color = parseColor(myBot?.color ?: "#00f0ff"),
                    style = PbType.mono(14, FontWeight.Bold), maxLines = 1)
                Text(" ⇄ ", color = Pb.dim, style = PbType.mono(14))
                Text(theirBot?.botName ?: "THEM", color = parseColor(theirBot?.color),
                    style = PbType.mono(14, FontWeight.Bold), maxLines = 1)
            }
        },
        navigationIcon = {
            IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "back", tint = Pb.magenta) }
        },
        colors = TopAppBarDefaults.topAppBarColors(containerColor = Pb.bg),
    )
}

/** One turn, drawn by [BotInteractItemContent] as a one-item list. */
@Composable
private fun LazyItemScope.BotInteractTurnRow(
    turn: Pair<String, String>,
    myColor: Color,
    theirColor: Color,
    myBot: Bot?,
    theirBot: Bot?,
) {
    // rememberUpdatedState wraps each bot in a State that always holds the latest value passed in,
    // so BotInteractItemContent reads current bots without being rebuilt.
    val mine = rememberUpdatedState(myBot)
    val theirs = rememberUpdatedState(theirBot)
    // The turn is wrapped in a one-element list, and the returned item content is invoked with
    // this LazyItemScope and index 0.
    BotInteractItemContent(listOf(turn), myColor, theirColor, mine, theirs)(this, 0)
}

/** Their avatar and "<name> is typing…" while the reply is on its way. */
@Composable
private fun BotInteractBusyRow(theirColor: Color, theirBot: Bot?) {
    // The avatar size and spacing here set this row's look next to the turns.
    Row(verticalAlignment = Alignment.CenterVertically) {
        BotAvatar(color = theirColor, size = 28.dp)
        Spacer(Modifier.width(8.dp))
        Text("${theirBot?.botName ?: "their bot"} is typing…", color = Pb.dim, style = PbType.mono(10))
    }
}

/**
 * Hint text for the draft field, naming the user's bot or "your bot" when it has not loaded yet.
 */
@Composable
private fun BotInteractPlaceholder(myBot: Bot?) {
    Text("speak as ${myBot?.botName ?: "your bot"}…", color = Pb.dim, style = PbType.mono(12))
}

/**
 * Bold monospace label inside the send button. Its colour comes from the button's contentColor.
 */
@Composable
private fun BotInteractSendLabel() {
    Text("SEND", style = PbType.mono(11, FontWeight.Bold))
}
