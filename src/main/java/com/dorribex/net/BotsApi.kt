/*
 * Reads and writes the bots, bot_memories, bot_learnings and owner_keys tables through the shared
 * Supabase client, and posts JSON to web endpoints for AI name, bio and persona suggestions. Calls
 * scoped to the owner take the user id from the current auth session and throw PartyBotException
 * when nobody is signed in. duplicateBot goes through createBot. The three suggest functions all
 * go through postJson, which turns every failure into null, so they return an empty list or null
 * rather than throwing. setPrimary depends on its two updates running in order.
 */
package com.dorribex.net

import com.dorribex.model.Bot
import com.dorribex.model.archetypeMeta
import io.github.jan.supabase.auth.auth
import io.github.jan.supabase.postgrest.from
import io.github.jan.supabase.postgrest.query.Columns
import io.github.jan.supabase.postgrest.query.Order
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * Bot identity CRUD for the signed-in user, plus the AI suggestion helpers
 * served by the web /api routes.
 */
object BotsApi {
    /**
     * Getter, not a stored value, so Supabase.client is read again on every access and this object
     * never keeps its own reference.
     */
    private val client get() = Supabase.client

    /**
     * Only myBots, createBot, setPrimary and upsertOwnerKey call this; the by-id reads, updates
     * and deletes filter on the row id alone.
     */
    private fun requireUserId(): String =
        client.auth.currentUserOrNull()?.id ?: throw PartyBotException("not signed in")

    // -- bots ------------------------------------------------------------

    suspend fun myBots(): List<Bot> =
        client.from("bots").select {
            filter { eq("user_id", requireUserId()) }
            // Most recently edited bot comes first.
            order("updated_at", Order.DESCENDING)
        }.decodeList()

    /**
     * limit(1) plus firstOrNull yields null when no row has this id, where decodeSingle in
     * createBot would fail instead.
     */
    suspend fun getBot(id: String): Bot? =
        client.from("bots").select { filter { eq("id", id) }; limit(1) }.decodeList<Bot>().firstOrNull()

    /** Raw row (all columns) as a JsonObject. */
    suspend fun rawBotRow(id: String): JsonObject? =
        client.from("bots").select { filter { eq("id", id) }; limit(1) }
            .decodeList<JsonObject>().firstOrNull()

    // -- memories --------------------------------------------------------

    @Serializable
    data class Memory(
        val id: String,
        @SerialName("event_type") val eventType: String = "event",
        val title: String = "",
        val description: String? = null,
        @SerialName("event_at") val eventAt: String? = null,
    )

    /**
     * Only the five columns Memory declares are selected; at most limit rows come back, newest
     * event first.
     */
    suspend fun memories(botId: String, limit: Int = 100): List<Memory> =
        client.from("bot_memories")
            .select(Columns.list("id, event_type, title, description, event_at")) {
                filter { eq("bot_id", botId) }
                order("event_at", Order.DESCENDING)
                // The query builder takes a Long, hence the conversion of the Int parameter.
                limit(limit.toLong())
            }.decodeList<Memory>()

    suspend fun deleteMemory(id: String) {
        client.from("bot_memories").delete { filter { eq("id", id) } }
    }

    suspend fun editMemory(id: String, title: String, description: String?) {
        // Passing a null description writes null, clearing any stored description rather than
        // keeping it.
        client.from("bot_memories").update({
            set("title", title)
            set("description", description)
        }) { filter { eq("id", id) } }
    }

    /**
     * The user id comes from the caller, not the session, and at most the 50 newest rows come back
     * as raw objects wrapped in a JsonArray.
     */
    suspend fun learnings(userId: String): JsonArray =
        client.from("bot_learnings")
            .select(Columns.list("id, content, source, created_at")) {
                filter { eq("user_id", userId) }
                order("created_at", Order.DESCENDING)
                limit(50)
            }.decodeList<JsonObject>().let { JsonArray(it) }

    // -- identity editing ------------------------------------------------

    suspend fun updateBot(
        id: String,
        botName: String,
        archetype: String,
        archetypeLabel: String,
        tag: String,
        color: String,
        sassMode: Boolean,
        bio: String?,
        isPublic: Boolean,
        bodyType: String?,
        customPrompt: String?,
        rules: String?,
        friendRules: String?,
    ) {
        // Every column is written each time, so a null bio, bodyType, customPrompt, rules or
        // friendRules stores null; createBot instead leaves null fields out of the insert.
        client.from("bots").update({
            set("bot_name", botName)
            set("archetype", archetype)
            set("archetype_label", archetypeLabel)
            set("tag", tag)
            set("color", color)
            set("sass_mode", sassMode)
            set("bio", bio)
            set("is_public", isPublic)
            set("body_type", bodyType)
            set("custom_prompt", customPrompt)
            set("rules", rules)
            set("friend_rules", friendRules)
        }) { filter { eq("id", id) } }
    }

    // -- create / delete -------------------------------------------------

    @Serializable
    private data class OwnerKeyRow(
        val user_id: String,
        val ed25519_public_key: String,
        val fingerprint: String,
    )

    /**
     * select() after the insert makes the created row come back, and decodeSingle turns it into
     * the returned Bot.
     */
    suspend fun createBot(
        botName: String,
        archetype: String,
        archetypeLabel: String,
        tag: String,
        color: String,
        sassMode: Boolean,
        bio: String?,
        isPublic: Boolean,
        bodyType: String?,
        customPrompt: String?,
        rules: String?,
        friendRules: String?,
    ): Bot = client.from("bots").insert(buildJsonObject {
        put("user_id", requireUserId())
        put("bot_name", botName)
        put("archetype", archetype)
        put("archetype_label", archetypeLabel)
        put("tag", tag)
        put("color", color)
        put("sass_mode", sassMode)
        /**
         * Optional fields are left out of the JSON when null instead of being sent as explicit
         * nulls.
         */
        if (bio != null) put("bio", bio)
        put("is_public", isPublic)
        if (bodyType != null) put("body_type", bodyType)
        if (customPrompt != null) put("custom_prompt", customPrompt)
        if (rules != null) put("rules", rules)
        if (friendRules != null) put("friend_rules", friendRules)
    }) { select() }.decodeSingle<Bot>()

    suspend fun deleteBot(id: String) {
        client.from("bots").delete { filter { eq("id", id) } }
    }

    /** Make [id] this user's single primary bot: clear the flag on all of
     *  their bots, then set it on [id]. */
    suspend fun setPrimary(id: String) {
        client.from("bots").update({ set("is_primary", false) }) {
            // Clearing must come first: the target bot belongs to the same user, so running this
            // update after the next one would reset its flag to false as well.
            filter { eq("user_id", requireUserId()) }
        }
        client.from("bots").update({ set("is_primary", true) }) { filter { eq("id", id) } }
    }

    suspend fun setPublic(id: String, isPublic: Boolean) {
        client.from("bots").update({ set("is_public", isPublic) }) { filter { eq("id", id) } }
    }

    /**
     * The suffix is added before truncation, so a 28-character name becomes 33 characters and is
     * cut to 30, ending in "_CO".
     */
    suspend fun duplicateBot(source: Bot): Bot = createBot(
        botName = (source.botName + "_COPY").take(30),
        archetype = source.archetype,
        archetypeLabel = source.archetypeLabel,
        tag = source.tag,
        color = source.color,
        sassMode = source.sassMode,
        bio = source.bio,
        isPublic = false, // duplicate starts private
        bodyType = source.bodyType,
        customPrompt = source.customPrompt,
        rules = source.rules,
        friendRules = source.friendRules,
    )

    // -- owner key -------------------------------------------------------

    suspend fun upsertOwnerKey(publicKeyB64Url: String, fingerprint: String) {
        // The row's user id always comes from the current session, so callers supply only the
        // encoded public key and its fingerprint.
        client.from("owner_keys").upsert(
            OwnerKeyRow(requireUserId(), publicKeyB64Url, fingerprint)
        )
    }

    // -- AI helpers via the web /api/bot/suggest-* endpoints -------------

    private val webBaseUrl = "https://www.web-app.example"

    /** Blocking helper; call it off the main thread. Returns null on any
     *  failure or non-200 response. */
    private fun postJson(path: String, body: JsonObject): JsonObject? {
        return try {
            val conn = (URL("$webBaseUrl$path").openConnection()
                as HttpURLConnection).apply {
                requestMethod = "POST"
                doOutput = true
                // Values are in milliseconds: 15 s to connect and 45 s to wait for the response.
                connectTimeout = 15_000
                readTimeout = 45_000
                setRequestProperty("Content-Type", "application/json")
            }
            // Kotlin's toByteArray encodes the JSON text as UTF-8.
            conn.outputStream.use { it.write(body.toString().toByteArray()) }
            // Any other status, including other 2xx codes, returns null without reading the body.
            if (conn.responseCode != 200) return null
            val text = conn.inputStream.bufferedReader().use { it.readText() }
            // jsonObject throws if the top-level value is not an object; the catch below turns
            // that into null.
            Json.parseToJsonElement(text).jsonObject
        } catch (_: Throwable) {
            null
        }
    }

    suspend fun suggestNames(archetype: String): List<String> {
        val res = postJson("/api/bot/suggest-names", buildJsonObject {
            // The server receives the archetype's display label, not the raw archetype string, and
            // is asked for six names.
            put("archetype", archetypeMeta(archetype).label)
            put("count", 6)
        }) ?: return emptyList()
        // A missing "names" key gives an empty list, and JSON null entries are dropped by
        // mapNotNull.
        return res["names"]?.jsonArray?.mapNotNull { it.jsonPrimitive.contentOrNull } ?: emptyList()
    }

    suspend fun suggestBio(botName: String, archetype: String): String? {
        val res = postJson("/api/bot/suggest-bio", buildJsonObject {
            put("botName", botName)
            put("archetype", archetype)
            // Both the raw archetype and its label are sent, so the endpoint gets the id and the
            // display text.
            put("archetypeLabel", archetypeMeta(archetype).label)
        }) ?: return null
        // A blank suggestion is treated the same as none and returns null.
        return res["bio"]?.jsonPrimitive?.contentOrNull?.takeIf { it.isNotBlank() }
    }

    suspend fun suggestPersona(botName: String, archetype: String, bio: String?): String? {
        val res = postJson("/api/bot/suggest-persona", buildJsonObject {
            put("botName", botName)
            put("archetype", archetype)
            put("archetypeLabel", archetypeMeta(archetype).label)
            // A null bio is sent as an empty string, so the "bio" key is always present in the
            // request.
            put("bio", bio ?: "")
        }) ?: return null
        // Same rule as suggestBio: a missing, null or blank persona returns null.
        return res["persona"]?.jsonPrimitive?.contentOrNull?.takeIf { it.isNotBlank() }
    }
}
