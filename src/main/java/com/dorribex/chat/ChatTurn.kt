package com.dorribex.chat

/**
 * One transcript entry; memorySaved stays null unless a reply reports a saved memory.
 */
data class ChatTurn(
    val role: String,      // "user" | "assistant" | "error" (a warning, shown but never sent)
    val text: String,
    val memorySaved: String? = null,
)
