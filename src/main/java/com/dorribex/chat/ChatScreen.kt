/*
 * Shows a chat with one bot. ChatScreen starts loading through ChatViewModel, then collects its
 * turns, busy flag and bot as state. It draws them in a scrolling list above a text field and a
 * send button. Messages reach the model only through vm.send, either from the field or from an
 * opener on the intro card. A TextToSpeech engine lives as long as the screen is composed, and it
 * reads the last assistant turn aloud once busy falls back to false. Turns with role "user" sit on
 * the right, and every other role is drawn as a bot bubble on the left.
 */
package com.dorribex.chat

import android.speech.tts.TextToSpeech
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.dorribex.model.Bot
import com.dorribex.ui.BotAvatar
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.dorribex.ui.parseBotColor
import com.dorribex.ui.theme.Pb
import com.dorribex.ui.theme.PbType

/**
 * Screen entry point. The default vm comes from viewModel(), so it is scoped to the enclosing
 * ViewModelStoreOwner rather than to this composable. The model's state therefore survives
 * recomposition, and a second ChatScreen under the same owner would share the same model.
 */
@Composable
fun ChatScreen(
    botId: String,
    resumeSessionId: String? = null,
    onBack: () -> Unit,
    vm: ChatViewModel = viewModel(),
) {
    // This reruns only when botId changes, and a change to resumeSessionId alone does not call
    // load again. If the key changes while a load is still running, the old coroutine is cancelled
    // before the new one starts.
    LaunchedEffect(botId) { vm.load(botId, resumeSessionId) }
    // The lifecycle-aware collection stops while the host is below STARTED. It resumes with the
    // latest value when the host returns.
    val turns by vm.turns.collectAsStateWithLifecycle()
    val busy by vm.busy.collectAsStateWithLifecycle()
    val bot by vm.bot.collectAsStateWithLifecycle()

    // The draft is kept with plain remember, so it survives recomposition but is reset whenever
    // this screen leaves composition.
    var draft by remember { mutableStateOf("") }
    val listState = rememberLazyListState()
    // Passes bot?.color, which is null until the bot has loaded, and gives Pb.cyan as the fallback
    // argument.
    val accent = parseBotColor(bot?.color, Pb.cyan)
    val haptics = LocalHapticFeedback.current

    val ctx = LocalContext.current
    // Engine start-up is asynchronous. This stays false until the init callback reports SUCCESS,
    // and any other status keeps it false.
    var ttsReady by remember { mutableStateOf(false) }
    var voiceOn by remember { mutableStateOf(false) }
    // Remembered so that each composition of the screen builds one engine, not one per
    // recomposition.
    val speech = remember {
        TextToSpeech(ctx) { status -> ttsReady = status == TextToSpeech.SUCCESS }
    }
    // Keyed on Unit, so this runs once. Leaving composition stops any speech and releases the
    // engine; without this the engine would outlive the screen.
    DisposableEffect(Unit) { onDispose { speech.stop(); speech.shutdown() } }
    // Voice back: when a reply finishes, read it aloud if enabled.
    LaunchedEffect(busy) {
        // The effect restarts on every change of busy, so this check runs once when a reply ends.
        // Turning voice on afterwards does not read a reply that has already finished.
        if (!busy && voiceOn && ttsReady) {
            val last = turns.lastOrNull()
            if (last?.role == "assistant" && last.text.isNotBlank()) {
                // QUEUE_FLUSH drops whatever is still being spoken, so only the newest reply is
                // heard.
                speech.speak(last.text, TextToSpeech.QUEUE_FLUSH, null, "reply")
            }
        }
    }

    // Follow the stream as it grows.
    LaunchedEffect(turns.size, turns.lastOrNull()?.text?.length) {
        // The intro item exists only when turns is empty, so index size - 1 is always the last
        // turn. With three turns, that is index 2.
        if (turns.isNotEmpty()) listState.animateScrollToItem(turns.size - 1)
    }

    Scaffold(
        containerColor = Pb.bg,
        topBar = {
            TopAppBar(
                title = {
                    Column {
                        // Shows an empty label until the bot loads.
                        Text(
                            text = (bot?.botName ?: "").uppercase(),
                            style = MaterialTheme.typography.labelSmall.copy(
                                fontFamily = PbType.mono, letterSpacing = 1.5.sp,
                            ),
                            color = accent,
                        )
                        // The top bar shows any non-null bio, even a blank one, trimmed to one
                        // line with an ellipsis.
                        bot?.bio?.let {
                            // Muted colour and a single line keep the blurb under the name.
                            Text(  // the bot's blurb
                                text = it,
                                style = MaterialTheme.typography.labelSmall.copy(fontFamily = PbType.mono),
                                color = Pb.dim,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                            )
                        }
                    }
                },
                navigationIcon = {
                    TextButton(onClick = onBack) {
                        Text(
                            "← BACK",
                            style = MaterialTheme.typography.labelSmall.copy(
                                fontFamily = PbType.mono, letterSpacing = 1.sp,
                            ),
                            color = accent,
                        )
                    }
                },
                actions = {
                    // Voice back — read replies aloud once they finish.
                    TextButton(onClick = {
                        voiceOn = !voiceOn
                        if (!voiceOn) speech.stop()
                    }) {
                        // The icon is the only sign of the voice state.
                        Text(
                            if (voiceOn) "🔊" else "🔈",
                            style = MaterialTheme.typography.labelSmall,
                            color = accent,
                        )
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = Pb.bg,
                    titleContentColor = accent,
                ),
            )
        },
    ) { pad ->
        Column(
            Modifier
                .padding(pad)
                .fillMaxSize()
                .background(Pb.bg)
                .imePadding(),
        ) {
            // weight(1f) gives the list all height the input row leaves unused. The parent's
            // imePadding lifts both above the keyboard.
            LazyColumn(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .padding(horizontal = 14.dp),
                state = listState,
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // Intro card until the first message.
                if (turns.isEmpty() && bot != null) {
                    // bot is re-read through let because a delegated property cannot be smart-cast
                    // after the null check above.
                    item { bot?.let { BotIntro(bot = it, accent = accent, model = vm) } }
                }
                items(turns) { turn ->
                    when (turn.role) {
                        "user" -> Row(
                            Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.End,
                        ) { UserBubble(turn.text, accent) }
                        else -> Row(
                            Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.Start,
                        ) {
                            // Any role other than "user", including unknown ones, lands here.
                            BotBubble(
                                turn = turn,
                                accent = accent,
                            )
                        }
                    }
                }
            }
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(12.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The field grows to three lines, after which its text scrolls inside it.
                OutlinedTextField(
                    value = draft,
                    onValueChange = { draft = it },
                    modifier = Modifier.weight(1f),
                    placeholder = {
                        val n = bot?.botName
                        Text(
                            if (n != null) "ASK ${n.uppercase()}…" else "ASK THE BOT…",
                            style = MaterialTheme.typography.labelSmall.copy(
                                fontFamily = PbType.mono,
                                letterSpacing = 1.sp,
                            ),
                        )
                    },
                    maxLines = 3,
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedTextColor = Pb.ice,
                        unfocusedTextColor = Pb.ice,
                        cursorColor = accent,
                        focusedBorderColor = accent,
                        unfocusedBorderColor = Pb.edge,
                    ),
                )
                // Fixed gap so the button never touches the field.
                Spacer(Modifier.width(10.dp))
                // The send captures the current draft before clearing it. The enabled check blocks
                // blank drafts and sends while a reply is still streaming. For example, "  " keeps
                // the button disabled.
                Button(
                    onClick = {
                        haptics.performHapticFeedback(HapticFeedbackType.LongPress)
                        vm.send(draft)
                        draft = ""
                    },
                    enabled = !busy && draft.isNotBlank(),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = accent,
                        contentColor = Pb.bg,
                    ),
                ) {
                    // Label only; the state lives in enabled above.
                    Text(
                        "SEND",
                        style = MaterialTheme.typography.labelSmall.copy(
                            fontFamily = PbType.mono,
                            letterSpacing = 1.sp,
                        ),
                    )
                }
            }
        }
    }
}

/** Intro card before the first message: who the bot is, and two openers sent through [model]. */
@Composable
private fun BotIntro(bot: Bot, accent: Color, model: ChatViewModel) {
    // The card is centred, bordered at 30% accent alpha and rounded to match the bubbles.
    Column(
        Modifier.fillMaxWidth().padding(top = 12.dp)
            .background(Pb.surface, RoundedCornerShape(16.dp))
            .border(1.dp, accent.copy(alpha = 0.3f), RoundedCornerShape(16.dp))
            .padding(18.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Avatar tinted with the accent at 64dp.
        BotAvatar(accent, 64.dp)
        Spacer(Modifier.height(10.dp))
        Text(bot.botName.uppercase(), color = accent, style = PbType.mono(16, FontWeight.Bold))
        // The archetype label and tag share one muted line.
        Text("${bot.archetypeLabel} · ${bot.tag}", color = Pb.dim, style = PbType.mono(11))
        // Unlike the top bar, this hides a blank bio as well as a null one.
        bot.bio?.takeIf { it.isNotBlank() }?.let {
            Spacer(Modifier.height(8.dp))
            Text(it, color = Pb.ice, style = PbType.mono(12))
        }
        Spacer(Modifier.height(12.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Each opener sends its exact text through model.send. Unlike SEND, it skips haptics
            // and leaves the draft untouched.
            listOf("what's the plan tonight?", "hype me up").forEach { opener ->
                OutlinedButton(onClick = { model.send(opener) }) {
                    Text(opener, color = accent, style = PbType.mono(10))
                }
            }
        }
    }
}

/**
 * User message bubble, capped at 280dp wide.
 */
@Composable
private fun UserBubble(text: String, accent: Color) {
    // The RoundedCornerShape corners run topStart, topEnd, bottomEnd, bottomStart. The 4dp
    // bottom-end corner points toward the right edge, where user rows align.
    Text(
        text,
        modifier = Modifier.widthIn(max = 280.dp)
            .background(accent.copy(alpha = 0.13f), RoundedCornerShape(14.dp, 14.dp, 4.dp, 14.dp))
            .padding(horizontal = 14.dp, vertical = 10.dp),
        color = Pb.ice, fontSize = 14.sp, lineHeight = 20.sp,
    )
}

/** The bot's reply; a saved memory shows as a note under the text. */
@Composable
private fun BotBubble(turn: ChatTurn, accent: Color) {
    // Mirrors the user bubble: the 4dp corner is bottom-start, facing the left-aligned bot side.
    Column(
        Modifier.widthIn(max = 280.dp)
            .background(Pb.surface, RoundedCornerShape(14.dp, 14.dp, 14.dp, 4.dp))
            .padding(horizontal = 14.dp, vertical = 10.dp),
    ) {
        // An empty turn is the placeholder that the stream is about to fill.
        Text(turn.text.ifEmpty { "…" }, color = Pb.ice, fontSize = 14.sp, lineHeight = 20.sp)
        // Shown only when the turn carries a non-null memorySaved value, which is inserted after
        // "remembered:".
        turn.memorySaved?.let {
            Spacer(Modifier.height(6.dp))
            Text("🧠 remembered: $it", color = accent, style = PbType.mono(10, FontWeight.Bold))
        }
    }
}
