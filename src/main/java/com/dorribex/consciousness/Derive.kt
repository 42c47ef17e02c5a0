/*
 * Turns an archetype name into two JSON profiles built from fixed tables: motion tuning and voice
 * settings. motionProfile reads one MOTION row and, when sass is set, raises speeds and shortens
 * times. voiceProfile picks a TTS voice and a quip pool, preferring quips the caller supplies.
 * Both functions are stateless and read only immutable maps, so they can be called in any order.
 */
package com.dorribex.consciousness

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Derives motion and voice profiles from an archetype. Unknown archetypes fall back
 * to the "host" values.
 */
object Derive {

    /**
     * Keeps scaled fractions in [0, 1]; for example, shredder base_speed 0.85 × 1.18 = 1.003 is
     * clamped to 1.0.
     */
    private fun clamp01(v: Double): Double = max(0.0, min(1.0, v))

    /**
     * The speeds and aggression are fractions, and the other fields are whole milliseconds or
     * centimetres; the table rows pass them by position in this order.
     */
    private class Motion(
        val baseSpeed: Double,
        val retreatSpeed: Double,
        val turnAggression: Double,
        val turnDurMs: Int,
        val reactRadiusCm: Int,
        val dwellMs: Int,
        val tickMs: Int,
        val scanPauseMs: Int
    )

    /**
     * Only the guardian row has a nonzero scan pause, so sass scaling leaves scan_pause_ms at 0
     * for every other archetype.
     */
    private val MOTION: Map<String, Motion> = mapOf(
        "sender" to Motion(0.75, 0.55, 0.85, 280, 22, 120, 80, 0),
        "chill" to Motion(0.35, 0.30, 0.30, 360, 35, 600, 120, 0),
        "host" to Motion(0.60, 0.45, 0.65, 320, 28, 200, 90, 0),
        "shredder" to Motion(0.85, 0.55, 0.90, 240, 20, 100, 70, 0),
        "guardian" to Motion(0.50, 0.40, 0.50, 380, 50, 400, 100, 800),
        "hydro" to Motion(0.45, 0.35, 0.40, 340, 32, 350, 100, 0)
    )

    private val VOICES: Map<String, String> = mapOf(
        "sender" to "en_US-amy-medium",
        "chill" to "en_US-ryan-low",
        "host" to "en_US-libritts-high",
        "shredder" to "en_US-amy-medium",
        "guardian" to "en_US-ryan-medium",
        "hydro" to "en_US-amy-low"
    )

    // Used when no quips are given, so the voice always has something to speak.
    private val FALLBACK_QUIPS: Map<String, List<String>> = mapOf(
        "sender" to listOf("sending it.", "the gap is closing.", "yolo as a service."),
        "chill" to listOf("staying low.", "good vibes only.", "we don't have to leave."),
        "host" to listOf("coming through!", "doorbell mode engaged.", "my place, my rules."),
        "shredder" to listOf("send it!", "ramp incoming!", "no brakes."),
        "guardian" to listOf("scanning the room.", "I got you.", "perimeter check."),
        "hydro" to listOf("hydration check.", "water for the floor.", "stay cool.")
    )

    fun motionProfile(archetype: String, sass: Boolean): JsonObject {
        // getValue cannot throw here, because "host" is always present in MOTION.
        val base = MOTION[archetype] ?: MOTION.getValue("host")
        return if (!sass) {
            buildJsonObject {
                put("base_speed", base.baseSpeed)
                put("retreat_speed", base.retreatSpeed)
                put("turn_aggression", base.turnAggression)
                put("turn_dur_ms", base.turnDurMs)
                put("react_radius_cm", base.reactRadiusCm)
                put("dwell_ms", base.dwellMs)
                put("tick_ms", base.tickMs)
                put("scan_pause_ms", base.scanPauseMs)
            }
        } else {
            // In sass mode speeds rise and time spans shrink, while tick_ms stays the same. For
            // host, turn_dur_ms becomes 320 × 0.90 = 288 and dwell_ms becomes 200 × 0.75 = 150.
            buildJsonObject {
                put("base_speed", clamp01(base.baseSpeed * 1.18))
                put("retreat_speed", clamp01(base.retreatSpeed * 1.10))
                put("turn_aggression", clamp01(base.turnAggression * 1.15))
                put("turn_dur_ms", (base.turnDurMs * 0.90).roundToInt())
                // The floor of 15 cm is not reached by the current rows, since the smallest
                // radius, 20, scales to 18.4 and rounds to 18.
                put("react_radius_cm", max(15, (base.reactRadiusCm * 0.92).roundToInt()))
                put("dwell_ms", (base.dwellMs * 0.75).roundToInt())
                put("tick_ms", base.tickMs)
                // For guardian this gives 800 × 0.60 = 480.
                put("scan_pause_ms", (base.scanPauseMs * 0.60).roundToInt())
            }
        }
    }

    fun voiceProfile(archetype: String, sass: Boolean, quips: List<String>?): JsonObject {
        // A null or empty list falls back to the archetype's built-in quips. Otherwise the
        // caller's list is used unchanged, including any duplicates.
        val pool = if (quips.isNullOrEmpty()) FALLBACK_QUIPS[archetype] ?: FALLBACK_QUIPS.getValue("host") else quips
        return buildJsonObject {
            put("tts_voice", VOICES[archetype] ?: VOICES.getValue("host"))
            // Intensity depends only on sass and not on the archetype.
            put("quip_intensity", if (sass) 0.55 else 0.18)
            putJsonArray("quip_pool") { pool.forEach { add(it) } }
        }
    }
}
