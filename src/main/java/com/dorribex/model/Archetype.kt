package com.dorribex.model

/** Display label, default tag and colour of one bot archetype. */
data class ArchetypeMeta(val label: String, val tag: String, val color: String)

/** The six archetypes that consciousness/Derive.kt knows. */
private val ARCHETYPES: Map<String, ArchetypeMeta> = linkedMapOf(
    "sender" to ArchetypeMeta("THE SENDER", "sending it", "#00f0ff"),
    "chill" to ArchetypeMeta("THE CHILL", "good vibes only", "#00ff88"),
    "host" to ArchetypeMeta("THE HOST", "my place, my rules", "#ff2ec4"),
    "shredder" to ArchetypeMeta("THE SHREDDER", "no brakes", "#ff4d6d"),
    "guardian" to ArchetypeMeta("THE GUARDIAN", "I got you", "#ffbd2e"),
    "hydro" to ArchetypeMeta("THE HYDRO", "hydration check", "#4da6ff"),
)

/** Unknown archetypes fall back to "host", as Derive does. */
fun archetypeMeta(archetype: String): ArchetypeMeta = ARCHETYPES[archetype] ?: ARCHETYPES.getValue("host")

/** Body / chassis choices for a bot; "standard" is the default. */
val BOT_BODIES: List<String> = listOf("standard", "compact", "tall", "tracked", "speaker")
