/*
 * Holds one bot's settings and message count as an immutable record that kotlinx.serialization
 * converts to and from JSON, using the snake_case keys given by each @SerialName.
 */
package com.dorribex.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only id and user_id must be present when decoding. Any other missing key takes its default here,
 * so a minimal record decodes as a non-public, non-primary "sender" bot with zero messages.
 */
@Serializable
data class Bot(
    val id: String,
    @SerialName("user_id") val userId: String,
    @SerialName("bot_name") val botName: String = "PARTYBOT_5000",
    val archetype: String = "sender",
    @SerialName("archetype_label") val archetypeLabel: String = "THE SENDER",
    val tag: String = "",
    val color: String = "#00f0ff",
    @SerialName("sass_mode") val sassMode: Boolean = false,
    @SerialName("custom_prompt") val customPrompt: String? = null,
    val rules: String? = null,
    @SerialName("friend_rules") val friendRules: String? = null,
    @SerialName("is_owner_canonical") val isOwnerCanonical: Boolean = false,
    val bio: String? = null,
    @SerialName("is_public") val isPublic: Boolean = false,
    @SerialName("is_primary") val isPrimary: Boolean = false,
    @SerialName("body_type") val bodyType: String? = null,
    @SerialName("message_count") val messageCount: Int = 0,
    @SerialName("deity_name") val deityName: String? = null,
    @SerialName("deity_culture") val deityCulture: String? = null,
    @SerialName("deity_description") val deityDescription: String? = null,
)
