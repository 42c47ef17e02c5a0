package com.dorribex.net

import com.dorribex.model.Bot
import io.github.jan.supabase.auth.auth
import io.github.jan.supabase.postgrest.postgrest
import io.github.jan.supabase.postgrest.query.Order
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Public party groups and their shared message channel via Postgrest, plus
 * the bot's one answer to a room post through the /api/chat stream.
 */
object GroupsApi {
    /**
     * This is a getter, so the lazy Supabase client is built on the first API call, not when
     * GroupsApi loads.
     */
    private val client get() = Supabase.client

    /**
     * This throws PartyBotException when no one is signed in. Bot posts never call it, so they do
     * not need a user id.
     */
    private fun requireUserId(): String =
        client.auth.currentUserOrNull()?.id ?: throw PartyBotException("not signed in")

    @Serializable
    data class PartyGroup(
        val id: String,
        val name: String,
        val color: String? = null,
    )

    /**
     * A person's line has a handle; a bot's line has none and carries the bot's name instead.
     */
    @Serializable
    data class GroupMessage(
        val id: String,
        val body: String,
        val handle: String? = null,
        @SerialName("bot_name") val botName: String? = null,
        @SerialName("is_system") val isSystem: Boolean = false,
        @SerialName("is_bot") val isBot: Boolean = false,
        @SerialName("created_at") val createdAt: String? = null,
    )

    /** The public groups, oldest first. */
    suspend fun publicGroups(): List<PartyGroup> =
        client.postgrest.from("party_groups").select {
            // Only public groups are returned, so rooms that are not public never reach the list.
            filter { eq("is_public", true) }
            order("created_at", Order.ASCENDING)
        }.decodeList()

    /** Joining again only refreshes the callsign: the row is keyed by (group_id, user_id). */
    suspend fun join(groupId: String, callsign: String) {
        // The upsert with onConflict makes a repeat join with the same group and user update the
        // existing row rather than fail.
        client.postgrest.from("group_members").upsert(buildJsonObject {
            put("group_id", groupId)
            put("user_id", requireUserId())
            put("callsign", callsign)
        }) { onConflict = "group_id,user_id" }
    }

    /** The newest 100 messages of the group, returned oldest first. */
    suspend fun messages(groupId: String): List<GroupMessage> =
        client.postgrest.from("group_messages").select {
            filter { eq("group_id", groupId) }
            // Descending order plus the limit picks the newest 100. With 250 messages, the last
            // 100 come back, and the reverse puts them oldest first.
            order("created_at", Order.DESCENDING)
            limit(100)
        }.decodeList<GroupMessage>().reversed()

    /**
     * A user post carries the sender as handle and the user's id; a bot post carries the sender
     * as bot_name, the bot's id and is_bot, and no handle.
     */
    suspend fun send(groupId: String, text: String, asBot: Boolean, botId: String?, sender: String, color: String) {
        client.postgrest.from("group_messages").insert(buildJsonObject {
            put("group_id", groupId)
            put("body", text)
            put("color", color)
            if (asBot) {
                put("is_bot", true)
                // botId may be null; put then writes a JSON null for bot_id.
                put("bot_id", botId)
                put("bot_name", sender)
            } else {
                put("user_id", requireUserId())
                put("handle", sender)
            }
        })
    }

    /**
     * The bot's answer to [text], posted in [roomName], with the room's last 20 lines as context:
     * the bot's own lines as its turns, everyone else's as user turns prefixed with who said them.
     * Blocks on network I/O; null on any failure.
     */
    suspend fun roomBotReply(roomName: String, bot: Bot, messages: List<GroupMessage>, text: String): String? =
        runCatching {
            // Inside runCatching, so a failed callsign lookup also makes the whole reply null.
            val callsign = ChatApi.callsign()
            // System lines are dropped before the cut. With 25 lines of which 3 are system, this
            // keeps the last 20 of the other 22.
            val recent = messages.filter { !it.isSystem }.takeLast(20)
            val turns = recent.map {
                // The bot is matched by name, so any bot line carrying this bot's name counts as
                // its own turn.
                if (it.isBot && it.botName == bot.botName) "assistant" to it.body
                else "user" to "${it.handle ?: it.botName ?: "someone"}: ${it.body}"
            }
            // The caller polls right after posting, so the post is usually the last line already.
            val post = if (recent.lastOrNull()?.body == text) emptyList() else listOf("user" to "$callsign: $text")
            // The room instruction is appended after any custom prompt, with a blank line between
            // them. With no custom prompt, the instruction stands alone.
            val inRoom = bot.copy(customPrompt = listOfNotNull(bot.customPrompt,
                "You are in the group chat room \"$roomName\" with several people; answer the last message in one short reply.",
            ).joinToString("\n\n"))
            // Only the text of the answer is returned; nothing is posted to the room here.
            ChatApi.chat(inRoom, callsign, turns + post).text
        }.getOrNull()
}
