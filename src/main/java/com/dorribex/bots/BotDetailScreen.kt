/*
 * Shows a form that either creates a new bot or edits a stored one, with every field kept in state
 * holders remembered by this composable. In edit mode a LaunchedEffect fetches the bot through
 * BotsApi.getBot, copies its fields into those holders and then sets loaded so the list appears.
 * In create mode it fetches name suggestions instead. The list items and helper sections all read
 * and write the same holders, so the header, the accent color and the values passed to BotSaveItem
 * follow live edits. Duplicate and delete are launched here on the main dispatcher. They share
 * busy and saveMsg with the save item and report through the navigation callbacks.
 */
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
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Android's parseColor throws on text it cannot parse, and runCatching turns that into the
 * fallback. For example "#33CCFF" gives that color, while a half-typed "#3C" gives fallback.
 */
private fun hexColor(hex: String, fallback: Color): Color =
    runCatching { Color(AndroidColor.parseColor(hex)) }.getOrDefault(fallback)

// Bot detail: create or edit one bot, every editable field in a single list.
@Composable
fun BotDetailScreen(
    botId: String,
    onBack: () -> Unit,
    onOpenChat: (botId: String) -> Unit = {},
    onBotChanged: (botId: String) -> Unit = {},
    onBotListChanged: () -> Unit = {},
    onOpenMemory: (botId: String) -> Unit = {},
) {
    // blank or "new" botId = create mode; anything else is an existing bot to load
    val creating = botId.isBlank() || botId == "new"
    // Starts true in create mode because there is nothing to fetch. In edit mode it stays false,
    // showing the loading text, until the LaunchedEffect below finishes.
    var loaded by remember { mutableStateOf(creating) }
    // Empty in create mode; the identity, memory bank, delete and push items that read it only
    // appear for an existing bot.
    val currentId = remember { mutableStateOf(if (creating) "" else botId) }
    // Filled only from a fetched bot. It is passed to save and push, so in create mode those calls
    // get it unfilled.
    val userId = remember { mutableStateOf("") }
    // The range is inclusive, so the suffix is always four digits, for example PARTYBOT_4821.
    // Because of remember, it is drawn once and not on every recomposition.
    val botName = remember { mutableStateOf(if (creating) "PARTYBOT_${(1000..9999).random()}" else "") }
    // The archetype, tag and color start from the "sender" meta. In edit mode the load below
    // overwrites all three.
    val archetype = remember { mutableStateOf("sender") }
    val sassMode = remember { mutableStateOf(false) }
    val tag = remember { mutableStateOf(archetypeMeta("sender").tag) }
    val color = remember { mutableStateOf(archetypeMeta("sender").color) }
    val bodyType = remember { mutableStateOf("standard") }
    val bio = remember { mutableStateOf("") }
    val isPublic = remember { mutableStateOf(true) }
    val isPrimary = remember { mutableStateOf(false) }
    val customPrompt = remember { mutableStateOf("") }
    val rules = remember { mutableStateOf("") }
    val friendRules = remember { mutableStateOf("") }
    // Default host given to PushSection, which can edit it through the holder.
    val piHost = remember { mutableStateOf("partybot.local") }
    // Shared busy flag of save, duplicate and delete: while true their buttons are disabled.
    val busy = remember { mutableStateOf(false) }
    // One message slot written by save, duplicate and delete alike, so the latest result replaces
    // the previous one.
    val saveMsg = remember { mutableStateOf<String?>(null) }
    val pushLog = remember { mutableStateOf<String?>(null) }
    val pushInFlight = remember { mutableStateOf(false) }
    // Filled only by the create-mode branch of the LaunchedEffect. In edit mode it stays empty and
    // no suggestion buttons are drawn.
    var nameSuggestions by remember { mutableStateOf<List<String>>(emptyList()) }
    var suggestingNames by remember { mutableStateOf(false) }
    // Separate in-progress flags for BioSection and the persona field, so each can mark its own
    // generation without touching busy.
    val generatingBio = remember { mutableStateOf(false) }
    val generatingPersona = remember { mutableStateOf(false) }
    // Makes delete a two-step action: the first button only flips this, and the confirmation row
    // does the deleting.
    var showConfirmDelete by remember { mutableStateOf(false) }
    // Whether the last push succeeded; PushSection draws pushLog in ok or danger.
    val pushOk = remember { mutableStateOf(false) }
    // Coroutines launched from this scope are cancelled when the screen leaves composition.
    val scope = rememberCoroutineScope()

    // Recomputed on each recomposition from the raw color text, so typing in the color field
    // recolors the title, buttons and focused borders at once.
    val accent = hexColor(color.value, Pb.cyan)

    // load once per botId; create mode fetches name suggestions for the archetype instead
    LaunchedEffect(botId) {
        // Create mode has no bot to fetch, and loaded is already true there.
        if (creating) {
            // While true, a "…" line shows under the name field.
            suggestingNames = true
            // Suggestions are asked for the current archetype, which is "sender" at this point in
            // create mode.
            nameSuggestions = BotsApi.suggestNames(archetype.value)
            suggestingNames = false
            return@LaunchedEffect
        }
        // If getBot yields null, every holder keeps its default, and loaded is still set below, so
        // an empty form is shown.
        BotsApi.getBot(botId)?.let { b ->
            userId.value = b.userId
            botName.value = b.botName
            archetype.value = b.archetype
            sassMode.value = b.sassMode
            tag.value = b.tag
            color.value = b.color
            // Optional fields arrive nullable. They are mapped to "standard" or to empty text here
            // because the text fields need non-null strings.
            bodyType.value = b.bodyType ?: "standard"
            bio.value = b.bio ?: ""
            isPublic.value = b.isPublic
            isPrimary.value = b.isPrimary
            customPrompt.value = b.customPrompt ?: ""
            rules.value = b.rules ?: ""
            friendRules.value = b.friendRules ?: ""
        }
        // Reached after a fetch whether or not a bot came back, which ends the loading state.
        loaded = true
    }

    // Built from accent, so the focus border and cursor follow the current color text.
    val fieldColors = OutlinedTextFieldDefaults.colors(
        focusedTextColor = Pb.ice,
        unfocusedTextColor = Pb.ice,
        cursorColor = accent,
        focusedBorderColor = accent,
        unfocusedBorderColor = Pb.edge,
        focusedLabelColor = Pb.dim,
        unfocusedLabelColor = Pb.dim,
    )

    // A top bar sits above either the loading placeholder or the field list.
    Column(Modifier.fillMaxSize().background(Pb.bg)) {
        // top bar
        Row(
            Modifier.fillMaxWidth().padding(start = 4.dp, top = 8.dp, end = 16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconButton(onClick = onBack) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "back", tint = Pb.ice)
            }
            // The title shows the mode fixed at composition from botId and takes the accent color.
            Text(if (creating) "new bot" else "edit bot", style = PbType.mono(18, FontWeight.SemiBold), color = accent)
        }

        // Only edit mode can reach this branch, since create mode starts with loaded set to true.
        if (!loaded) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text("loading…", style = PbType.mono(13), color = Pb.dim)
            }
        } else {
            // Items are composed lazily, but all edited values live in the holders above. An item
            // that scrolls off screen and back therefore keeps its text.
            LazyColumn(
                contentPadding = PaddingValues(20.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // identity, chat, memory bank and duplicate: only for an existing bot
                if (!creating) {
                    item {
                        Column(Modifier.fillMaxWidth()) {
                            // Reads the name holder, so the header follows the name field as it is
                            // typed.
                            Text(botName.value, style = PbType.mono(16, FontWeight.SemiBold), color = accent)
                            Text(currentId.value, style = PbType.mono(11), color = Pb.dim)
                            ChatButtonItem(accent, onOpenChat, currentId, botName)
                        }
                    }
                    item {
                        Row {
                            // The id is read when the button is clicked, not when the item is
                            // composed.
                            TextButton(onClick = { onOpenMemory(currentId.value) }) { MemoryBankLabel(accent) }
                            // The duplicate opens in place of this screen through onBotChanged.
                            TextButton(enabled = !busy.value, onClick = {
                                busy.value = true
                                scope.launch(Dispatchers.Main) { duplicateCurrentBot(onBotChanged, currentId, saveMsg, busy) }
                            }) { BotDuplicateLabel(accent) }
                        }
                    }
                }
                item {
                    Column(Modifier.fillMaxWidth()) {
                        // Writes straight into botName, which the header, the delete prompt and
                        // the save item all read.
                        OutlinedTextField(
                            value = botName.value,
                            onValueChange = { botName.value = it },
                            modifier = Modifier.fillMaxWidth(),
                            label = { Text("name") },
                            singleLine = true,
                            colors = fieldColors,
                        )
                        // Visible only while the create-mode suggestion request is running.
                        if (suggestingNames) {
                            Text("…", style = PbType.mono(13), color = Pb.dim)
                        }
                        // Each suggestion is a button that replaces the whole name with that text.
                        nameSuggestions.forEach { suggestion ->
                            TextButton(onClick = { botName.value = suggestion }) {
                                Text(suggestion, style = PbType.mono(13), color = accent)
                            }
                        }
                    }
                }
                item {
                    Column(Modifier.fillMaxWidth()) {
                        Text("archetype", style = PbType.mono(11), color = Pb.dim)
                        // The label is looked up from the archetype meta on every recomposition,
                        // so it changes after the load replaces archetype.
                        Text(archetypeMeta(archetype.value).label, style = PbType.mono(15), color = accent)
                        // Shows the raw tag and color text, including a color string that hexColor
                        // could not parse.
                        Text("${tag.value} · ${color.value}", style = PbType.mono(11), color = Pb.dim)
                    }
                }
                item {
                    // Free text with no validation here; only hexColor's fallback protects the
                    // accent from bad input.
                    OutlinedTextField(
                        value = color.value,
                        onValueChange = { color.value = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("color") },
                        singleLine = true,
                        colors = fieldColors,
                    )
                }
                // Each section gets the holders themselves, not copies, so its edits flow into the
                // save item without callbacks.
                item { BodyChassisItem(accent, bodyType) }
                item { BioSection(fieldColors, scope, bio, generatingBio, botName, archetype, accent) }
                item { SassModeItem(sassMode) }
                item { PublicToggleItem(accent, isPublic) }
                item { PrimaryBotItem(isPrimary) }
                item { TagFieldItem(fieldColors, tag) }
                // Like the two calls below it, this call returns a function that is then applied
                // to the item's scope through this. It also receives bio along with the name and
                // archetype.
                item { BotDetailScreenPersonaField(fieldColors, scope, customPrompt, generatingPersona, botName, archetype, bio, accent)(this) }
                item { BotDetailScreenRulesField(fieldColors, rules)(this) }
                item { BotDetailScreenFriendRulesField(fieldColors, friendRules)(this) }
                // A create hands the new id to onBotChanged; the message shows below the button.
                item {
                    // Gets the create flag and every field holder, plus currentId and userId, so
                    // it can build the request for either mode from the live values.
                    BotSaveItem(accent, scope, creating, onBotChanged, busy, saveMsg, archetype, botName, tag, color, sassMode,
                        bio, isPublic, bodyType, customPrompt, rules, friendRules, currentId, userId, isPrimary)
                }
                // delete and push: only for an existing bot
                if (!creating) {
                    item {
                        // Switches between the plain delete button and the confirmation row.
                        if (!showConfirmDelete) {
                            // Disabled while busy, so a confirmation cannot be opened during a
                            // save or duplicate.
                            TextButton(enabled = !busy.value, onClick = { showConfirmDelete = true }) {
                                Text("delete", style = PbType.mono(13), color = MaterialTheme.colorScheme.error)
                            }
                        } else {
                            Column(Modifier.fillMaxWidth()) {
                                // The prompt names the bot by its current, possibly unsaved, name
                                // text.
                                Text("delete ${botName.value}?", style = PbType.mono(13), color = accent)
                                Row {
                                    // busy is set in the click handler before the coroutine
                                    // starts. The next recomposition then disables this button
                                    // along with save and duplicate.
                                    TextButton(
                                        enabled = !busy.value,
                                        onClick = {
                                            busy.value = true
                                            // On success the list is refreshed and the screen left.
                                            scope.launch(Dispatchers.Main) { deleteCurrentBot(currentId, onBotListChanged, onBack, saveMsg, busy) }
                                        },
                                    ) {
                                        Text("delete", style = PbType.mono(13), color = MaterialTheme.colorScheme.error)
                                    }
                                    // Cancel stays enabled while busy, so the confirmation can
                                    // always be dismissed.
                                    TextButton(onClick = { showConfirmDelete = false }) {
                                        Text("cancel", style = PbType.mono(13), color = Pb.dim)
                                    }
                                }
                            }
                        }
                    }
                    // Push gets its own pushInFlight flag instead of busy, so a push does not
                    // disable save, duplicate or delete.
                    item { PushSection(fieldColors, scope, piHost, pushInFlight, pushLog, pushOk, currentId, userId) }
                }
            }
        }
    }
}
