/*
 * Builds the signed-in main screen. MainScaffold keeps the selected tab index and swaps the
 * scaffold body among five tab screens, handing each the padded modifier and only the callbacks it
 * uses. BotPickScreen is the chat tab body: it fetches the user's bots in an effect keyed on
 * reloadKey and shows a loading line, an empty state with a create button, or a lazy list of
 * BotRow entries below three hub tiles. HubTile and navColors are the styling helpers for those
 * tiles and the bottom bar. Navigation itself is left to the caller; this code only decides which
 * callback to invoke.
 */
package com.dorribex.ui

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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Chat
import androidx.compose.material.icons.filled.Groups
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Memory
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Public
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemColors
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.dorribex.auth.AuthViewModel
import com.dorribex.bots.BotListScreen
import com.dorribex.bots.BotRow
import com.dorribex.feed.PartyFeedScreen
import com.dorribex.groups.GroupsScreen
import com.dorribex.history.HistoryScreen
import com.dorribex.model.Bot
import com.dorribex.net.BotsApi
import com.dorribex.ui.theme.Pb
import com.dorribex.ui.theme.PbType

/**
 * Signed-in shell: app bar (logo, wordmark, profile button) and a bottom nav
 * with chat, groups, feed, history and bots tabs. `reloadKey` is passed to
 * the bot lists so they re-fetch when it changes.
 */
@Composable
fun MainScaffold(
    auth: AuthViewModel,
    onOpenBot: (String) -> Unit,
    onCreateBot: () -> Unit = {},
    reloadKey: Int = 0,
    onOpenChat: (String) -> Unit = {},
    onOpenSession: (sessionId: String, botId: String?) -> Unit = { _, _ -> },
    onOpenInteract: (String) -> Unit = {},
    onOpenRoom: (String) -> Unit = {},
    onOpenPair: () -> Unit = {},
    onOpenProfile: () -> Unit = {},
    onOpenCrawl: () -> Unit = {},
    onOpenStories: () -> Unit = {},
    onOpenDirectory: () -> Unit = {},
) {
    // rememberSaveable keeps the tab index across configuration changes and saved-state restore,
    // since an Int is saveable; it starts at 0, the chat tab.
    var selected by rememberSaveable { mutableIntStateOf(0) }
    // Each Triple is label, icon and the index that the nav item compares with `selected`; these
    // indices must stay in step with the branches of the `when` below. The list is rebuilt on
    // every recomposition.
    val tabs = listOf(
        Triple("CHAT", Icons.AutoMirrored.Filled.Chat, 0),
        Triple("GROUPS", Icons.Filled.Groups, 1),
        Triple("FEED", Icons.Filled.Public, 2),
        Triple("HISTORY", Icons.Filled.History, 3),
        Triple("BOTS", Icons.Filled.Memory, 4),
    )
    Scaffold(
        topBar = {
            Box {
                // The row and the divider share a Box so the divider can align to the box's bottom
                // edge, overlaying the row's bottom padding instead of adding height.
                Row(
                    Modifier
                        .fillMaxWidth()
                        .background(Pb.bg)
                        .padding(start = 18.dp, top = 14.dp, end = 18.dp, bottom = 12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    PbLogo(size = 26.dp, color = Pb.cyan)
                    Spacer(Modifier.width(10.dp))
                    PbWordmark(sizeSp = 17, color = Pb.cyan)
                    // The weighted spacer takes all leftover width, which pushes the profile
                    // button to the trailing edge.
                    Spacer(Modifier.weight(1f))
                    IconButton(onClick = onOpenProfile) {
                        Icon(Icons.Default.Person, contentDescription = "profile", tint = Pb.cyan)
                    }
                }
                HorizontalDivider(
                    modifier = Modifier.align(Alignment.BottomCenter),
                    color = Pb.cyan.copy(alpha = 0.25f),
                )
            }
        },
        bottomBar = {
            NavigationBar(containerColor = Pb.surface, tonalElevation = 0.dp) {
                // Destructures each Triple; a click only writes the index, and the resulting
                // recomposition swaps the body.
                tabs.forEach { (label, icon, i) ->
                    NavigationBarItem(
                        selected = selected == i, onClick = { selected = i },
                        icon = { Icon(icon, label) }, label = { Text(label) },
                        colors = navColors(),
                    )
                }
            }
        },
        containerColor = Pb.bg,
    ) { inner ->
        val m = Modifier.padding(inner)
        // Any value other than 0 to 3 falls to else, so index 4 and any unexpected restored value
        // both show the bots list; each screen receives `m` so its content is inset by the
        // scaffold's bar padding.
        when (selected) {
            // The chat tab's pick callback is onOpenChat, while the bots tab gets onOpenBot, so
            // picking a bot here opens a chat with it.
            0 -> BotPickScreen(m, reloadKey, onOpenChat, onCreateBot, onOpenCrawl, onOpenStories, onOpenDirectory)
            1 -> GroupsScreen(m, onOpenRoom)
            2 -> PartyFeedScreen(m, onOpenInteract)
            3 -> HistoryScreen(m, onOpenSession)
            else -> BotListScreen(m, auth, reloadKey, onOpenBot, onCreateBot, onOpenPair)
        }
    }
}

/**
 * Chat tab bot picker: hub tiles plus the user's bots from `BotsApi.myBots()`,
 * re-fetched when `reloadKey` changes. Picking a bot calls `onPick`.
 */
@Composable
fun BotPickScreen(
    modifier: Modifier = Modifier,
    reloadKey: Int = 0,
    onPick: (String) -> Unit,
    onCreateBot: () -> Unit = {},
    onOpenCrawl: () -> Unit = {},
    onOpenStories: () -> Unit = {},
    onOpenDirectory: () -> Unit = {},
) {
    // Both states use plain remember, so they reset whenever this screen leaves composition, for
    // example on a tab switch, and the list is fetched again when the chat tab returns.
    val bots = remember { mutableStateOf<List<Bot>>(emptyList()) }
    val loaded = remember { mutableStateOf(false) }
    // Keyed on reloadKey: the fetch runs on first composition and again each time the caller
    // changes the key, with a key change cancelling the fetch still running.
    LaunchedEffect(reloadKey) {
        // On failure the previous list is kept and the error is dropped; loaded is set either way,
        // so a failed first load shows the empty state rather than loading forever.
        runCatching { BotsApi.myBots() }.onSuccess { bots.value = it }
        loaded.value = true
    }
    // The screen is one column: header text, the hub tile row, then one of three bodies chosen by
    // the `when` below.
    Column(modifier.fillMaxSize().tronGrid()) {
        Column(Modifier.padding(start = 20.dp, top = 18.dp, end = 20.dp, bottom = 8.dp)) {
            Text(
                "YOUR ROBOTS · YOUR PARTY · LIVE",
                color = Pb.cyan.copy(alpha = 0.75f),
                style = PbType.mono(10, FontWeight.Bold),
            )
            Spacer(Modifier.height(2.dp))
            Text("PICK A BOT TO TALK TO", color = Pb.ice, style = PbType.display(20))
        }
        // Hub tiles: crawl, stories, directory
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Each tile has weight 1, so the three tiles split the row width equally after the
            // 10dp gaps.
            HubTile("THE CRAWL", Pb.cyan, Modifier.weight(1f), onOpenCrawl)
            HubTile("STORIES", Pb.magenta, Modifier.weight(1f), onOpenStories)
            HubTile("DIRECTORY", Pb.ok, Modifier.weight(1f), onOpenDirectory)
        }
        when {
            // The hub tiles stay visible in all three states; only the area below them changes.
            !loaded.value -> Text(
                "loading…", Modifier.padding(horizontal = 20.dp), color = Pb.dim, style = PbType.mono(12),
            )
            // Reached only once loaded is true with an empty list, which covers both a user with
            // no bots and a first fetch that failed.
            bots.value.isEmpty() -> Column(
                Modifier.fillMaxSize().padding(40.dp),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                PbLogo(size = 80.dp, color = Pb.cyan)
                Spacer(Modifier.height(16.dp))
                Text("no robots yet", color = Pb.dim, style = PbType.mono(12))
                Spacer(Modifier.height(12.dp))
                // Colors are given positionally as container then content, so the button is cyan
                // with text in the background color.
                Button(
                    onClick = onCreateBot,
                    colors = ButtonDefaults.buttonColors(Pb.cyan, Pb.bg),
                ) { Text("CREATE YOUR FIRST BOT", style = PbType.mono(11, FontWeight.Bold)) }
            }
            else -> LazyColumn(
                contentPadding = PaddingValues(horizontal = 16.dp, vertical = 6.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // Items are produced by index and read from bots.value at render time, with no
                // key, so item identity follows position rather than bot id.
                items(bots.value.size) { idx ->
                    val b = bots.value[idx]
                    // Only the bot's id is passed on; BotRow receives the whole Bot for display.
                    BotRow(b) { onPick(b.id) }
                }
            }
        }
    }
}

/** Hub tile: tinted rounded card with a centered label. */
@Composable
private fun HubTile(label: String, color: Color, modifier: Modifier = Modifier, onClick: () -> Unit) {
    // Modifier order matters: the tint and border are drawn on the 64dp rounded shape, clickable
    // covers the whole tile, and padding placed after clickable only insets the label, so the tap
    // area includes it.
    Box(
        modifier.height(64.dp)
            .background(color.copy(alpha = 0.10f), RoundedCornerShape(14.dp))
            .border(1.dp, color.copy(alpha = 0.40f), RoundedCornerShape(14.dp))
            .clickable(onClick = onClick).padding(10.dp),
        contentAlignment = Alignment.Center,
    ) {
        // Label and border share the tile's color, at full strength for the text, 40% alpha for
        // the border and 10% for the fill.
        Text(
            label, color = color, textAlign = TextAlign.Center,
            style = PbType.mono(11, FontWeight.Bold),
        )
    }
}

/**
 * Selected items get cyan icon and text over a surfaceHi indicator, unselected ones the dim color;
 * the colors object is built anew for every item on each recomposition.
 */
@Composable
private fun navColors(): NavigationBarItemColors = NavigationBarItemDefaults.colors(
    selectedIconColor = Pb.cyan, selectedTextColor = Pb.cyan,
    indicatorColor = Pb.surfaceHi,
    unselectedIconColor = Pb.dim, unselectedTextColor = Pb.dim,
)
