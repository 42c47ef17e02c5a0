package com.dorribex.chat

/**
 * Chat failure carrying only a message.
 */
class PartyBotChatException(message: String) : Exception(message)
