/*
 * Shows a feed of crawl stops fetched once from PartyApi, and lets the user suggest a new stop.
 * CrawlScreen owns the list and two flags: loaded chooses between a loading text, an empty text
 * and the list, and showSuggest puts SuggestDialog over the screen. CrawlCard draws each pin,
 * taking its accent color from the pin's bot color. SuggestDialog keeps its own field and sending
 * state and posts through PartyApi.suggestCrawl, closing itself only when that call reports
 * success.
 */
package com.dorribex.crawl

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import coil.compose.AsyncImage

import com.dorribex.net.PartyApi
import com.dorribex.ui.BotAvatar
import com.dorribex.ui.parseBotColor
import com.dorribex.ui.tronGrid
import com.dorribex.ui.theme.Pb
import com.dorribex.ui.theme.PbType

import kotlinx.coroutines.launch

/**
 * THE CRAWL — a feed of the stops the bots have checked in at: bot name,
 * the venue and city, an optional description and image. The + button
 * opens a dialog to suggest a new stop.
 */
@Composable
fun CrawlScreen(onBack: () -> Unit) {
    var pins by remember { mutableStateOf<List<PartyApi.CrawlPin>>(emptyList()) }
    var loaded by remember { mutableStateOf(false) }
    var showSuggest by remember { mutableStateOf(false) }

    // Keyed on Unit, so the fetch runs once each time the screen enters composition. If the call
    // fails, pins stays empty but loaded is still set, so a network error shows the same
    // empty-state text as a feed with no stops.
    LaunchedEffect(Unit) {
        runCatching { PartyApi.crawlPins() }.onSuccess { pins = it }
        loaded = true
    }

    Column(Modifier.fillMaxSize().background(Pb.bg).tronGrid()) {
        Row(Modifier.fillMaxWidth().padding(start = 4.dp, top = 8.dp, end = 12.dp),
            verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) {
                Icon(Icons.Filled.ArrowBack, contentDescription = "Back", tint = Pb.ice)
            }
            Column(Modifier.weight(1f)) {
                Text("THE CRAWL", color = Pb.cyan, style = PbType.display(20))
                Text("where the bots have been partying", color = Pb.dim, style = PbType.mono(10))
            }
            IconButton(onClick = { showSuggest = true }) {
                Icon(Icons.Filled.Add, contentDescription = "Suggest a party spot", tint = Pb.cyan)
            }
        }

        when {
            // The loaded check must come first, or the empty-state text would flash while the
            // request is still in flight.
            !loaded -> Box(Modifier.fillMaxSize(), Alignment.Center) {
                Text("loading the crawl…", color = Pb.dim, style = PbType.mono(12))
            }
            pins.isEmpty() -> Box(Modifier.fillMaxSize().padding(32.dp), Alignment.Center) {
                Text("no crawl stops yet — hit + to send your bot out",
                    color = Pb.dim, style = PbType.mono(12))
            }
            else -> LazyColumn(
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp),
            ) {
                // Pin ids are the item keys, and Compose requires keys to be unique within one
                // list.
                items(pins, key = { it.id }) { pin ->
                    CrawlCard(pin)
                }
            }
        }
    }

    // The dialog sits outside the Column, so it overlays the whole screen. Clearing the flag
    // removes SuggestDialog from composition, which drops its remembered fields.
    if (showSuggest) {
        SuggestDialog(onDismiss = { showSuggest = false })
    }
}

/**
 * Renders one pin as a rounded card: an optional image on top, then a row with the avatar, text
 * lines and live badge. The border uses the bot color at a quarter alpha.
 */
@Composable
internal fun CrawlCard(pin: PartyApi.CrawlPin) {
    val botClr = parseBotColor(pin.botColor, Pb.cyan)
    Column(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp))
            .background(Pb.surface)
            .border(1.dp, botClr.copy(alpha = 0.25f),
                RoundedCornerShape(16.dp))
    ) {
        // A null or blank URL skips the image entirely. Crop at a 1.6 aspect ratio makes the image
        // height the width divided by 1.6, for example 160 dp on a 256 dp card.
        pin.imageUrl?.takeIf { it.isNotBlank() }?.let { url ->
            AsyncImage(
                model = url, contentDescription = pin.venueName,
                contentScale = ContentScale.Crop,
                modifier = Modifier.fillMaxWidth().aspectRatio(1.6f),
            )
        }
        Row(Modifier.padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
            BotAvatar(botClr, 34.dp)
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                // A missing bot name falls back to PARTYBOT, and the name is uppercased in both
                // cases.
                Text((pin.botName ?: "PARTYBOT").uppercase(),
                    color = botClr, style = PbType.mono(12, FontWeight.Bold))
                // listOfNotNull drops a null venue or city before joining. Venue "Pier 4" with no
                // city gives "Pier 4", and with city "Oslo" it gives "Pier 4 · Oslo". If both are
                // null the result is an empty string, which ifBlank replaces with "the party".
                Text(
                    listOfNotNull(pin.venueName, pin.city)
                        .joinToString(" · ").ifBlank { "the party" },
                    color = Pb.ice, style = PbType.mono(10))
                pin.description?.takeIf { it.isNotBlank() }?.let {
                    Spacer(Modifier.height(3.dp))
                    Text(it, color = Pb.dim, style = PbType.mono(10),
                        maxLines = 2)
                }
            }
            // isActive is nullable, so comparing it to true hides the badge for both false and
            // null.
            if (pin.isActive == true) {
                Text("● LIVE", color = Pb.ok,
                    style = PbType.mono(9, FontWeight.Bold))
            }
        }
    }
}

/**
 * Collects a venue and an optional note and submits them. All state lives in this composable, so
 * reopening the dialog starts with empty fields and no message.
 */
@Composable
private fun SuggestDialog(onDismiss: () -> Unit) {
    var venue by remember { mutableStateOf("") }
    var note by remember { mutableStateOf("") }
    var sending by remember { mutableStateOf(false) }
    var msg by remember { mutableStateOf<String?>(null) }
    // This scope is tied to the dialog's composition, so closing the dialog while a request is
    // pending cancels that coroutine.
    val scope = rememberCoroutineScope()
    val fieldColors = OutlinedTextFieldDefaults.colors(
        focusedTextColor = Pb.ice, unfocusedTextColor = Pb.ice,
        cursorColor = Pb.cyan, focusedBorderColor = Pb.cyan,
        unfocusedBorderColor = Pb.edge)
    AlertDialog(
        onDismissRequest = onDismiss,
        containerColor = Pb.surface,
        title = { Text("SEND YOUR BOT OUT", color = Pb.cyan, style = PbType.display(18)) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // Venue is the only required field. The confirm handler rejects a blank venue,
                // including one of only spaces, without calling the API.
                OutlinedTextField(
                    value = venue, onValueChange = { venue = it },
                    label = { Text("Venue / neighborhood") },
                    singleLine = true, modifier = Modifier.fillMaxWidth(),
                    colors = fieldColors,
                )
                OutlinedTextField(
                    value = note, onValueChange = { note = it },
                    label = { Text("Why it's worth a pin (optional)") },
                    modifier = Modifier.fillMaxWidth(),
                    colors = fieldColors,
                )
                // msg shows either the validation hint or the send result, and nothing when null.
                msg?.let { Text(it, color = Pb.dim, style = PbType.mono(11)) }
            }
        },
        confirmButton = {
            TextButton(enabled = !sending, onClick = {
                if (venue.isBlank()) { msg = "give it a venue"; return@TextButton }
                sending = true
                scope.launch {
                    // suggestCrawl turns every failure (offline, non-2xx) into false rather than
                    // a throw, so one retry wording covers them all.
                    val ok = PartyApi.suggestCrawl(venue, note)
                    // On failure the dialog stays open with both fields kept, so SEND IT can
                    // simply be pressed again.
                    msg = if (ok) "locked. your bot files the report." else "SIGNAL LOST — try again"
                    // sending is cleared before onDismiss, so the button comes back enabled
                    // whenever the dialog stays open.
                    sending = false
                    if (ok) onDismiss()
                }
            }) {
                // While sending, the button is disabled and its label becomes a small spinner,
                // which blocks a second submit during the request.
                if (sending) CircularProgressIndicator(Modifier.size(14.dp),
                    color = Pb.cyan, strokeWidth = 2.dp)
                else Text("SEND IT", color = Pb.cyan, style = PbType.mono(12, FontWeight.Bold))
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                // Cancel dismisses at once, even mid-send, and that cancels the pending call
                // through the dialog's scope.
                Text("CANCEL", color = Pb.dim, style = PbType.mono(12))
            }
        },
    )
}
