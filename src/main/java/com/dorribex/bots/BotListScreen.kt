/*
 * Lists the signed-in user's bots in a Compose screen, with a header, a pairing line, back and
 * sign-out buttons, and a button to start a new bot. BotListScreen keeps three pieces of
 * remembered state (the bot list, a loading flag and an error message), which a LaunchedEffect
 * fills from BotsApi.myBots. The body then picks one view from that state: a loading note, the
 * error, an empty-list hint, or a lazy list of BotRow items. Center lays out the three text-only
 * views, and tapping a row hands the bot's id to the caller through onOpenBot.
 */
package com.dorribex.bots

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
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Logout
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.dorribex.auth.AuthViewModel
import com.dorribex.crypto.OwnerKeyStore
import com.dorribex.model.Bot
import com.dorribex.net.BotsApi
import com.dorribex.ui.BotAvatar
import com.dorribex.ui.tronGrid
import com.dorribex.ui.theme.Pb
import com.dorribex.ui.theme.PbType

/**
 * Shows the user's bots, the owner-key pairing status and a button to
 * design a new bot. The list is reloaded whenever [refreshKey] changes.
 */
@Composable
fun BotListScreen(
    modifier: Modifier = Modifier,
    auth: AuthViewModel,
    refreshKey: Int = 0,
    onOpenBot: (String) -> Unit,
    onNewBot: () -> Unit = {},
    onBack: () -> Unit = {},
) {
    // These three values survive recomposition but start fresh each time the screen leaves and
    // re-enters composition, so loading begins true and the first fetch always shows the loading
    // text.
    var bots by remember { mutableStateOf<List<Bot>>(emptyList()) }
    var loading by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf<String?>(null) }

    // Keyed on refreshKey, so bumping it from the caller restarts this block and refetches.
    // loading is not reset here, so a reload keeps the spinner off; a fetch that succeeds clears
    // the error of an earlier one.
    LaunchedEffect(refreshKey) {
        // A failed fetch leaves the previous list in place and only sets the error; the null
        // fallback keeps a message-less exception from showing an empty message.
        try { bots = BotsApi.myBots(); error = null }
        catch (e: Exception) { error = e.message ?: "couldn't load bots" }
        finally { loading = false }
    }

    Column(
        modifier = modifier.fillMaxSize().background(Pb.bg).tronGrid(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(Modifier.fillMaxWidth().padding(start = 20.dp, top = 16.dp, end = 8.dp),
            verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text("YOUR BOTS", color = Pb.cyan, style = PbType.display(24))
                // The pairing check is called twice, once for the wording and once for the colour,
                // so both always agree within one composition.
                Text(
                    if (OwnerKeyStore.isPaired()) "owner key paired ✓" else "not paired — go to pair tab",
                    color = if (OwnerKeyStore.isPaired()) Pb.ok else Pb.amber,
                    style = PbType.mono(11),
                )
            }
            IconButton(onClick = onBack) { Icon(Icons.Default.ArrowBack, "back", tint = Pb.ice) }
            // Sign-out is delegated to the view model; this screen does no navigation of its own
            // here.
            IconButton(onClick = { auth.signOut() }) { Icon(Icons.Default.Logout, "sign out", tint = Pb.dim) }
        }
        Button(onClick = onNewBot, modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
            colors = ButtonDefaults.buttonColors(containerColor = Pb.cyan, contentColor = Pb.bg)) {
            Icon(Icons.Default.Add, null)
            Spacer(Modifier.width(8.dp))
            Text("DESIGN A NEW BOT", style = PbType.mono(13, FontWeight.Bold))
        }

        when {
            // The branch order matters: loading wins over an error, and an error wins over an
            // empty list, so a failed first fetch shows its message rather than the "No bots yet"
            // hint.
            loading -> Center("loading…")
            // The !! is needed because a delegated var can't be smart-cast after the null check.
            error != null -> Center(error!!)
            bots.isEmpty() -> Center("No bots yet — tap DESIGN A NEW BOT to make one.")
            else -> LazyColumn(
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // Using the id as the item key keeps each row's state tied to its bot across
                // reloads; ids must be distinct, since LazyColumn rejects duplicate keys.
                items(bots, key = { it.id }) { bot ->
                    BotRow(bot) { onOpenBot(bot.id) }
                }
            }
        }
    }
}

/**
 * Draws one tappable card for a bot: an avatar in the bot's accent colour, a star for the primary
 * bot, its name, and a line of tags.
 */
@Composable
internal fun BotRow(bot: Bot, onClick: () -> Unit) {
    // Fall back to cyan when the stored colour string can't be parsed.
    val accent = runCatching { Color(android.graphics.Color.parseColor(bot.color)) }.getOrDefault(Pb.cyan)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(Pb.surface)
            .border(1.dp, Pb.edge, RoundedCornerShape(14.dp))
            .clickable(onClick = onClick)
            .padding(16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        BotAvatar(accent, size = 40.dp)
        Spacer(Modifier.width(14.dp))
        Column(Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                if (bot.isPrimary) {
                    Text("★", color = Pb.amber, style = PbType.mono(14, FontWeight.Bold))
                    Spacer(Modifier.width(6.dp))
                }
                Text(bot.botName, color = Pb.ice, style = PbType.mono(16, FontWeight.SemiBold))
            }
            // Built by plain concatenation, so with archetype "guide", sass on, not public and not
            // canonical the line reads "guide · sass · private"; exactly one of public or private
            // always appears.
            val tags = bot.archetype +
                (if (bot.sassMode) " · sass" else "") +
                (if (bot.isPublic) " · public" else " · private") +
                (if (bot.isOwnerCanonical) " · canonical" else "")
            Text(tags, color = Pb.dim, style = PbType.mono(12))
        }
    }
}

/**
 * Fills the remaining space and centres a dim, centre-aligned message, with 32dp of padding so
 * long error text wraps away from the edges.
 */
@Composable
private fun Center(s: String) {
    Box(Modifier.fillMaxSize().padding(32.dp), contentAlignment = Alignment.Center) {
        Text(s, color = Pb.dim, style = PbType.mono(13), textAlign = TextAlign.Center)
    }
}
