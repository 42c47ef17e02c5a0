/*
 * Sends the title and description edits for one memory to the remote API. It then clears the
 * editing state and reloads the bot's memories, whatever the edit's outcome.
 */
package com.dorribex.bots

import androidx.compose.runtime.MutableState
import com.dorribex.net.BotsApi

private class MemoryBankSaveAction(
    private val mem: BotsApi.Memory,
    private val title: MutableState<String>,
    private val description: MutableState<String>,
    private val editing: MutableState<BotsApi.Memory?>,
    private val loading: MutableState<Boolean>,
    private val botId: String,
    private val memories: MutableState<List<BotsApi.Memory>>,
) {
    suspend operator fun invoke() {
        // A failed edit is ignored; the dialog closes and the list reloads either way.
        runCatching {
            BotsApi.editMemory(
                mem.id,
                title.value,
                description.value,
            )
        }
        // Cleared before the reload starts, so editing is already null while the list loads.
        editing.value = null
        memoryBankScreenReload(loading, botId, memories)
    }
}
