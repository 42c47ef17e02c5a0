/*
 * Builds a canonical compact JSON string and hashes text with SHA-256. canonicalize first rebuilds
 * the whole tree through sortKeys, then encodes the result in one pass. sha256Hex is independent
 * of it, and neither function keeps any state between calls.
 */
package com.dorribex.consciousness

import java.io.IOException
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/**
 * Deterministic compact serialization: object keys are sorted recursively so that
 * equal values always produce the same string and hash.
 */
object Canonical {

    /**
     * Default settings leave pretty printing off, so the output has no spaces or newlines between
     * tokens.
     */
    private val compact = Json { encodeDefaults = true }

    fun canonicalize(value: JsonElement): String {
        val sorted = sortKeys(value)
        return compact.encodeToString(JsonElement.serializer(), sorted)
    }

    private fun sortKeys(value: JsonElement): JsonElement =
        when (value) {
            is JsonObject -> {
                // String natural order compares UTF-16 code units, so "B" sorts before "a";
                // {"b":1,"a":{"d":2,"c":3}} becomes {"a":{"c":3,"d":2},"b":1}.
                val sortedMap = value.keys.sorted().associateWith { sortKeys(value.getValue(it)) }
                // The LinkedHashMap keeps insertion order, and the encoder writes entries in that
                // order.
                JsonObject(LinkedHashMap<String, JsonElement>(sortedMap.size).apply {
                    for ((k, v) in sortedMap) put(k, v)
                })
            }
            is JsonArray ->
                JsonArray(value.map { sortKeys(it) })
            else -> value
        }

    @Throws(IOException::class, NoSuchAlgorithmException::class)
    fun sha256Hex(data: String): String {
        val md = MessageDigest.getInstance("SHA-256")
        // Each byte becomes two lowercase hex digits, with negative bytes shown as unsigned (-1 →
        // "ff"), so the result is always 64 characters.
        return md.digest(data.toByteArray(Charsets.UTF_8)).joinToString("") { "%02x".format(it) }
    }
}
