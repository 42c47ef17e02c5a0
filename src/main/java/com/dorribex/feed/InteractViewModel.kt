/*
 * Drives a chat between two bots. load resolves both bots, then send appends the user's line, asks
 * ChatApi for a reply on the IO dispatcher and saves the transcript. Flows expose the bots, the
 * turns and a busy flag. send does nothing until load has set both bots.
 */
package com.dorribex.feed

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.dorribex.model.Bot
import com.dorribex.net.BotsApi
import com.dorribex.net.ChatApi
import com.dorribex.net.Supabase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Holds one chat between the user's bot and another bot; turns are role-to-text pairs in send
 * order, "error" turns being warnings that are shown but never sent or saved.
 */
class InteractViewModel : ViewModel() {
    private val _myBot = MutableStateFlow<Bot?>(null)
    val myBot: StateFlow<Bot?> = _myBot
    private val _theirBot = MutableStateFlow<Bot?>(null)
    val theirBot: StateFlow<Bot?> = _theirBot
    private val _turns = MutableStateFlow<List<Pair<String, String>>>(emptyList())
    val turns: StateFlow<List<Pair<String, String>>> = _turns
    private val _busy = MutableStateFlow(false)
    val busy: StateFlow<Boolean> = _busy
    /**
     * Starts null and takes each successful save's result, so later saves pass that id; a failed
     * save keeps the previous id.
     */
    private var interactionId: String? = null

    fun load(theirBotId: String) {
        viewModelScope.launch {
            runCatching {
                val mine = BotsApi.myBots()
                // Prefers the bot marked primary and falls back to the first; an empty list leaves
                // myBot null, which makes send a no-op.
                _myBot.value = mine.firstOrNull { it.isPrimary } ?: mine.firstOrNull()
                // touch the Supabase client before fetching the other bot
                _theirBot.value = withContext(Dispatchers.IO) { Supabase.client; BotsApi.getBot(theirBotId) }
            }.onFailure { _turns.value = _turns.value + ("error" to "⚠ ${it.message ?: "network error"}") }
        }
    }

    fun send(message: String) {
        val mine = _myBot.value ?: return; val theirs = _theirBot.value ?: return
        // The busy check rejects a second send while a reply is pending.
        if (message.isBlank() || _busy.value) return
        _turns.value = _turns.value + ("user" to message.trim()); _busy.value = true
        viewModelScope.launch {
            val reply = withContext(Dispatchers.IO) {
                runCatching {
                    // Reads turns after the user line was appended, so that line is the last
                    // history entry; error warnings are dropped.
                    val history = _turns.value.filter { it.first != "error" }
                    val text = ChatApi.botInteract(mine, theirs, history)
                    interactionId = runCatching { ChatApi.saveInteraction(interactionId, mine, theirs, history + ("assistant" to text)) }.getOrNull() ?: interactionId
                    "assistant" to text
                }.getOrElse { "error" to "⚠ ${it.message ?: "network error"}" }
            }
            _turns.value = _turns.value + reply; _busy.value = false
        }
    }
}
