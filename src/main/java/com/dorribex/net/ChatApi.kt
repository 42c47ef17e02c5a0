/*
 * Reads and writes the signed-in user's chat sessions, messages, public bots and bot-to-bot
 * interactions through Supabase Postgrest, and posts conversations to two streaming HTTP
 * endpoints. Most user-scoped queries take their filter value from uid(), which throws when nobody
 * is signed in. Conversations move around as role/text pairs, and turnsToUiMessages turns them
 * into message objects with one text part, both for stored interaction rows and for request
 * bodies. streamPost sends the body, then reads the streamed data lines, joining text chunks and
 * keeping any memory-saved title. The Postgrest calls suspend, while chat and botInteract block on
 * the HTTP connection.
 */
package com.dorribex.net

import com.dorribex.model.Bot
import io.github.jan.supabase.auth.auth
import io.github.jan.supabase.postgrest.postgrest
import io.github.jan.supabase.postgrest.query.Order
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.time.Instant
import java.util.Date
import java.util.Locale

/**
 * Chat sessions, messages, bots and bot interactions via Postgrest, plus the
 * streaming chat endpoints.
 */
object ChatApi {
    /**
     * The getter reads Supabase.client again on every access instead of keeping a copy in this
     * object.
     */
    private val client get() = Supabase.client

    /**
     * Every query, insert and update that filters or stamps by user calls this, so each of them
     * fails with PartyBotException before any request when no user is signed in.
     */
    private fun uid(): String = client.auth.currentUserOrNull()?.id
        ?: throw PartyBotException("not signed in")

    /**
     * The user's callsign from `profiles`, or "OPERATOR" when it is missing
     * or the lookup fails.
     */
    suspend fun callsign(): String =
        runCatching {
            // uid() runs inside runCatching, so a signed-out user also gets "OPERATOR", as does a
            // missing row, a null callsign or any network or decode error.
            client.postgrest.from("profiles")
                .select { filter { eq("id", uid()) }; limit(1) }
                .decodeList<ProfileRow>()
                .firstOrNull()?.callsign
        }.getOrNull() ?: "OPERATOR"

    /**
     * Only callsign is decoded, and an absent value becomes null, which callsign() replaces with
     * "OPERATOR".
     */
    @Serializable
    data class ProfileRow(val callsign: String? = null)

    // ── sessions & messages ──
    @Serializable
    data class ChatSession(
        val id: String,
        val title: String? = null,
        @SerialName("bot_id") val botId: String? = null,
        @SerialName("created_at") val createdAt: String? = null,
        @SerialName("updated_at") val updatedAt: String? = null,
        @SerialName("message_count") val messageCount: Int = 0
    )

    /**
     * role and content have no defaults, so a row lacking either one makes decoding of the whole
     * message list fail.
     */
    @Serializable
    data class ChatMessage(
        val role: String,
        val content: String,
        @SerialName("created_at") val createdAt: String? = null
    )

    suspend fun sessions(): List<ChatSession> =
        client.postgrest.from("chat_sessions").select {
            filter { eq("user_id", uid()) }
            /**
             * Newest sessions come first.
             */
            order("created_at", Order.DESCENDING)
        }.decodeList()

    suspend fun latestSession(botId: String?): ChatSession? =
        client.postgrest.from("chat_sessions").select {
            // A null botId selects sessions whose bot_id IS NULL through exact(), rather than
            // sessions for any bot.
            filter { eq("user_id", uid()); if (botId == null) exact("bot_id", null) else eq("bot_id", botId) }
            // saveMessage bumps updated_at, so this returns the session that was written to most
            // recently, not the one created last.
            order("updated_at", Order.DESCENDING)
            limit(1)
        }.decodeList<ChatSession>().firstOrNull()

    suspend fun messages(sessionId: String): List<ChatMessage> =
        client.postgrest.from("chat_messages").select {
            filter { eq("session_id", sessionId) }
            // Oldest first, so the list reads in conversation order.
            order("created_at", Order.ASCENDING)
        }.decodeList()

    suspend fun deleteSession(sessionId: String) {
        client.postgrest.from("chat_sessions").delete { filter { eq("id", sessionId) } }
    }

    suspend fun createSession(bot: Bot): String {
        // The title uses a US-locale 12-hour stamp, so a bot named Nova gets a title like "Nova —
        // Mar 5, 02:07 PM".
        val now = SimpleDateFormat("MMM d, hh:mm a", Locale.US).format(Date())
        val row = buildJsonObject {
            put("user_id", uid())
            put("bot_id", bot.id)
            put("title", "${bot.botName} — $now")
        }
        // select() asks Postgrest to return the inserted row, which is where the generated id
        // comes from; an empty result throws.
        val created = client.postgrest.from("chat_sessions")
            .insert(listOf(row)) { select() }
            .decodeList<JsonObject>()
            .firstOrNull() ?: throw PartyBotException("session create failed")
        return created["id"]?.jsonPrimitive?.content
            ?: throw PartyBotException("session id missing")
    }

    suspend fun saveMessage(sessionId: String, role: String?, content: String?) {
        // Null or blank content stores nothing and leaves the session counters unchanged.
        if (content.isNullOrBlank()) return
        client.postgrest.from("chat_messages").insert(
            listOf(buildJsonObject {
                put("session_id", sessionId)
                put("user_id", uid())
                // A null role is written as JSON null.
                put("role", role)
                put("content", content)
            })
        )
        // Best-effort session bookkeeping; failures are ignored.
        runCatching {
            // Reads the current message_count and adds one. A session that is not found counts as
            // 0, so the write sends 1. The write also stamps updated_at, which latestSession sorts
            // by.
            val s = client.postgrest.from("chat_sessions")
                .select { filter { eq("id", sessionId) }; limit(1) }
                .decodeList<ChatSession>()
                .firstOrNull()
            val next = (s?.messageCount ?: 0) + 1
            client.postgrest.from("chat_sessions").update(buildJsonObject {
                put("updated_at", Instant.now().toString())
                put("message_count", next)
            }) { filter { eq("id", sessionId) } }
        }
    }

    // ── bots & interactions ──
    suspend fun publicBots(): List<Bot> =
        client.postgrest.from("bots").select {
            // Only public bots owned by other users are listed, with the most-messaged first.
            filter { eq("is_public", true); neq("user_id", uid()) }
            order("message_count", Order.DESCENDING)
        }.decodeList()

    @Serializable
    data class Interaction(
        val id: String,
        @SerialName("initiator_bot_id") val initiatorBotId: String? = null,
        @SerialName("target_bot_id") val targetBotId: String? = null,
        @SerialName("updated_at") val updatedAt: String? = null,
        val messages: JsonArray? = null
    )

    suspend fun myInteractions(): List<Interaction> =
        client.postgrest.from("bot_interactions").select {
            // Only interactions the current user started are listed, not ones where the user's bot
            // was the target.
            filter { eq("initiator_user_id", uid()) }
            order("updated_at", Order.DESCENDING)
        }.decodeList()

    suspend fun saveInteraction(
        existingId: String?,
        myBot: Bot,
        theirBot: Bot,
        turns: List<Pair<String, String>>
    ): String? {
        val body = buildJsonObject {
            put("initiator_bot_id", myBot.id)
            put("target_bot_id", theirBot.id)
            put("initiator_user_id", uid())
            put("messages", turnsToUiMessages(turns))
            put("updated_at", Instant.now().toString())
        }
        // With an existing id the row is updated and that same id is returned, whether or not any
        // row matched. Otherwise the insert returns the new id, or null when no row comes back.
        return if (existingId != null) {
            client.postgrest.from("bot_interactions")
                .update(body) { filter { eq("id", existingId) } }
            existingId
        } else {
            client.postgrest.from("bot_interactions")
                .insert(listOf(body)) { select() }
                .decodeList<JsonObject>()
                .firstOrNull()?.get("id")?.jsonPrimitive?.content
        }
    }

    private fun turnsToUiMessages(turns: List<Pair<String, String>>) = buildJsonArray {
        turns.forEachIndexed { i, (role, text) ->
            add(buildJsonObject {
                // Ids are positional, so [("user","hi"),("assistant","yo")] becomes msg_0 and
                // msg_1 each time it is built, with each text wrapped in a single part of type
                // "text".
                put("id", "msg_$i")
                put("role", role)
                put(
                    "parts",
                    buildJsonArray {
                        add(buildJsonObject { put("type", "text"); put("text", text) })
                    }
                )
            })
        }
    }

    // ── /api/chat (data stream → text + memorySaved) ──
    data class ChatReply(val text: String, val memorySaved: String?)

    fun chat(
        bot: Bot,
        callsign: String,
        turns: List<Pair<String, String>>,
        onDelta: (String) -> Unit = {}
    ): ChatReply {
        // Null custom prompt and rules fields are sent as empty strings, while the remaining bot
        // fields are put as they are.
        val body = buildJsonObject {
            put("messages", turnsToUiMessages(turns))
            put("botId", bot.id)
            put("identity", buildJsonObject {
                put("callsign", callsign)
                put("archetype", bot.archetype)
                put("archetypeLabel", bot.archetypeLabel)
                put("tag", bot.tag)
            })
            put("sassMode", bot.sassMode)
            put("botConfig", buildJsonObject {
                put("botName", bot.botName)
                put("customPrompt", bot.customPrompt ?: "")
                put("rules", bot.rules ?: "")
                put("friendRules", bot.friendRules ?: "")
                put("deityName", bot.deityName)
                put("deityCulture", bot.deityCulture)
                put("deityDescription", bot.deityDescription)
            })
        }
        // onDelta is called on the calling thread as each chunk arrives, and the returned text is
        // the trimmed join of all chunks.
        val r = streamPost("$WEB_ORIGIN/api/chat", body, onDelta)
        return ChatReply(r.text, r.memorySaved)
    }

    fun botInteract(
        myBot: Bot,
        theirBot: Bot,
        turns: List<Pair<String, String>>
    ): String {
        val body = buildJsonObject {
            put("messages", turnsToUiMessages(turns))
            put("myBot", buildJsonObject {
                put("bot_name", myBot.botName)
                put("archetype", myBot.archetype)
                put("archetype_label", myBot.archetypeLabel)
                put("tag", myBot.tag)
                put("bio", myBot.bio ?: "")
                put("custom_prompt", myBot.customPrompt ?: "")
                put("sass_mode", myBot.sassMode)
            })
            put("theirBot", buildJsonObject {
                put("bot_name", theirBot.botName)
                put("archetype", theirBot.archetype)
                put("archetype_label", theirBot.archetypeLabel)
                put("tag", theirBot.tag)
                put("bio", theirBot.bio ?: "")
            })
        }
        // No onDelta is passed, so chunks are only collected, and any memory-saved title is
        // dropped.
        return streamPost("$WEB_ORIGIN/api/chat/bot-interact", body).text
    }

    // ── data-stream plumbing ──
    const val WEB_ORIGIN = "https://www.chat-origin.example"

    private data class StreamResult(val text: String, val memorySaved: String?)

    /** POSTs [body] and collects the streamed `data:` events; [onDelta] gets each text chunk. */
    private fun streamPost(
        url: String,
        body: JsonObject,
        onDelta: (String) -> Unit = {}
    ): StreamResult {
        val conn = (URL(url).openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            doOutput = true
            // readTimeout limits each wait between reads, not the whole stream, so a slow but
            // steady reply can run longer than 60 seconds.
            connectTimeout = 15_000
            readTimeout = 60_000
            setRequestProperty("Content-Type", "application/json")
        }
        conn.outputStream.use { it.write(body.toString().toByteArray()) }
        // Any status other than 200, including other 2xx codes, throws. The error body is cut to
        // 200 characters and shows as "null" when there is no error stream.
        if (conn.responseCode != 200) {
            val errText = conn.errorStream?.bufferedReader()?.use { it.readText() }?.take(200)
            throw PartyBotException("HTTP ${conn.responseCode}: $errText")
        }
        val sb = StringBuilder()
        var memorySaved: String? = null
        conn.inputStream.bufferedReader().useLines { lines ->
            for (line in lines) {
                // Only lines starting with "data: " (with the space) are handled; blank separators
                // and other SSE fields are skipped.
                if (!line.startsWith("data: ")) continue
                val payload = line.removePrefix("data: ").trim()
                // "[DONE]" stops reading even if more lines follow.
                if (payload == "[DONE]") break
                // Payloads that are not valid JSON or not a JSON object are skipped instead of
                // failing the reply.
                val obj = runCatching { Json.parseToJsonElement(payload).jsonObject }
                    .getOrNull() ?: continue
                // Event types other than the three below are ignored. For memory events the last
                // one wins, and one without a title sets memorySaved back to null.
                when (obj["type"]?.jsonPrimitive?.content) {
                    "text-delta" -> obj["delta"]?.jsonPrimitive?.content?.let {
                        sb.append(it); onDelta(it)
                    }
                    // Whole text delivered in a single event.
                    "text" -> obj["text"]?.jsonPrimitive?.content?.let {
                        sb.append(it); onDelta(it)
                    }
                    "data-memorySaved" ->
                        memorySaved = obj["data"]?.jsonObject?.get("title")?.jsonPrimitive?.content
                }
            }
        }
        val text = sb.toString().trim()
        // A stream that yields no text, or only whitespace, throws here, even after onDelta has
        // already received chunks.
        if (text.isEmpty()) throw PartyBotException("empty reply")
        return StreamResult(text, memorySaved)
    }
}
