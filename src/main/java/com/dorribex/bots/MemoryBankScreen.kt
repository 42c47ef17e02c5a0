/*
 * Shows a bot's stored memories as a list of cards, lets the user edit one in a dialog or delete
 * one from a card's menu, and refetches the whole list after each change. MemoryBankScreen owns
 * all screen state: the bot's name and colour, the memory list, a loading flag and the memory
 * currently being edited. When first composed for a botId, it fetches the bot for the header and
 * then calls memoryBankScreenReload. That function sets the loading flag around a memories fetch
 * and replaces the list only when the fetch succeeds. MemoryCard only renders one memory and
 * reports Edit or Delete through callbacks; the screen makes the API calls and reloads.
 */
package com.dorribex.bots

import androidx.compose.foundation.background
import androidx.compose.foundation.border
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
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dorribex.net.BotsApi
import com.dorribex.ui.parseBotColor
import com.dorribex.ui.theme.Pb
import com.dorribex.ui.theme.PbType
import kotlinx.coroutines.launch

/** The bot's structured memory bank: view, edit, and delete things the bot remembers. */
@Composable
fun MemoryBankScreen(botId: String, onBack: () -> Unit) {
    // Placeholder header name, kept if getBot fails.
    var botName by remember { mutableStateOf("YOUR BOT") }
    var botColor by remember { mutableStateOf<String?>(null) }
    // Recomputed from botColor on every recomposition, so the header, cards and dialog change
    // colour once getBot has set it.
    val accent = parseBotColor(botColor, Pb.cyan)
    // Held as MutableState objects rather than delegated vars so that memoryBankScreenReload can
    // write them from outside this composable.
    val memoriesState = remember { mutableStateOf<List<BotsApi.Memory>>(emptyList()) }
    val memories by memoriesState
    val loadingState = remember { mutableStateOf(true) }
    val loading by loadingState
    var editing by remember { mutableStateOf<BotsApi.Memory?>(null) }
    val scope = rememberCoroutineScope()

    // Local wrapper so the effect and the callbacks reload with the same state and botId.
    suspend fun reload() = memoryBankScreenReload(loadingState, botId, memoriesState)

    // Keyed on botId, so a new botId cancels this run and starts another. A failed getBot is
    // swallowed by runCatching, and the memory list still loads.
    LaunchedEffect(botId) {
        runCatching { BotsApi.getBot(botId) }.getOrNull()?.let { botName = it.botName; botColor = it.color }
        reload()
    }

    Column(Modifier.fillMaxSize().background(Pb.bg)) {
        Row(Modifier.fillMaxWidth().padding(start = 4.dp, end = 16.dp, top = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) { MemoryBankBackIcon(accent)() }
            Column {
                Text("MEMORY BANK", style = PbType.mono(16, FontWeight.Bold), color = accent)
                Text("${memories.size} things ${botName.uppercase()} remembers", style = PbType.mono(10), color = Pb.dim)
            }
        }
        when {
            // The loading text appears only while the list is empty. During a reload after an edit
            // or delete, the old list stays on screen. For example, with 3 memories, deleting one
            // keeps all 3 visible until the refetch returns 2.
            loading && memories.isEmpty() -> Box(Modifier.fillMaxSize(), Alignment.Center) { Text("loading…", style = PbType.mono(13), color = Pb.dim) }
            // Also reached after a failed first fetch, because loading drops back to false while
            // the list stays empty.
            memories.isEmpty() -> Box(Modifier.fillMaxSize().padding(32.dp), Alignment.Center) {
                Text("no memories yet — tell $botName to remember something in chat", style = PbType.mono(12), color = Pb.dim)
            }
            else -> LazyColumn(contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // Rows are keyed by id so cards keep their own state when the list changes. A
                // failed delete is ignored by runCatching, and the list reloads either way.
                items(memories, key = { it.id }) { m ->
                    MemoryCard(m, accent,
                        onEdit = { editing = m },
                        onDelete = { scope.launch { runCatching { BotsApi.deleteMemory(m.id) }; reload() } },
                    )
                }
            }
        }
    }

    // Copied to a local val so it stays non-null inside the dialog lambdas.
    val toEdit = editing
    if (toEdit != null) {
        // Keyed on the memory id so that picking a different memory resets both fields. A null
        // description starts as an empty string.
        var editTitle by remember(toEdit.id) { mutableStateOf(toEdit.title) }
        var editDesc by remember(toEdit.id) { mutableStateOf(toEdit.description ?: "") }
        AlertDialog(
            onDismissRequest = { editing = null },
            confirmButton = {
                TextButton(onClick = {
                    scope.launch {
                        // A failed save is swallowed, and the dialog still closes and reloads, so
                        // the card just shows its old text. An untouched null description is sent
                        // as an empty string.
                        runCatching { BotsApi.editMemory(toEdit.id, editTitle, editDesc) }
                        editing = null
                        reload()
                    }
                }) { Text("save", color = accent) }
            },
            dismissButton = { TextButton(onClick = { editing = null }) { Text("cancel", color = Pb.dim) } },
            title = { Text("edit memory", style = PbType.mono(15, FontWeight.Bold), color = accent) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    // The title is limited to one line; the description field below can wrap
                    // across lines.
                    OutlinedTextField(editTitle, { editTitle = it }, label = { Text("title") }, modifier = Modifier.fillMaxWidth(), singleLine = true,
                        colors = OutlinedTextFieldDefaults.colors(focusedTextColor = Pb.ice, unfocusedTextColor = Pb.ice, cursorColor = accent, focusedBorderColor = accent, unfocusedBorderColor = Pb.edge))
                    OutlinedTextField(editDesc, { editDesc = it }, label = { Text("description") }, modifier = Modifier.fillMaxWidth(),
                        colors = OutlinedTextFieldDefaults.colors(focusedTextColor = Pb.ice, unfocusedTextColor = Pb.ice, cursorColor = accent, focusedBorderColor = accent, unfocusedBorderColor = Pb.edge))
                }
            },
            containerColor = Pb.surface,
        )
    }
}

internal suspend fun memoryBankScreenReload(loading: MutableState<Boolean>, botId: String, memories: MutableState<List<BotsApi.Memory>>) {
    // Loading is cleared whether or not the fetch succeeds. On failure the previous list is kept
    // rather than emptied.
    loading.value = true; runCatching { BotsApi.memories(botId) }.onSuccess { memories.value = it }; loading.value = false
}

/**
 * Displays one memory with its type, title and optional description, plus an overflow menu whose
 * choices call back to the screen.
 */
@Composable
internal fun MemoryCard(m: BotsApi.Memory, accent: Color, onEdit: () -> Unit, onDelete: () -> Unit) {
    // Each card has its own menu flag, kept across recompositions by the list item key.
    var menuOpen by remember { mutableStateOf(false) }
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(Pb.surface)
            .border(1.dp, accent.copy(alpha = 0.22f), RoundedCornerShape(12.dp)).padding(14.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Column(Modifier.weight(1f)) {
            // Turns the raw event type into a label, for example "user_fact" becomes "USER FACT".
            Text(m.eventType.replace('_', ' ').uppercase(), style = PbType.mono(9, FontWeight.Bold), color = accent)
            Spacer(Modifier.height(4.dp))
            Text(m.title, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, color = Pb.ice, lineHeight = 19.sp)
            // The description and its spacer appear only when the description is non-null and not
            // blank.
            m.description?.takeIf { it.isNotBlank() }?.let { Spacer(Modifier.height(3.dp)); Text(it, fontSize = 12.sp, color = Pb.dim, lineHeight = 17.sp) }
        }
        Box(contentAlignment = Alignment.TopStart) {
            IconButton(onClick = { menuOpen = true }) { MoreIcon() }
            DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
                // The menu is closed before the callback runs, so it never stays open behind the
                // edit dialog.
                DropdownMenuItem(text = { Text("Edit") }, onClick = { menuOpen = false; onEdit() })
                DropdownMenuItem(text = { Text("Delete") }, onClick = { menuOpen = false; onDelete() })
            }
        }
    }
}

/**
 * Dim-tinted vertical three-dot icon that opens a card's menu.
 */
@Composable
private fun MoreIcon() = Icon(Icons.Default.MoreVert, contentDescription = "more", tint = Pb.dim)
