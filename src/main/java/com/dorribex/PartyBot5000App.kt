package com.dorribex

import androidx.compose.runtime.Composable
import com.dorribex.ui.RootScreen
import com.dorribex.ui.theme.PartyBotTheme

/** The app's root composable: the neon theme around the root navigation. */
@Composable
fun PartyBot5000App() {
    // RootScreen, and every screen it shows, is composed inside PartyBotTheme.
    PartyBotTheme { RootScreen() }
}
