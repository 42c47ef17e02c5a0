package com.dorribex.net

import io.github.jan.supabase.auth.auth
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Thin client for the "party" endpoints on the web API. Decoding is tolerant —
 * unknown fields are ignored and missing ones default, and any failure yields
 * an empty result rather than an exception.
 */
object PartyApi {
    private const val WEB = "https://www.webapp.example"

    /**
     * ignoreUnknownKeys lets the server add fields without breaking decoding.
     */
    private val json = Json { ignoreUnknownKeys = true }

    /**
     * The non-local return inside runCatching exits get itself, so a non-200 skips reading the
     * body; network exceptions become null via getOrNull.
     */
    private fun get(path: String): String? = runCatching {
        val conn = URL("$WEB$path").openConnection() as HttpURLConnection
        conn.requestMethod = "GET"
        conn.connectTimeout = 15_000
        conn.readTimeout = 30_000
        // Only an exact 200 counts; any other status, including other 2xx codes, yields null and
        // the callers return an empty list.
        if (conn.responseCode != 200) return null
        conn.inputStream.bufferedReader().use { it.readText() }
    }.getOrNull()

    @Serializable
    data class CrawlPin(
        val id: String,
        val venueName: String? = null,
        val city: String? = null,
        val country: String? = null,
        val lat: Double = 0.0,
        val lng: Double = 0.0,
        val imageUrl: String? = null,
        val description: String? = null,
        val visitedAt: String? = null,
        val botName: String? = null,
        val botColor: String? = null,
        val botArchetype: String? = null,
        val isActive: Boolean? = null,
    )

    @Serializable private data class PinsResponse(val pins: List<CrawlPin> = emptyList())

    suspend fun crawlPins(): List<CrawlPin> {
        val body = get("/api/party/crawl/map") ?: return emptyList()
        // A body that parses but lacks "pins" decodes to an empty list through the default, the
        // same result as malformed JSON.
        return runCatching { json.decodeFromString<PinsResponse>(body).pins }.getOrDefault(emptyList())
    }

    @Serializable
    data class Story(
        val id: String,
        val type: String? = null,
        val title: String? = null,
        val description: String? = null,
        @SerialName("image_url") val imageUrl: String? = null,
        @SerialName("bot_name") val botName: String? = null,
        @SerialName("bot_color") val botColor: String? = null,
        val timestamp: String? = null,
    )

    // Stories may arrive under "stories" or "items".
    @Serializable private data class StoriesResponse(
        val stories: List<Story> = emptyList(),
        val items: List<Story> = emptyList(),
    )

    suspend fun stories(scope: String = "public", type: String = "all"): List<Story> {
        /**
         * scope and type are put into the query unencoded, so values must already be URL-safe.
         */
        val body = get("/api/party/stories?scope=$scope&type=$type") ?: return emptyList()
        return runCatching {
            val r = json.decodeFromString<StoriesResponse>(body)
            // An empty "stories" list falls back to "items", so a response that sends both keeps
            // only "stories"; if both are empty the result is empty.
            r.stories.ifEmpty { r.items }
        }.getOrDefault(emptyList())
    }

    /**
     * Submit a "suggest a spot" entry. `POST /api/party/crawl/suggest` with the
     * user's Supabase access token (if any) as a Bearer header and an
     * `{venueName, venueType, note}` body, where `venueType` is "custom".
     * Returns true on a 2xx; false otherwise (offline, non-2xx).
     */
    suspend fun suggestCrawl(venueName: String, note: String): Boolean =
        runCatching {
            val token = Supabase.client.auth.currentAccessTokenOrNull()
            val conn = URL("$WEB/api/party/crawl/suggest").openConnection() as HttpURLConnection
            conn.requestMethod = "POST"
            conn.doOutput = true
            conn.connectTimeout = 15_000
            conn.readTimeout = 30_000
            conn.setRequestProperty("Content-Type", "application/json")
            // Without a session the request is still sent, just with no Authorization header.
            if (token != null) conn.setRequestProperty("Authorization", "Bearer $token")
            val body = buildJsonObject {
                put("venueName", venueName)
                put("venueType", "custom")
                put("note", note)
            }.toString()
            conn.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
            // Reading responseCode sends the request and waits for the reply; any 2xx is success
            // here, unlike get, which needs exactly 200. The connection is then released.
            (conn.responseCode in 200..299).also { conn.disconnect() }
        }.getOrDefault(false)
}
