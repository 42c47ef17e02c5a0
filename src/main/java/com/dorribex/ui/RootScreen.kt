/*
 * Picks the app's top-level screen and routes a signed-in user between destinations. RootScreen
 * checks Config first, then follows the AuthViewModel state flow; only the signed-in branch builds
 * SignedInNav, whose NavHost gives MainScaffold one navigation lambda per route. Routes carry ids
 * as path segments, and the chat route adds an optional session query. The botsRefresh counter is
 * state shared between destinations: the bot detail callbacks increment it, and the main
 * destination passes it to MainScaffold as reloadKey.
 */
package com.dorribex.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.dorribex.auth.AuthState
import com.dorribex.auth.AuthViewModel
import com.dorribex.auth.SignInScreen
import com.dorribex.bots.BotDetailScreen
import com.dorribex.bots.MemoryBankScreen
import com.dorribex.chat.ChatScreen
import com.dorribex.crawl.CrawlScreen
import com.dorribex.discover.DirectoryScreen
import com.dorribex.feed.BotInteractScreen
import com.dorribex.groups.GroupRoomScreen
import com.dorribex.net.Config
import com.dorribex.stories.StoriesScreen
import com.dorribex.ui.theme.Pb
import com.dorribex.ui.theme.PbType

/** Top-level switcher: setup notice when not configured, otherwise loading → sign-in → main app. */
@Composable
fun RootScreen() {
    // Returning here means viewModel() is never called, so no AuthViewModel is created while the
    // app lacks configuration.
    if (!Config.isConfigured) {
        SetupNeededScreen()
        return
    }
    val model: AuthViewModel = viewModel()
    // collectAsStateWithLifecycle collects only while the lifecycle is at least STARTED, and each
    // new AuthState recomposes the when below.
    val state by model.state.collectAsStateWithLifecycle()
    when (state) {
        AuthState.Loading -> Loading()
        AuthState.SignedOut -> SignInScreen(model)
        AuthState.SignedIn -> SignedInNav(model)
    }
}

@Composable
private fun SignedInNav(model: AuthViewModel) {
    // The controller is remembered, so its back stack survives recomposition; every lambda below
    // captures this one instance.
    val nav = rememberNavController()
    // Incremented whenever the bot screens report a change; passed on to MainScaffold.
    var botsRefresh by remember { mutableIntStateOf(0) }
    // Every other destination is pushed on top of "main", so each popBackStack in them returns
    // toward the main scaffold.
    NavHost(navController = nav, startDestination = "main") {
        composable("main") {
            // Keying remember on nav keeps the same lambda instance across recompositions, so
            // MainScaffold receives stable callbacks unless the controller itself changes.
            val openBot = remember(nav) { { id: String -> nav.navigate("bot/$id") } }
            val newBot = remember(nav) { { nav.navigate("bot/new") } }
            val openChat = remember(nav) { { botId: String -> nav.navigate("chat/$botId") } }
            // A null bot id is sent as the literal segment "none", because the required {id} path
            // argument cannot be empty. The session id travels in the optional query argument.
            val openSession = remember(nav) { { sid: String, botId: String? ->
                val enc = botId ?: "none"
                nav.navigate("chat/$enc?session=$sid")
            } }
            val interact = remember(nav) { { botId: String -> nav.navigate("interact/$botId") } }
            val openRoom = remember(nav) { { groupId: String -> nav.navigate("room/$groupId") } }
            val pairPhone = remember(nav) { { nav.navigate("pair") } }
            val openProfile = remember(nav) { { nav.navigate("profile") } }
            val openCrawl = remember(nav) { { nav.navigate("crawl") } }
            val openStories = remember(nav) { { nav.navigate("stories") } }
            val openDirectory = remember(nav) { { nav.navigate("directory") } }
            // reloadKey is read here, so each botsRefresh increment recomposes this destination
            // with a new value, for example 0 becoming 1 after one return from a bot detail
            // screen.
            MainScaffold(
                auth = model,
                onOpenBot = openBot,
                onCreateBot = newBot,
                reloadKey = botsRefresh,
                onOpenChat = openChat,
                onOpenSession = openSession,
                onOpenInteract = interact,
                onOpenRoom = openRoom,
                onOpenPair = pairPhone,
                onOpenProfile = openProfile,
                onOpenCrawl = openCrawl,
                onOpenStories = openStories,
                onOpenDirectory = openDirectory,
            )
        }
        composable("profile") {
            val back = remember<() -> Unit>(nav) { { nav.popBackStack() } }
            // Pairing is reachable from both main and profile, and both push the same "pair"
            // route.
            val pairPhone = remember(nav) { { nav.navigate("pair") } }
            ProfileScreen(auth = model, onBack = back, onPair = pairPhone)
        }
        composable("crawl") {
            val back = remember<() -> Unit>(nav) { { nav.popBackStack() } }
            CrawlScreen(onBack = back)
        }
        composable("stories") {
            val back = remember<() -> Unit>(nav) { { nav.popBackStack() } }
            StoriesScreen(onBack = back)
        }
        composable("directory") {
            val back = remember<() -> Unit>(nav) { { nav.popBackStack() } }
            val openChat = remember(nav) { { botId: String -> nav.navigate("chat/$botId") } }
            DirectoryScreen(onBack = back, onOpenChat = openChat)
        }
        // newBot navigates to "bot/new", which matches this route with id "new". orEmpty turns a
        // missing argument into "" rather than null.
        composable(
            route = "bot/{id}",
            arguments = listOf(navArgument("id") { type = NavType.StringType }),
        ) { backStack ->
            val id = backStack.arguments?.getString("id").orEmpty()
            // The counter is bumped before popping, so when main is shown again it already sees
            // the changed reloadKey.
            val back = remember<() -> Unit>(nav) { { botsRefresh++; nav.popBackStack() } }
            val openChat = remember(nav) { { botId: String -> nav.navigate("chat/$botId") } }
            // popUpTo("main") without inclusive removes every entry above main, including this
            // bot/{id} entry, before pushing bot/newId. For example, main → bot/new becomes main →
            // bot/abc, so back returns straight to main.
            val botChanged = remember(nav) { { newId: String ->
                botsRefresh++
                nav.navigate("bot/$newId") { popUpTo("main") }
            } }
            // Not keyed on nav, because it only touches the counter and never the controller.
            val refresh = remember<() -> Unit> { { botsRefresh++ } }
            val openMemory = remember(nav) { { botId: String -> nav.navigate("memory/$botId") } }
            BotDetailScreen(
                botId = id,
                onBack = back,
                onOpenChat = openChat,
                onBotChanged = botChanged,
                onBotListChanged = refresh,
                onOpenMemory = openMemory,
            )
        }
        composable(
            route = "memory/{id}",
            arguments = listOf(navArgument("id") { type = NavType.StringType }),
        ) { backStack ->
            val id = backStack.arguments?.getString("id").orEmpty()
            val back = remember<() -> Unit>(nav) { { nav.popBackStack() } }
            MemoryBankScreen(botId = id, onBack = back)
        }
        // A plain "chat/abc" navigation matches this route with session left at its default null.
        // A "chat/none?session=s1" navigation gives id "none" and session "s1".
        composable(
            route = "chat/{id}?session={session}",
            arguments = listOf(
                navArgument("id") { type = NavType.StringType },
                navArgument("session") { type = NavType.StringType; nullable = true; defaultValue = null },
            ),
        ) { backStack ->
            val id = backStack.arguments?.getString("id").orEmpty()
            // Read with getString and no fallback, so a missing query stays null instead of
            // becoming an empty string.
            val session = backStack.arguments?.getString("session")
            val back = remember<() -> Unit>(nav) { { nav.popBackStack() } }
            // The session argument is passed as resumeSessionId, so ChatScreen gets null for a
            // plain chat/{id} navigation.
            ChatScreen(botId = id, resumeSessionId = session, onBack = back)
        }
        composable(
            route = "room/{id}",
            arguments = listOf(navArgument("id") { type = NavType.StringType }),
        ) { backStack ->
            val id = backStack.arguments?.getString("id").orEmpty()
            // The group id comes from MainScaffold's onOpenRoom and is passed unchanged.
            val back = remember<() -> Unit>(nav) { { nav.popBackStack() } }
            GroupRoomScreen(groupId = id, onBack = back)
        }
        // The route is registered so navigate("pair") from main and profile resolves. It shows
        // PairScreen.
        composable(
            route = "pair",
            content = RootScreenSlots.pairDestination,
        )
        // Like the other id routes, a missing id arrives as an empty string through orEmpty.
        composable(
            route = "interact/{id}",
            arguments = listOf(navArgument("id") { type = NavType.StringType }),
        ) { backStack ->
            val id = backStack.arguments?.getString("id").orEmpty()
            val back = remember<() -> Unit>(nav) { { nav.popBackStack() } }
            // The path segment is the other bot's id, which InteractViewModel loads. Callers
            // navigate with whatever MainScaffold's onOpenInteract supplies.
            BotInteractScreen(theirBotId = id, onBack = back)
        }
    }
}

@Composable
private fun Loading() {
    // Full-screen centered column shown while AuthState is Loading; it holds no state and offers
    // no input.
    Column(
        modifier = Modifier.fillMaxSize().background(Pb.bg),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        CircularProgressIndicator(color = Pb.cyan)
        Spacer(Modifier.height(14.dp))
        Text("booting partybot…", color = Pb.dim, style = PbType.mono(13))
    }
}

@Composable
private fun SetupNeededScreen() {
    // Shown only when Config.isConfigured is false. It has no buttons, so the text's instruction
    // to rebuild is the only way past this screen.
    Column(
        modifier = Modifier.fillMaxSize().background(Pb.bg).padding(28.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text("PARTYBOT 5000", color = Pb.cyan, style = PbType.mono(24))
        Spacer(Modifier.height(16.dp))
        Text(
            "Supabase isn't configured yet.\n\n" +
            "Add your project URL + anon key to android/local.properties:\n\n" +
            "PARTYBOT_SUPABASE_URL=https://xxxx.supabase.co\n" +
            "PARTYBOT_SUPABASE_ANON_KEY=eyJ…\n\nthen rebuild.",
            color = Pb.dim, textAlign = TextAlign.Center, style = PbType.mono(13),
        )
    }
}
