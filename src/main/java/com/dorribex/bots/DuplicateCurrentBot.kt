/*
 * Fetches the current bot, asks BotsApi for a copy and passes the new id to onCreated. It then
 * reports either the copy's name or the error in saveMsg, and clears busy in both cases.
 */
package com.dorribex.bots

import androidx.compose.runtime.MutableState
import com.dorribex.net.BotsApi

internal suspend fun duplicateCurrentBot(
    onCreated: (String) -> Unit,
    currentId: MutableState<String>,
    saveMsg: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    val outcome = runCatching {
        // A null result throws with the message "not found". runCatching catches it, and that
        // message is shown.
        val original = checkNotNull(BotsApi.getBot(currentId.value)) { "not found" }
        val duplicate = BotsApi.duplicateBot(original)
        onCreated(duplicate.id)
        "duplicated → ${duplicate.botName}"
    }
    saveMsg.value = outcome.getOrElse { it.message ?: "duplicate failed" }
    busy.value = false
}
