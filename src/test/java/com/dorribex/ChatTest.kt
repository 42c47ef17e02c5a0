package com.dorribex

import android.speech.tts.TextToSpeech
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.dorribex.stubs.Db
import com.dorribex.stubs.StandInRunner
import com.dorribex.stubs.Users
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech

/** Issue 5, jobs 3, 4 and 5: the bot picker, chatting with a bot (memory, voice) and resuming from History. */
@RunWith(StandInRunner::class)
class ChatTest {
    private val session = AppSession()
    private val compose = mainActivityRule()
    private lateinit var botId: String
    private val bots = object : ExternalResource() {
        override fun before() {
            insertBot(Users.create(newEmail(), PASSWORD), "NOT_MINE")
            botId = insertBot(session.userId, "DISCO_DAN", "archetype" to "host", "archetype_label" to "THE HOST")
        }
    }
    @get:Rule val rules: RuleChain = RuleChain.outerRule(session).around(bots).around(compose)

    private fun send(text: String) {
        compose.onNode(hasSetTextAction()).performTextInput(text)
        compose.onNodeWithText("SEND").performClick()
    }

    @Test fun pickABotChatRememberHearTheReplyAndResumeFromHistory() {
        compose.waitForText("DISCO_DAN")
        listOf("THE CRAWL", "STORIES", "DIRECTORY").forEach { compose.onNodeWithText(it).assertExists() }
        compose.onNodeWithText("NOT_MINE").assertDoesNotExist()

        compose.onNodeWithText("DISCO_DAN").performClick()
        compose.waitForText("ASK DISCO_DAN…")
        compose.onNodeWithText("🔈").performClick()
        val tts = ShadowTextToSpeech.getLastTextToSpeechInstance()
        compose.runOnUiThread { shadowOf(tts).onInitListener.onInit(TextToSpeech.SUCCESS) }

        send("hey dan")
        compose.waitForText("DISCO_DAN online", substring = true)
        compose.waitUntil(20_000) { compose.waitForIdle(); shadowOf(tts).lastSpokenText?.contains("DISCO_DAN online") == true }
        send("remember that the afterparty is at dock 9")
        compose.waitForText("🧠 remembered: The afterparty is at dock 9")
        compose.onNodeWithText("DISCO_DAN online", substring = true).assertExists()

        val chat = waitForRows("chat_sessions") { r -> r.any { it["user_id"] == session.userId && it["message_count"] == 4L } }
            .single { it["user_id"] == session.userId }
        assertEquals(botId, chat["bot_id"])
        val messages = waitForRows("chat_messages") { r -> r.count { it["session_id"] == chat["id"] } == 4 }
            .filter { it["session_id"] == chat["id"] }
        assertEquals(listOf("user", "assistant", "user", "assistant"), messages.map { it["role"] })
        assertEquals("hey dan", messages[0]["content"])
        assertTrue(messages[3]["content"].toString().startsWith("Locked in"))

        Db.insert("chat_sessions", mapOf("user_id" to session.userId, "bot_id" to botId, "title" to "LATER CHAT"))
        compose.onNodeWithText("← BACK").performClick()
        compose.onNodeWithText("HISTORY").performClick()
        compose.waitForText("4 messages")
        compose.onNodeWithText(chat["title"] as String).performClick()
        compose.waitForText("hey dan")
        compose.onNodeWithText("Locked in", substring = true).assertExists()
    }
}
