package com.dorribex.chat

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.dorribex.model.Bot
import com.dorribex.net.BotsApi
import com.dorribex.net.ChatApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Conversation state: session bootstrap, transcript persistence and
 * streamed replies.
 */
class ChatViewModel : ViewModel() {

    private val _turns = MutableStateFlow<List<ChatTurn>>(emptyList())
    val turns: StateFlow<List<ChatTurn>> = _turns

    private val _busy = MutableStateFlow(false)
    val busy: StateFlow<Boolean> = _busy

    private val _bot = MutableStateFlow<Bot?>(null)
    val bot: StateFlow<Bot?> = _bot

    private var sessionId: String? = null
    private var callsign: String = "OPERATOR"

    fun load(botId: String, resumeSessionId: String?) {
        viewModelScope.launch {
            if (botId != "none") {
                runCatching { BotsApi.getBot(botId) }.onSuccess { _bot.value = it }
                    .onFailure { _turns.value = _turns.value + ChatTurn("error", "⚠ ${it.message ?: "network error"}") }
            }
            runCatching { ChatApi.callsign() }.onSuccess { callsign = it }

            val resumed = resumeSessionId
                ?: if (botId == "none") null
                else runCatching { ChatApi.latestSession(botId)?.id }.getOrNull()
            // Resume only if nothing has been sent yet, so a send whose session is created, or still
            // being created, is not overwritten.
            if (resumed != null && sessionId == null && _turns.value.none { it.role == "user" }) {
                sessionId = resumed
                runCatching { ChatApi.messages(resumed) }.onSuccess { msgs ->
                    // Turns sent while the transcript loads stay after it.
                    _turns.value = msgs.map { ChatTurn(it.role, it.content) } + _turns.value
                }
            }
        }
    }

    fun send(message: String) {
        val bot = _bot.value ?: return
        // Blank input and sends while a reply is in flight are dropped.
        if (message.isBlank() || _busy.value) return
        // History is built before the placeholder turns are appended, so the empty assistant turn
        // is never sent; nor are the warnings of failed replies.
        val history = _turns.value.filter { it.role != "error" }.map { it.role to it.text } + ("user" to message.trim())
        // The empty assistant turn is the target that streamed pieces append to.
        _turns.value = _turns.value + ChatTurn("user", message.trim()) + ChatTurn("assistant", "")
        _busy.value = true
        viewModelScope.launch {
            var failed = false
            val reply = withContext(Dispatchers.IO) {
                try {
                    // A session is created lazily on the first send and reused after that.
                    val id = sessionId ?: ChatApi.createSession(bot).also { sessionId = it }
                    ChatApi.saveMessage(id, "user", message.trim())
                    val r = ChatApi.chat(bot, callsign, history) { piece ->
                        updateAssistant { it.copy(text = it.text + piece) }
                    }
                    ChatApi.saveMessage(id, "assistant", r.text)
                    r
                } catch (e: Throwable) {
                    // Any failure, including during streaming, replaces the partial reply with a
                    // warning turn; nothing is saved or sent for it.
                    failed = true
                    ChatApi.ChatReply("⚠ ${e.message ?: "network error"}", null)
                }
            }
            // The final text overwrites the streamed text, so both end up the same on success.
            updateAssistant { it.copy(role = if (failed) "error" else it.role, text = reply.text, memorySaved = reply.memorySaved) }
            _busy.value = false
        }
    }

    private fun updateAssistant(transform: (ChatTurn) -> ChatTurn) {
        val list = _turns.value.toMutableList()
        // Edits the last assistant turn, which is the placeholder added by send.
        val idx = list.indexOfLast { it.role == "assistant" }
        if (idx >= 0) { list[idx] = transform(list[idx]); _turns.value = list }
    }
}
