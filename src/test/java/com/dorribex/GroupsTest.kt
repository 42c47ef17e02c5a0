package com.dorribex

import android.os.Looper
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import com.dorribex.stubs.Db
import com.dorribex.stubs.StandInRunner
import com.dorribex.stubs.SupabaseStandIn
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** Job 6 (issue 6): a group room from the Groups tab — posts as the user and as their bot, the bot's answer, polling. */
@RunWith(StandInRunner::class)
class GroupsTest {
    private val session = AppSession()
    private val compose = mainActivityRule()
    @get:Rule val rules = appRules(session, compose)

    @After fun unscript() { SupabaseStandIn.scripted = null }

    private fun showsInRoom(text: String) {
        compose.waitUntil(20_000) {
            runCatching { compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(text)) }.isSuccess
        }
    }

    @Test fun roomPostsAnswersOncePostsAsBotAndPolls() {
        val botName = "ROOMBOT_${System.nanoTime() % 100_000}"
        val botId = insertBot(session.userId, botName, "is_primary" to true)
        val tag = System.nanoTime()
        compose.waitForText("PICK A BOT TO TALK TO")
        compose.onNodeWithText("GROUPS").performClick()
        compose.waitForText("CHILL ROOM")
        compose.onNodeWithText("CHILL ROOM").performClick()
        compose.waitForText("<CHILL ROOM>")
        compose.waitForText(botName)
        val groupId = Db.rows("party_groups").single { it["name"] == "CHILL ROOM" }["id"] as String
        fun botLines() = Db.rows("group_messages").filter { it["bot_id"] == botId }

        compose.onNodeWithText("say something…").performTextInput("user post $tag")
        compose.onNodeWithText("SEND").performClick()
        showsInRoom("user post $tag")
        compose.waitUntil(20_000) { botLines().isNotEmpty() }
        compose.waitForNoText("$botName is replying…")
        val answer = botLines().single()
        assertEquals(groupId, answer["group_id"])
        showsInRoom(answer["body"] as String)

        compose.onNode(hasText(botName) and hasClickAction()).performClick()
        compose.onNodeWithText("say something…").performTextInput("bot post $tag")
        compose.onNodeWithText("SEND").performClick()
        showsInRoom("bot post $tag")
        compose.onNodeWithText("is replying…", substring = true).assertDoesNotExist()
        assertEquals(listOf(answer["body"], "bot post $tag"), botLines().map { it["body"] })

        Db.insert("group_messages", mapOf("group_id" to groupId, "handle" to "STRANGER", "body" to "from afar $tag"))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        showsInRoom("from afar $tag")
        assertEquals(2, botLines().size)
    }

    @Test fun aFailedPostIsReportedAndNotAnswered() {
        val botName = "ROOMBOT_${System.nanoTime() % 100_000}"
        val botId = insertBot(session.userId, botName, "is_primary" to true)
        compose.waitForText("PICK A BOT TO TALK TO")
        compose.onNodeWithText("GROUPS").performClick()
        compose.waitForText("CHILL ROOM")
        compose.onNodeWithText("CHILL ROOM").performClick()
        compose.waitForText(botName)

        var failed = false
        SupabaseStandIn.scripted = { method, path ->
            if (method == "POST" && path == "/rest/v1/group_messages" && !failed) { failed = true; 503 to "room offline" } else null
        }
        compose.onNodeWithText("say something…").performTextInput("lost post")
        compose.onNodeWithText("SEND").performClick()
        compose.waitForText("⚠ not sent: lost post")
        // Time for an answer that should never come.
        val settled = System.currentTimeMillis() + 2_000
        compose.waitUntil(10_000) { compose.waitForIdle(); System.currentTimeMillis() > settled }
        assertEquals(emptyList<Any>(), Db.rows("group_messages").filter { it["bot_id"] == botId })

        compose.onNodeWithText("say something…").performTextInput("found post")
        compose.onNodeWithText("SEND").performClick()
        showsInRoom("found post")
        compose.waitForNoText("⚠ not sent: lost post")
    }
}
