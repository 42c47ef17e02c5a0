/*
 * Builds a signed JSON bundle from a bot row and its learnings, then POSTs it to a host's
 * /consciousness endpoint. push stamps the current time and calls buildBundle. It serializes the
 * result and turns the HTTP outcome, or any I/O exception, into a PushResult that carries the
 * bundle hash. buildBundle derives the motion and voice profiles, then hashes and signs one
 * canonical string before it appends the hash and signature.
 */
package com.dorribex.consciousness

import com.dorribex.crypto.OwnerKey
import java.io.IOException
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.security.NoSuchAlgorithmException
import java.time.Instant
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

object Pusher {

    private val compact = Json { encodeDefaults = true }

    /**
     * Assemble and sign a consciousness bundle. The timestamp is passed in
     * as [issuedAt] rather than read here.
     *
     * [botRow] is the bot's row as JSON; its archetype, sass_mode and quips
     * feed the derived motion and voice profiles.
     */
    @Throws(IOException::class, NoSuchAlgorithmException::class)
    fun buildBundle(
        owner: OwnerKey,
        botRow: JsonObject,
        learnings: JsonArray,
        issuedAt: String,
    ): JsonObject {
        // A missing key or a JSON null falls back to "host" here and to false on the next line.
        val archetype = botRow["archetype"]?.jsonPrimitive?.contentOrNull ?: "host"
        val sass = botRow["sass_mode"]?.jsonPrimitive?.booleanOrNull ?: false
        // A missing or non-array quips field gives null rather than an empty list, and JsonNull
        // entries are dropped.
        val quips = (botRow["quips"] as? JsonArray)
            ?.mapNotNull { it.jsonPrimitive.contentOrNull }

        // Hash and signature are left out of this object, so a verifier must remove those two keys
        // and canonicalize the rest again to check them.
        val unsigned = buildJsonObject {
            put("version", JsonPrimitive(1))
            put("bot", botRow)
            put("learnings", learnings)
            put("motion_profile", Derive.motionProfile(archetype, sass))
            put("voice_profile", Derive.voiceProfile(archetype, sass, quips))
            put("issued_at", JsonPrimitive(issuedAt))
        }
        // Both the hash and the signature are computed over this same canonical string.
        val signable = Canonical.canonicalize(unsigned)
        val hash = Canonical.sha256Hex(signable)
        val signature = owner.signBase64Url(signable.toByteArray(Charsets.UTF_8))

        return JsonObject(
            unsigned + mapOf(
                "hash" to JsonPrimitive(hash),
                "signature" to JsonPrimitive(signature),
            )
        )
    }

    /**
     * Build + POST the bundle to the Pi. Network runs off the main thread via
     * [Dispatchers.IO], so callers can simply await the result.
     */
    suspend fun push(
        owner: OwnerKey,
        botRow: JsonObject,
        learnings: JsonArray,
        host: String,
        port: Int = 8080,
    ): PushResult = withContext(Dispatchers.IO) {
        // Instant.toString gives an ISO-8601 UTC timestamp. Exceptions from building the bundle
        // happen before the try block, so they reach the caller instead of becoming a PushResult.
        val bundle = buildBundle(owner, botRow, learnings, Instant.now().toString())
        // buildBundle always sets hash, so the empty fallback is never used here.
        val hash = bundle["hash"]?.jsonPrimitive?.contentOrNull ?: ""
        val body = compact.encodeToString(JsonObject.serializer(), bundle)

        val conn = (URL("http://$host:$port/consciousness").openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            connectTimeout = 6000
            readTimeout = 8000
            doOutput = true
            setRequestProperty("content-type", "application/json")
        }
        try {
            OutputStreamWriter(conn.outputStream, Charsets.UTF_8).use { it.write(body) }
            // For 4xx and 5xx responses, inputStream throws, so the error body is read from
            // errorStream instead.
            val code = conn.responseCode
            // Capture the Pi's response body on both success and error paths.
            val detail = (if (code in 200..299) conn.inputStream else conn.errorStream)
                ?.bufferedReader(Charsets.UTF_8)?.use { it.readText().take(500) }
                .orEmpty()
            // When the response body is blank, the message falls back to the status code alone,
            // such as "404".
            PushResult(
                ok = code in 200..299,
                httpStatus = code,
                message = detail.ifBlank { "$code" },
                hash = hash,
            )
        } catch (e: Exception) {
            // Failures to connect, write or read end up here, including the 6-second connect and
            // 8-second read timeouts.
            PushResult(ok = false, httpStatus = null, message = e.message ?: "network error", hash = hash)
        } finally {
            conn.disconnect()
        }
    }
}
