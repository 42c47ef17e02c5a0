package com.dorribex.bots

import android.graphics.Color as AndroidColor
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.dorribex.model.archetypeMeta
import com.dorribex.net.BotsApi
import com.dorribex.ui.theme.Pb
import com.dorribex.ui.theme.PbType
import kotlinx.coroutines.launch

/**
 * Parses a color string such as "#00FFFF"; parseColor throws on input it cannot read, so
 * runCatching returns the fallback instead of crashing mid-composition.
 */
private fun hexColor(hex: String, fallback: Color): Color =
    runCatching { Color(AndroidColor.parseColor(hex)) }.getOrDefault(fallback)

// Bot detail: create or edit one bot, every editable field in a single list.
@Composable
fun BotDetailScreen(
    botId: String,
    onBack: () -> Unit,
    onSave: (botId: String) -> Unit = {},
    onDelete: (botId: String) -> Unit = {},
    onRegenerate: () -> Unit = {},
    onSelect: (botId: String) -> Unit = {},
) {
    // blank or "new" botId = create mode; anything else is an existing bot to load
    val creating = botId.isBlank() || botId == "new"
    // Create mode starts as loaded so the form appears at once; for an existing bot it stays false
    // until the load effect finishes.
    var loaded by remember { mutableStateOf(creating) }
    // Empty in create mode; the identity, select and delete items that read it only appear for an
    // existing bot.
    var loadedBotId by remember { mutableStateOf(if (creating) "" else botId) }
    var userId by remember { mutableStateOf("") }
    // A random four-digit suffix, e.g. PARTYBOT_4821. remember keeps it stable across
    // recompositions, but it is drawn again if the screen leaves composition.
    var botName by remember { mutableStateOf(if (creating) "PARTYBOT_${(1000..9999).random()}" else "") }
    var archetype by remember { mutableStateOf("sender") }
    var sassMode by remember { mutableStateOf(false) }
    // Tag and color start from the "sender" archetype so they match the archetype default above.
    var tag by remember { mutableStateOf(archetypeMeta("sender").tag) }
    var color by remember { mutableStateOf(archetypeMeta("sender").color) }
    var bodyType by remember { mutableStateOf("standard") }
    var bio by remember { mutableStateOf("") }
    var isPublic by remember { mutableStateOf(true) }
    var isPrimary by remember { mutableStateOf(false) }
    var customPrompt by remember { mutableStateOf("") }
    var rules by remember { mutableStateOf("") }
    var friendRules by remember { mutableStateOf("") }
    // Held only on this screen; the load effect never sets it.
    var partykitHost by remember { mutableStateOf("partybot.local") }
    // Shared busy flag: while true the action buttons are disabled and the host item shows the
    // progress marker.
    var saving by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var statusMessage by remember { mutableStateOf<String?>(null) }
    var syncing by remember { mutableStateOf(false) }
    var nameSuggestions by remember { mutableStateOf<List<String>>(emptyList()) }
    var suggestingNames by remember { mutableStateOf(false) }
    var generatingBio by remember { mutableStateOf(false) }
    var generatingPrompt by remember { mutableStateOf(false) }
    var showConfirmDelete by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    // Recomputed on every recomposition from the editable color text, so a half-typed value like
    // "#0F" shows Pb.cyan until it parses again.
    val c = hexColor(color, Pb.cyan)

    // load once per botId (only runs for existing bots, not create mode)
    LaunchedEffect(botId) {
        // Create mode has nothing to fetch, and loaded is already true there.
        if (creating) return@LaunchedEffect
        // If getBot returns null, every field keeps its default and loaded is still set below, so
        // a missing bot shows the default form rather than spinning forever.
        BotsApi.getBot(botId)?.let { b ->
            userId = b.userId
            botName = b.botName
            archetype = b.archetype
            sassMode = b.sassMode
            tag = b.tag
            color = b.color
            // Optional server fields become "standard" or "" so the text fields never receive
            // null.
            bodyType = b.bodyType ?: "standard"
            bio = b.bio ?: ""
            isPublic = b.isPublic
            isPrimary = b.isPrimary
            customPrompt = b.customPrompt ?: ""
            rules = b.rules ?: ""
            friendRules = b.friendRules ?: ""
        }
        // Set after the fields are assigned, so the list never renders with a mix of default and
        // loaded values.
        loaded = true
    }

    // Built from c, so the focus border and cursor follow the current color text.
    val fieldColors = OutlinedTextFieldDefaults.colors(
        focusedTextColor = Pb.ice,
        unfocusedTextColor = Pb.ice,
        cursorColor = c,
        focusedBorderColor = c,
        unfocusedBorderColor = Pb.edge,
        focusedLabelColor = Pb.dim,
        unfocusedLabelColor = Pb.dim,
    )

    // These remember calls are not keyed on botId, so when botId changes only the load effect
    // restarts; the flags and the suggestion list keep their old values.
    Column(Modifier.fillMaxSize().background(Pb.bg)) {
        // top bar
        Row(
            Modifier.fillMaxWidth().padding(start = 4.dp, top = 8.dp, end = 16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconButton(onClick = onBack) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "back", tint = Pb.ice)
            }
            Text(if (creating) "new bot" else "edit bot", style = PbType.mono(18, FontWeight.SemiBold), color = c)
        }

        // Only an existing bot can show this, and only while the fetch runs.
        if (!loaded) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text("loading…", style = PbType.mono(13), color = Pb.dim)
            }
        } else {
            LazyColumn(
                contentPadding = PaddingValues(20.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // identity and select: only for an existing bot
                if (!creating) {
                    // Shows the stored name only as text; edits are made in the name field below.
                    item {
                        Column(Modifier.fillMaxWidth()) {
                            Text(botName, style = PbType.mono(16, FontWeight.SemiBold), color = c)
                            Text(loadedBotId, style = PbType.mono(11), color = Pb.dim)
                            TextButton(onClick = { onSave(loadedBotId) }) {
                                Text("open", style = PbType.mono(13), color = c)
                            }
                        }
                    }
                    item {
                        TextButton(onClick = { onSelect(loadedBotId) }) {
                            Text("select", style = PbType.mono(13), color = c)
                        }
                    }
                }
                item {
                    Column(Modifier.fillMaxWidth()) {
                        OutlinedTextField(
                            value = botName,
                            onValueChange = { botName = it },
                            modifier = Modifier.fillMaxWidth(),
                            label = { Text("name") },
                            singleLine = true,
                            colors = fieldColors,
                        )
                        // Placeholder while name suggestions are being fetched.
                        if (suggestingNames) {
                            Text("…", style = PbType.mono(13), color = Pb.dim)
                        }
                        // Tapping a suggestion replaces the current name outright.
                        nameSuggestions.forEach { suggestion ->
                            TextButton(onClick = { botName = suggestion }) {
                                Text(suggestion, style = PbType.mono(13), color = c)
                            }
                        }
                    }
                }
                item {
                    Column(Modifier.fillMaxWidth()) {
                        Text("archetype", style = PbType.mono(11), color = Pb.dim)
                        // Read-only here; only the load effect changes archetype.
                        Text(archetype, style = PbType.mono(15), color = c)
                        Text("$tag · $color", style = PbType.mono(11), color = Pb.dim)
                    }
                }
                item {
                    // Free text; any value that parseColor rejects falls back to cyan for the
                    // screen tint.
                    OutlinedTextField(
                        value = color,
                        onValueChange = { color = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("color") },
                        singleLine = true,
                        colors = fieldColors,
                    )
                }
                item {
                    Column(Modifier.fillMaxWidth()) {
                        Text("body", style = PbType.mono(11), color = Pb.dim)
                        // Read-only; only the load effect changes it.
                        Text(bodyType, style = PbType.mono(15), color = c)
                    }
                }
                item {
                    Column(Modifier.fillMaxWidth()) {
                        OutlinedTextField(
                            value = bio,
                            onValueChange = { bio = it },
                            modifier = Modifier.fillMaxWidth(),
                            label = { Text("bio") },
                            colors = fieldColors,
                        )
                        if (generatingBio) {
                            Text("…", style = PbType.mono(13), color = Pb.dim)
                        }
                    }
                }
                item {
                    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                        Text("sass mode", style = PbType.mono(13), color = Pb.ice, modifier = Modifier.weight(1f))
                        Switch(checked = sassMode, onCheckedChange = { sassMode = it })
                    }
                }
                item {
                    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                        // The label follows the switch so the current visibility reads directly.
                        Text(
                            if (isPublic) "public" else "private",
                            style = PbType.mono(13),
                            color = c,
                            modifier = Modifier.weight(1f),
                        )
                        Switch(checked = isPublic, onCheckedChange = { isPublic = it })
                    }
                }
                item {
                    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                        Text("primary", style = PbType.mono(13), color = Pb.ice, modifier = Modifier.weight(1f))
                        Switch(checked = isPrimary, onCheckedChange = { isPrimary = it })
                    }
                }
                item {
                    OutlinedTextField(
                        value = tag,
                        onValueChange = { tag = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("tag") },
                        singleLine = true,
                        colors = fieldColors,
                    )
                }
                item {
                    Column(Modifier.fillMaxWidth()) {
                        OutlinedTextField(
                            value = customPrompt,
                            onValueChange = { customPrompt = it },
                            modifier = Modifier.fillMaxWidth(),
                            label = { Text("custom prompt") },
                            colors = fieldColors,
                        )
                        if (generatingPrompt) {
                            Text("…", style = PbType.mono(13), color = Pb.dim)
                        }
                    }
                }
                item {
                    OutlinedTextField(
                        value = rules,
                        onValueChange = { rules = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("rules") },
                        colors = fieldColors,
                    )
                }
                item {
                    OutlinedTextField(
                        value = friendRules,
                        onValueChange = { friendRules = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("friend rules") },
                        colors = fieldColors,
                    )
                }
                item {
                    Column(Modifier.fillMaxWidth()) {
                        TextButton(
                            enabled = !saving,
                            onClick = {
                                scope.launch {
                                    // saving is set at the start of the coroutine, so a second tap
                                    // is blocked through enabled = !saving only after
                                    // recomposition.
                                    saving = true
                                    error = null
                                    onDelete(loadedBotId)
                                    // Reset after the callback returns; an exception from the
                                    // callback skips this line and leaves the buttons disabled.
                                    saving = false
                                }
                            },
                        ) {
                            Text(if (creating) "create" else "save", style = PbType.mono(13), color = c)
                        }
                        // Cleared at the start of each action, so only the latest message shows.
                        error?.let {
                            Text(it, style = PbType.mono(12), color = MaterialTheme.colorScheme.error)
                        }
                    }
                }
                // delete and link: only for an existing bot
                if (!creating) {
                    item {
                        // A two-step delete: the first tap only reveals the confirmation row.
                        if (!showConfirmDelete) {
                            TextButton(enabled = !saving, onClick = { showConfirmDelete = true }) {
                                Text("delete", style = PbType.mono(13), color = MaterialTheme.colorScheme.error)
                            }
                        } else {
                            Column(Modifier.fillMaxWidth()) {
                                Text("delete $botName?", style = PbType.mono(13), color = c)
                                Row {
                                    TextButton(
                                        enabled = !saving,
                                        onClick = {
                                            scope.launch {
                                                saving = true
                                                error = null
                                                onRegenerate()
                                                saving = false
                                                // Navigates back only after the busy flag is
                                                // cleared, so the screen does not leave with it
                                                // still set.
                                                onBack()
                                            }
                                        },
                                    ) {
                                        Text("delete", style = PbType.mono(13), color = MaterialTheme.colorScheme.error)
                                    }
                                    // Cancel stays enabled while saving, so the confirmation can
                                    // always be dismissed.
                                    TextButton(onClick = { showConfirmDelete = false }) {
                                        Text("cancel", style = PbType.mono(13), color = Pb.dim)
                                    }
                                }
                            }
                        }
                    }
                    item {
                        Column(Modifier.fillMaxWidth()) {
                            Text("user $userId", style = PbType.mono(11), color = Pb.dim)
                            OutlinedTextField(
                                value = partykitHost,
                                onValueChange = { partykitHost = it },
                                modifier = Modifier.fillMaxWidth(),
                                label = { Text("host") },
                                singleLine = true,
                                colors = fieldColors,
                            )
                            // Shows progress for either a sync or a save/delete action.
                            if (syncing || saving) {
                                Text("…", style = PbType.mono(13), color = Pb.dim)
                            }
                            statusMessage?.let {
                                Text(it, style = PbType.mono(12), color = Pb.dim)
                            }
                        }
                    }
                }
            }
        }
    }
}
