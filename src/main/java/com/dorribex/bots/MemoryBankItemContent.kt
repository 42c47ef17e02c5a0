/*
 * Renders one memory from a lazy list as a MemoryCard with two actions. Edit stores the memory in
 * the editing state. Delete calls the remote delete and then reloads the bot's memories. Both
 * callbacks are remembered, so recompositions of the same memory reuse the same lambdas.
 */
package com.dorribex.bots

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import com.dorribex.net.BotsApi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class MemoryBankItemContent(
    private val items: List<BotsApi.Memory>,
    private val accent: Color,
    private val scope: CoroutineScope,
    private val botId: String,
    private val editing: MutableState<BotsApi.Memory?>,
    private val loading: MutableState<Boolean>,
    private val memories: MutableState<List<BotsApi.Memory>>,
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        val mem = items[index]
        val onEdit: () -> Unit = remember(mem) {
            { editing.value = mem }
        }
        // Also keyed on scope and botId, so a new scope or bot gives a fresh callback rather than
        // one holding stale values.
        val onDelete: () -> Unit = remember(scope, mem, botId) {
            {
                scope.launch {
                    // A failed delete is ignored; the list reloads either way.
                    runCatching { BotsApi.deleteMemory(mem.id) }
                    memoryBankScreenReload(loading, botId, memories)
                }
            }
        }
        MemoryCard(mem, accent, onEdit, onDelete)
    }
}
