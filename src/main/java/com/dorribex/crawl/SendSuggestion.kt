package com.dorribex.crawl

import androidx.compose.runtime.MutableState
import com.dorribex.net.PartyApi

/** Sends the suggestion — dismisses on success, otherwise shows a retry message. */
private suspend fun sendSuggestion(
    onDismiss: () -> Unit,
    venueState: MutableState<String>,
    noteState: MutableState<String>,
    sendingState: MutableState<Boolean>,
    msgState: MutableState<String>,
) {
    // Both fields are trimmed, so surrounding whitespace never reaches the server.
    val ok = PartyApi.suggestCrawl(venueState.value.trim(), noteState.value.trim())
    // Cleared before branching, so a failed send leaves the button usable for a retry.
    sendingState.value = false
    if (ok) onDismiss() else msgState.value = "couldn't send — try again"
}
