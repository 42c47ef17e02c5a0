/*
 * Backs a group chat room: enter loads the group, the user's bot and callsign, joins, then polls
 * messages every three seconds. Every poll merges fetched messages by id into the messages flow,
 * so repeated fetches add no duplicates. send posts as the user or the bot, records failures in
 * sendError, and after a successful user post asks once for a bot reply while botTyping is true.
 * Call enter before send, since both rely on the group id it stores.
 */
package com.dorribex.groups

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.dorribex.model.Bot
import com.dorribex.net.BotsApi
import com.dorribex.net.ChatApi
import com.dorribex.net.GroupsApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Live room: polls the group's messages and lets the user post
 * as themself or as their bot. The bot replies only to user messages, so
 * bots don't answer each other in a loop.
 */
class RoomViewModel : ViewModel() {
    private val _messages = MutableStateFlow<List<GroupsApi.GroupMessage>>(emptyList())
    val messages: StateFlow<List<GroupsApi.GroupMessage>> = _messages
    private val _group = MutableStateFlow<GroupsApi.PartyGroup?>(null)
    val group: StateFlow<GroupsApi.PartyGroup?> = _group
    private val _myBot = MutableStateFlow<Bot?>(null)
    val myBot: StateFlow<Bot?> = _myBot
    private val _callsign = MutableStateFlow("OPERATOR")
    val callsign: StateFlow<String> = _callsign
    private val _botTyping = MutableStateFlow(false)
    val botTyping: StateFlow<Boolean> = _botTyping
    private val _sendError = MutableStateFlow<String?>(null)
    val sendError: StateFlow<String?> = _sendError

    /**
     * Empty until enter runs; poll and send both address this id.
     */
    private var groupId = ""
    /**
     * Ids already merged into the messages flow, so each message id appears there once.
     */
    private val seen = mutableSetOf<String>()

    fun enter(gid: String) {
        groupId = gid
        viewModelScope.launch {
            // With no matching public group the group stays null, and the bot reply then names it
            // "the party".
            runCatching { GroupsApi.publicGroups().firstOrNull { it.id == gid } }.onSuccess { _group.value = it }
            runCatching {
                val bots = BotsApi.myBots()
                // Prefers the primary bot, else the first; with no bots myBot stays null and no
                // auto-reply is made.
                _myBot.value = bots.firstOrNull { it.isPrimary } ?: bots.firstOrNull()
            }
            runCatching { ChatApi.callsign() }.onSuccess { _callsign.value = it }
            // Runs after the callsign fetch so the join uses the fetched name, or OPERATOR if that
            // failed; a failed join is ignored.
            runCatching { GroupsApi.join(gid, _callsign.value) }
            poll()
        }
        // Live updates: poll every 3 seconds.
        viewModelScope.launch {
            // Ends only when viewModelScope is cancelled.
            while (true) {
                delay(3000)
                poll()
            }
        }
    }

    private suspend fun poll() {
        runCatching { GroupsApi.messages(groupId) }.onSuccess { latest ->
            val merged = _messages.value.toMutableList()
            var added = false
            // Example: shown [a,b], fetched [b,c]: b is already seen, c is added, giving [a,b,c].
            for (m in latest) if (seen.add(m.id)) { merged += m; added = true }
            // createdAt is compared as text; a null time sorts as empty, before all others.
            if (added) _messages.value = merged.sortedBy { it.createdAt ?: "" }
            else if (_messages.value.isEmpty() && latest.isNotEmpty()) { latest.forEach { seen.add(it.id) }; _messages.value = latest }
        }
    }

    fun send(text: String, asBot: Boolean) {
        if (text.isBlank()) return
        val bot = _myBot.value
        val sender = if (asBot) bot?.botName ?: "BOT" else _callsign.value
        // User posts always get the default colour; bot posts use the bot's colour when set.
        val color = (if (asBot) bot?.color else null) ?: "#00f0ff"
        viewModelScope.launch {
            val sent = withContext(Dispatchers.IO) {
                runCatching { GroupsApi.send(groupId, text.trim(), asBot, bot?.id, sender, color) }
            }
            // A failed post is reported with its text, and cleared by the next post that goes through.
            _sendError.value = if (sent.isFailure) "⚠ not sent: ${text.trim()}" else null
            poll()
            // The bot answers once, only when the user's post went through (never bot to bot),
            // so bots can't loop.
            if (sent.isSuccess && !asBot && bot != null) {
                _botTyping.value = true
                withContext(Dispatchers.IO) {
                    runCatching {
                        val name = _group.value?.name ?: "the party"
                        val reply = GroupsApi.roomBotReply(name, bot, _messages.value, text.trim())
                        // A null reply posts nothing; failures here are swallowed and typing still
                        // clears.
                        if (reply != null) GroupsApi.send(groupId, reply, true, bot.id, bot.botName,
                            bot.color ?: "#00f0ff")
                    }
                }
                _botTyping.value = false
                poll()
            }
        }
    }
}
